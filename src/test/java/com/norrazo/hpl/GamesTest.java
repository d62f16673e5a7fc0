/*
 * Plays games through MainActivity under Robolectric, both local files picked through the
 * GameFiles provider and online games returned the way the list screen returns them. It exercises
 * quick save and quick load, save slots through StatesActivity, and the parsers for the page's
 * answers. ControlsTest.pageSays plays the page's side, the assertions read what the app sends
 * back from the scripts recorded for the web view, and stored files are read straight from the
 * app's files directory. setUp registers the provider before any test calls launch, and launch
 * stores the version string before the activity starts.
 */
package com.norrazo.hpl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/** Playing a local or an online game, quick save and load, save slots. */
@RunWith(RobolectricTestRunner.class)
public class GamesTest {
    /**
     * GameFiles is registered under this authority in setUp, so content URIs built on it reach
     * that provider.
     */
    private static final String AUTHORITY = "com.norrazo.hpl.test.games";
    /**
     * The expected loaded URLs are this page plus a query that names the core or the game.
     */
    private static final String PAGE = "file:///android_asset/www/emugame.html";
    /** A 1x1 PNG, as the page sends a preview: base64 text. */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC";

    /** Serves a picked file: its name is the Uri's last segment, its bytes that name's UTF-8. */
    public static class GameFiles extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The cursor has one row holding only the display name, whatever projection is asked
            // for; the app takes the file name and the extension from it.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{uri.getLastPathSegment()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                // Each call writes a new temporary file. For "Tiny Knight.gbc" the file's bytes
                // are those 15 characters in UTF-8, which the first test base64-encodes to predict
                // the injected data.
                File file = File.createTempFile("game", ".bin");
                Files.write(file.toPath(), uri.getLastPathSegment().getBytes(StandardCharsets.UTF_8));
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Only query and openFile serve the picker flow; the remaining methods give empty answers.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private MainActivity activity;
    private WebView page;
    private List<String> sent;

    @Before
    public void serveFiles() {
        TestServers.start();
        Robolectric.setupContentProvider(GameFiles.class, AUTHORITY);
    }

    private void launch(String version) {
        // The version is stored before the activity is created, so it is already in place at
        // start-up. The local-file tests use "1" and the online ones use "2".
        LocalStrUtils.getInstance(RuntimeEnvironment.getApplication()).putString("version", version);
        activity = Robolectric.setupActivity(MainActivity.class);
        page = activity.findViewById(R.id.webview);
        sent = ((RecordingWebView) Shadow.extract(page)).scripts;
    }

    private void pageSays(String message) {
        ControlsTest.pageSays(activity, message);
    }

    private void pickLocalFile(String fileName) {
        ControlsTest.menuItem(activity, "加载文件").performClick();
        receivePickedFile(fileName);
    }

    /** Answers the file picker that the app has just opened with that file. */
    private void receivePickedFile(String fileName) {
        // The app's picker must ask for any type of content. The reply's URI ends in the file
        // name, which GameFiles turns into both the display name and the bytes.
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("*/*", picker.getType());
        Uri uri = Uri.parse("content://" + AUTHORITY + "/" + fileName);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private void chooseOnline(String name, String type) {
        // This replies to the started list screen with name and type extras, the way
        // FileManagerActivity's result carries them.
        activity.openFileManager(null);
        Intent list = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(list, Activity.RESULT_OK,
                new Intent().putExtra("name", name).putExtra("type", type));
    }

    private String stored(String name) {
        File file = new File(activity.getFilesDir(), name);
        try {
            // Returns null while the file does not exist, so waitForStored can poll until it is
            // written.
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void waitForStored(String name, String contents) {
        TestServers.waitFor(() -> contents.equals(stored(name)));
    }

    private static String load(String state) {
        return "gameManager.loadGameData4IOS(\"" + state + "\")";
    }

    @Test
    public void localFileReloadsThePageWithItsCoreThenSendsNameAndBytes() {
        launch("1");
        pickLocalFile("Tiny Knight.gbc");
        // The .gbc file loads the page with the gambatte core and xxload=1, and no script goes out
        // until 300 ms of main-looper time have passed.
        assertEquals(PAGE + "?type=gambatte&xxload=1", shadowOf(page).getLastLoadedUrl());
        assertTrue(sent.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The game name drops the extension while the file name keeps it. The second script
        // fetches the file's bytes as a base64 data URL and passes the blob to
        // gameManager.getGameIos.
        assertEquals("lm_game_name = \"Tiny Knight\";lm_gamefile_name = \"Tiny Knight.gbc\";", sent.get(0));
        String bytes = Base64.encodeToString("Tiny Knight.gbc".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        assertTrue(sent.get(1).startsWith("var blob = fetch('data:application/octet-stream;base64," + bytes + "')"));
        assertTrue(sent.get(1).contains("gameManager.getGameIos(blob)"));

        // The game counts as started, and its saves carry its own name, even after a refused pick.
        pickLocalFile("notes.txt");
        // notes.txt is refused with a dialog, yet the quick save below is stored under the first
        // game's name, in slot 1.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("未知格式"));
        ControlsTest.menuItem(activity, "快速存档").performClick();
        pageSays("lm_save{" + PNG + "}knight");
        waitForStored("Tiny Knight-1.state", "knight");
    }

    @Test
    public void eachExtensionPicksItsCoreAndAnUnknownOneShowsTheError() {
        launch("1");
        // "GB" in capitals still maps to gambatte, so the extension match ignores case.
        String[][] cores = {{"gba", "mgba"}, {"GB", "gambatte"}, {"gbc", "gambatte"}, {"nes", "fceumm"},
                {"sfc", "snes9x"}, {"smc", "snes9x"}, {"srm", "snes9x"}, {"bin", "genesis_plus_gx"},
                {"smd", "genesis_plus_gx"}, {"md", "genesis_plus_gx"}, {"mdx", "genesis_plus_gx"}};
        for (String[] core : cores) {
            pickLocalFile("game." + core[0]);
            assertEquals(PAGE + "?type=" + core[1] + "&xxload=1", shadowOf(page).getLastLoadedUrl());
        }
        pickLocalFile("game.zip");
        // The last loaded URL is still the one for .mdx, so an unknown extension loads nothing new
        // and only shows the error.
        assertEquals(PAGE + "?type=genesis_plus_gx&xxload=1", shadowOf(page).getLastLoadedUrl());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("未知格式"));
        // This reset means the next check cannot be met by the dialog that game.zip opened.
        ShadowAlertDialog.reset();
        pickLocalFile("readme");
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("未知格式"));
    }

    @Test
    public void extractFileNameAndFormatSplitsTheDisplayNameAtTheLastDot() {
        // The display name is split at its last dot, and a name with no dot gets a null format. A
        // file URI, which GameFiles does not serve, gives two nulls.
        assertArrayEquals(new String[]{"game.v1", "gba"}, FileManager.extractFileNameAndFormat(
                RuntimeEnvironment.getApplication(), Uri.parse("content://" + AUTHORITY + "/game.v1.gba")));
        assertArrayEquals(new String[]{"readme", null}, FileManager.extractFileNameAndFormat(
                RuntimeEnvironment.getApplication(), Uri.parse("content://" + AUTHORITY + "/readme")));
        assertArrayEquals(new String[]{null, null}, FileManager.extractFileNameAndFormat(
                RuntimeEnvironment.getApplication(), Uri.parse("file:///sdcard/game.gba")));
    }

    @Test
    public void onlineGameIsStoredFromThePageThenInjectedFromTheStoredCopy() {
        launch("2");
        chooseOnline("pixel_quest", "vba_next");
        // A game of type vba_next is loaded with the mgba core.
        assertEquals(PAGE + "?name=pixel_quest&type=mgba", shadowOf(page).getLastLoadedUrl());
        // As Java text this is cache{mg\ba}: a type containing a backslash is refused and nothing
        // is stored under it. The cache{mgba} message then stores its data as-is in
        // pixel_quest.mgba.
        pageSays("cache{mg\\ba}refused");
        pageSays("cache{mgba}cGl4ZWw=");
        pageSays("lm_init_succ");
        waitForStored("pixel_quest.mgba", "cGl4ZWw=");
        assertNull(stored("pixel_quest.mg\\ba"));
        ControlsTest.menuItem(activity, "快速存档").performClick();
        assertEquals("gameManager.saveGame()", sent.get(sent.size() - 1));

        launch("2");
        chooseOnline("pixel_quest", "mgba");
        // With a stored copy, the same game loads with cache=yes; the wait allows that URL to
        // arrive after the choice is made.
        TestServers.waitFor(() -> (PAGE + "?name=pixel_quest&type=mgba&cache=yes").equals(shadowOf(page).getLastLoadedUrl()));
        pageSays("get_cache_file");
        // On get_cache_file the app sends the file name with the .gba extension for mgba, then
        // fetches the stored text as base64 data.
        assertEquals("lm_gamefile_name = \"pixel_quest.gba\";", sent.get(0));
        assertTrue(sent.get(1).startsWith("var blob = fetch('data:application/octet-stream;base64,cGl4ZWw=')"));

        chooseOnline("brick_breaker", "fceumm");
        // A game with no stored copy loads without cache=yes.
        assertEquals(PAGE + "?name=brick_breaker&type=fceumm", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void quickSaveKeepsAndStoresTheStateAndQuickLoadSendsIt() {
        launch("2");
        chooseOnline("star_runner", "mgba");
        pageSays("lm_init_succ");
        ControlsTest.menuItem(activity, "快速存档").performClick();
        pageSays("lm_save{" + PNG + "}c3RhdGU=");
        ControlsTest.menuItem(activity, "快速读档").performClick();
        // Quick load is checked before the files are written, so what it sends is the state kept
        // in memory.
        assertEquals(load("c3RhdGU="), sent.get(sent.size() - 1));
        waitForStored("star_runner-1.png", PNG);
        waitForStored("star_runner-1.state", "c3RhdGU=");


        // Another game (a local file) has no stored state: the first game's state is not sent.
        chooseOnline("null", null);
        // The name "null", which FileManagerActivity returns for a local file, makes the app open
        // the file picker that receivePickedFile answers here.
        receivePickedFile("Road Hog.gba");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        sent.clear();
        ControlsTest.menuItem(activity, "快速读档").performClick();
        // With no state for this game, the load call carries an empty string, and it is the only
        // script sent.
        TestServers.waitFor(() -> sent.contains(load("")));
        assertEquals(List.of(load("")), sent);
        ControlsTest.menuItem(activity, "快速存档").performClick();
        pageSays("lm_save{" + PNG + "}cm9hZA==");
        waitForStored("Road Hog-1.state", "cm9hZA==");

        // Back to the first game: its own stored state, not the local game's kept one.
        chooseOnline("star_runner", "mgba");
        pageSays("lm_init_succ");
        sent.clear();
        ControlsTest.menuItem(activity, "快速读档").performClick();
        TestServers.waitFor(() -> !sent.isEmpty());
        assertEquals(List.of(load("c3RhdGU=")), sent);
    }

    @Test
    public void saveToASlotThenLoadItThroughTheStatesScreen() {
        launch("2");
        chooseOnline("road_rush", "genesis_plus_gx");
        pageSays("lm_init_succ");
        ControlsTest.menuItem(activity, "存档").performClick();
        assertEquals("gameManager.saveGame()", sent.get(sent.size() - 1));
        pageSays("lm_save{" + PNG + "}c2xvdDM=");
        // Once the page answers the slot save, the app starts StatesActivity with the game's name
        // as gameName.
        Intent save = shadowOf(activity).getNextStartedActivity();
        assertEquals("road_rush", save.getStringExtra("gameName"));
        // Turning the device recreates the screen; the pending snapshot still goes to the slot.
        StatesActivity saving = Robolectric.buildActivity(StatesActivity.class, save).setup().recreate().get();
        // In save mode each slot button shows the save label. Clicking slot 3 finishes the screen
        // and writes road_rush-3.state along with its preview.
        assertEquals("保存", ((Button) saving.findViewById(R.id.btnState3)).getText().toString());
        saving.findViewById(R.id.btnState3).performClick();
        assertTrue(saving.isFinishing());
        waitForStored("road_rush-3.state", "c2xvdDM=");
        waitForStored("road_rush-3.png", PNG);

        ControlsTest.menuItem(activity, "读档").performClick();
        Intent load = shadowOf(activity).getNextStartedActivity();
        StatesActivity loading = Robolectric.buildActivity(StatesActivity.class, load).setup().get();
        // In load mode the buttons show the load label; slot 3, which was saved, shows its
        // preview, and slot 1 shows none.
        assertEquals("读取", ((Button) loading.findViewById(R.id.btnState1)).getText().toString());
        TestServers.waitFor(() -> ((ImageView) loading.findViewById(R.id.imageview3)).getDrawable() != null);
        assertNull(((ImageView) loading.findViewById(R.id.imageview1)).getDrawable());
        loading.findViewById(R.id.btnState3).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(loading).getResultCode());
        assertTrue(loading.isFinishing());

        // The main activity receives RESULT_OK with no data intent and still sends slot 3's stored
        // state.
        shadowOf(activity).receiveResult(load, Activity.RESULT_OK, null);
        TestServers.waitFor(() -> sent.contains(load("c2xvdDM=")));
    }

    @Test
    public void savingAndLoadingNeedAStartedGame() {
        launch("2");
        // Before lm_init_succ, each of the four items shows the no-game dialog, and none of them
        // sends a script or starts an activity.
        for (String label : new String[]{"快速存档", "快速读档", "存档", "读档"}) {
            ShadowAlertDialog.reset();
            ControlsTest.menuItem(activity, label).performClick();
            ControlsTest.assertNoGameDialog();
        }
        assertTrue(sent.isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void thePageAnswersAreParsedIntoTheirTwoParts() {
        launch("2");
        // Each parser returns the text in braces as the first part and what follows as the second.
        // Empty braces give two empty strings, and text lacking the prefix or the braces gives
        // null.
        assertArrayEquals(new String[]{"png", "state"}, activity.parseSaveString("lm_save{png}state"));
        assertArrayEquals(new String[]{"", ""}, activity.parseSaveString("lm_save{}"));
        assertNull(activity.parseSaveString("lm_init_succ"));
        assertArrayEquals(new String[]{"snes9x", "data"}, activity.parseGameString("cache{snes9x}data"));
        assertNull(activity.parseGameString("cache snes9x"));
    }
}
