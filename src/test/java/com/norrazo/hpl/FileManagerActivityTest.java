/*
 * Tests FileManagerActivity's online game lists against the stub file server that TestServers
 * starts. It covers fetching a system's list and caching it under a history_ key in LocalStrUtils,
 * and showing a stored list without fetching. It also covers switching systems through a dialog,
 * keeping the shown list when a fetch fails, the banner and rewarded ads, and the result intents
 * the activity returns. Each test first clears the server's record of served paths, so served()
 * holds only that test's requests.
 */
package com.norrazo.hpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.file.Files;

import stubserver.FileServer;

@RunWith(RobolectricTestRunner.class)
public class FileManagerActivityTest {
    /**
     * This is the path the server records for the GBA list; when it is absent later, a stored list
     * was used instead.
     */
    private static final String GBA_LIST = "/json.example/emu17/static/json/gba.json";

    private FileServer server;

    @Before
    public void startServers() {
        server = TestServers.start();
        server.served().clear();
    }

    @Test
    public void fetchesCachesAndShowsTheGbaListThenReturnsATappedRowAfterTheAd() {
        FileManagerActivity activity = Robolectric.setupActivity(FileManagerActivity.class);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        TestServers.waitFor(() -> list.getChildCount() == 2);
        assertEquals("Star Runner", title(list, 0));
        assertEquals("Pixel Quest", title(list, 1));
        // The fetched list is stored as text under history_gba, and the next test preloads that
        // key to skip the fetch.
        assertTrue(LocalStrUtils.getInstance(activity).getString("history_gba").contains("pixel_quest"));
        TestServers.waitFor(() -> ((ImageView) list.getChildAt(1).findViewById(R.id.imageView)).getDrawable() != null);
        // Row images are fetched from the stub server too, under the same static path as the
        // lists.
        assertTrue(server.served().contains("/json.example/emu17/static/img/pixel_quest.png"));

        ViewGroup container = activity.findViewById(R.id.containerView);
        assertTrue(container.getChildAt(0) instanceof AdView);
        assertTrue(container.getChildAt(0).getHeight() > 0);

        // The rewarded ad is loaded once MobileAds is initialised, and gone once shown and dismissed.
        assertNotNull(ReflectionHelpers.getField(activity, "rewardedInterstitialAd"));
        // Tapping the second row shows the ad, then finishes the activity with RESULT_OK and that
        // row's name and type as extras.
        list.getChildAt(1).performClick();
        assertNull(ReflectionHelpers.getField(activity, "rewardedInterstitialAd"));
        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("pixel_quest", result.getStringExtra("name"));
        assertEquals("vba_next", result.getStringExtra("type"));
    }

    @Test
    public void aStoredListIsShownWithoutFetching() {
        // The stored form is a JSON array of objects, each with title, imageurl, name and type.
        LocalStrUtils.getInstance(RuntimeEnvironment.getApplication()).putString("history_gba",
                "[{\"title\":\"Cached One\",\"imageurl\":\"https://json.example/a.png\",\"name\":\"one\",\"type\":\"mgba\"},"
                        + "{\"title\":\"Cached Two\",\"imageurl\":\"https://json.example/b.png\",\"name\":\"two\",\"type\":\"mgba\"}]");
        FileManagerActivity activity = Robolectric.setupActivity(FileManagerActivity.class);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        TestServers.waitFor(() -> list.getChildCount() == 2);
        assertEquals("Cached Two", title(list, 1));
        assertFalse(server.served().contains(GBA_LIST));
    }

    @Test
    public void switchFetchesTheChosenSystemAndAServerErrorKeepsTheList() throws IOException {
        FileManagerActivity activity = Robolectric.setupActivity(FileManagerActivity.class);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        TestServers.waitFor(() -> list.getChildCount() == 2);

        // Item 1 of the switch dialog is the GB list, which is fetched and then cached under
        // history_gb.
        choose(activity, 1);
        TestServers.waitFor(() -> "Block Drop".equals(title(list, 0)));
        assertTrue(LocalStrUtils.getInstance(activity).getString("history_gb").contains("tiny_knight"));

        // A second server over an empty temporary directory receives the HTTPS requests, so the MD
        // list request reaches a server that has no such file.
        FileServer empty = FileServer.start(Files.createTempDirectory("empty"), 0);
        try {
            FileServer.redirectHttps(empty.port());
            choose(activity, 3);
            TestServers.waitFor(() -> empty.served().contains("/json.example/emu17/static/json/md.json"));
            // The pause and the always-true wait give the failed request time to be handled before
            // the list and the cache are checked.
            Thread.sleep(200);
            TestServers.waitFor(() -> true);
            assertEquals("Block Drop", title(list, 0));
            // Nothing was cached for MD, so getString returns its empty default.
            assertEquals("", LocalStrUtils.getInstance(activity).getString("history_md"));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        } finally {
            empty.stop();
            // HTTPS requests are pointed back at the main server so that later tests do not reach
            // the stopped one.
            FileServer.redirectHttps(server.port());
        }
    }

    @Test
    public void localFileReturnsNullAndCloseFinishes() {
        FileManagerActivity activity = Robolectric.setupActivity(FileManagerActivity.class);
        activity.localFile(null);
        // The name extra is the text "null", not a null value; GamesTest passes the same name to
        // open the file picker.
        assertEquals("null", shadowOf(activity).getResultIntent().getStringExtra("name"));
        assertTrue(activity.isFinishing());

        FileManagerActivity other = Robolectric.setupActivity(FileManagerActivity.class);
        other.closePage(null);
        assertTrue(other.isFinishing());
    }

    private static void choose(FileManagerActivity activity, int which) {
        activity.findViewById(R.id.btnqiehuan).performClick();
        // The switch button opens an AppCompat list dialog, and performItemClick picks the row at
        // the given position.
        AlertDialog dialog = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getListView().performItemClick(null, which, which);
    }

    private static String title(RecyclerView list, int row) {
        View item = list.getChildAt(row);
        // A row that is not laid out yet gives null, so waiting conditions can be polled before
        // the list fills.
        return item == null ? null : ((TextView) item.findViewById(R.id.textView)).getText().toString();
    }
}
