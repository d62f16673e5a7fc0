/*
 * Starts MainActivity under Robolectric with the https addresses pointed at the local file server.
 * It checks the first screen, then what openFileManager opens when the version fetch succeeds and
 * when it can't connect.
 */
package com.norrazo.hpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import stubserver.FileServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void startServers() {
        // TestServers.start also points https back at the shared server, so a test that redirected
        // it elsewhere does not affect the next one.
        TestServers.start();
    }

    @Test
    public void launcherStartsFullScreenWithTheEmulatorPage() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView webView = activity.findViewById(R.id.webview);
        assertEquals("file:///android_asset/www/emugame.html?type=mgba", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertNotNull(shadowOf(webView).getJavascriptInterface("AndroidInterface"));
        assertNotNull(activity.findViewById(R.id.joystickView));
        assertNotNull(activity.findViewById(R.id.circleView));
        assertEquals(View.GONE, activity.findViewById(R.id.menuView).getVisibility());
        assertTrue((activity.getWindow().getAttributes().flags
                & android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void aVersionFetchThatCannotConnectLeavesTheFilePicker() throws Exception {
        // Starting and stopping a server leaves a port with nothing listening, and sending https
        // there makes the version fetch fail to connect.
        FileServer closed = FileServer.start(Files.createTempDirectory("closed"), 0);
        closed.stop();
        FileServer.redirectHttps(closed.port());
        List<Throwable> crashes = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        // Threads alive before setup are noted so that only threads the activity starts are waited
        // on.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        try {
            MainActivity activity = Robolectric.setupActivity(MainActivity.class);
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // Threads created without a name get Java's default "Thread-N" name, so this waits
                // up to ten seconds for each unnamed thread started during setup.
                if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
                    thread.join(10_000);
                }
            }
            // The failed fetch must not throw on its thread; the handler above collects anything
            // it throws.
            assertEquals(List.of(), crashes);
            activity.openFileManager(null);
            assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity).getNextStartedActivity().getAction());
        } finally {
            // The handler and the port are JVM-wide settings, so both are restored even when an
            // assertion fails.
            Thread.setDefaultUncaughtExceptionHandler(null);
            TestServers.start();
        }
    }

    @Test
    public void fetchedVersionOpensTheOnlineListAndItsLocalFileChoiceOpensThePicker() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The fetch runs in the background, so the main looper is run until the activity's version
        // field holds "2".
        TestServers.waitFor(() -> "2".equals(ReflectionHelpers.getField(activity, "version")));

        activity.openFileManager(null);
        assertEquals("2", LocalStrUtils.getInstance(activity).getString("version"));
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(FileManagerActivity.class.getName(), list.getComponent().getClassName());

        // The list's result carries the name "null", and the activity answers it by opening the
        // system picker.
        shadowOf(activity).receiveResult(list, Activity.RESULT_OK, new Intent().putExtra("name", "null"));
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("*/*", picker.getType());
    }
}
