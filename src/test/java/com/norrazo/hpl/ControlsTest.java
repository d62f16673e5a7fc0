/*
 * Drives MainActivity's controls under Robolectric and checks the scripts they send to the page:
 * the joystick's direction codes, the action ring's key presses and releases, Select and Start,
 * and the menu with its rotate, reset, sound and speed items. Before each test the stub servers
 * start, the activity launches, and the list of scripts recorded for its web view is emptied, so
 * each assertion sees only what the test itself caused. CircleViewTest and GamesTest reuse the
 * static helpers, and in GamesTest pageSays plays the page's side.
 */
package com.norrazo.hpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** The controls around the emulator page, as MainActivity joins them. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    /**
     * This is compared in full with the latest alert dialog's message, so any change to that text
     * must be matched here.
     */
    private static final String NO_GAME = "请先点击菜单“加载文件“，选择你的游戏文件";

    private MainActivity activity;
    private List<String> sent;

    @Before
    public void launch() {
        TestServers.start();
        activity = Robolectric.setupActivity(MainActivity.class);
        // Shadow.extract returns the web view's shadow as a RecordingWebView. Its scripts list is
        // read in order by the assertions and is cleared here so that setup leaves nothing in it.
        sent = ((RecordingWebView) Shadow.extract(activity.findViewById(R.id.webview))).scripts;
        sent.clear();
    }

    /**
     * For example, key("keyup", "KeyX") gives sendVirtualKey("keyup", "KeyX"), the exact text
     * expected among the recorded scripts.
     */
    static String key(String type, String code) {
        return "sendVirtualKey(\"" + type + "\", \"" + code + "\")";
    }

    static void touch(View view, int action, double x, double y) {
        // The event has zero down and event times and no meta state, and dispatchTouchEvent routes
        // it through the view's normal touch handling.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, (float) x, (float) y, 0));
    }

    /** A point at the distance from the view's centre, at the angle counted counter-clockwise from the right. */
    static void touchAt(View view, int action, double degrees, double distance) {
        // Screen y grows downwards, so the sine term is subtracted: on a 400 by 400 view, 90
        // degrees at distance 40 gives the point (200, 160).
        double radians = Math.toRadians(degrees);
        touch(view, action, view.getWidth() / 2.0 + distance * Math.cos(radians),
                view.getHeight() / 2.0 - distance * Math.sin(radians));
    }

    /** Plays the page's side: a message sent through the registered AndroidInterface. */
    static void pageSays(MainActivity activity, String message) {
        ((MainActivity.WebAppInterface) shadowOf((android.webkit.WebView) activity.findViewById(R.id.webview))
                .getJavascriptInterface("AndroidInterface")).showToast(message);
    }

    private void startGame() {
        // The page's lm_init_succ message is what lets the game-only controls act in the tests
        // below.
        pageSays(activity, "lm_init_succ");
    }

    static void assertNoGameDialog() {
        // This reads the most recent alert dialog, so callers reset ShadowAlertDialog between
        // checks to keep an older dialog from passing.
        assertEquals(NO_GAME, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void joystickSendsEachNewDirectionOnceAndNoneOnRelease() {
        View joystick = activity.findViewById(R.id.joystickView);
        // Each sector gets a touch at its centre angle, then a move 10 degrees on and further out.
        // Only the first touch sends a code, so a move that stays in the same direction sends
        // nothing; even 325 degrees is still down-right.
        for (int sector = 0; sector < 8; sector++) {
            touchAt(joystick, sector == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, sector * 45, 40);
            touchAt(joystick, MotionEvent.ACTION_MOVE, sector * 45 + 10, 60);
        }
        // The lift adds a single NONE_CODE, making nine codes in all.
        touchAt(joystick, MotionEvent.ACTION_UP, 315, 60);
        assertEquals(Arrays.asList(FileManager.RIGHT_CODE, FileManager.UP_RIGHT_CODE, FileManager.UP_CODE,
                FileManager.UP_LEFT_CODE, FileManager.LEFT_CODE, FileManager.DOWN_LEFT_CODE, FileManager.DOWN_CODE,
                FileManager.DOWN_RIGHT_CODE, FileManager.NONE_CODE), sent);
    }

    @Test
    public void actionRingPressesEachSectorAndReleasesAllKeys() {
        CircleView ring = activity.findViewById(R.id.circleView);
        CircleViewTest.draw(ring);
        List<String> allUp = Arrays.asList(key("keyup", "KeyX"), key("keyup", "KeyZ"), key("keyup", "KeyA"),
                key("keyup", "KeyS"), key("keyup", "KeyQ"), key("keyup", "KeyW"));
        // Forty percent of the width reaches into the coloured sectors rather than the centre, as
        // the codes asserted below show.
        double outer = ring.getWidth() * 0.4;
        // The sectors' middles, counter-clockwise from the right: Red at 18 degrees, then Cyan, Yellow, Blue, Green.
        String[] codes = {"KeyW", "KeyZ", "KeyQ", "KeyA", "KeyS"};
        // Each press and lift at 18, 90, 162, 234 and 306 degrees sends that sector's keydown,
        // followed by the same six keyups in the order X, Z, A, S, Q, W. A lift therefore releases
        // every key, not only the one that was pressed.
        for (int i = 0; i < codes.length; i++) {
            touchAt(ring, MotionEvent.ACTION_DOWN, 18 + 72 * i, outer);
            touchAt(ring, MotionEvent.ACTION_UP, 18 + 72 * i, outer);
            assertEquals(key("keydown", codes[i]), sent.get(0));
            assertEquals(allUp, sent.subList(1, sent.size()));
            sent.clear();
        }
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(20, shadowOf(vibrator).getMilliseconds());

        // A touch down in the centre followed by a move onto Red sends both keydowns, KeyX then
        // KeyW, with no keyup between them. A lift outside the view at (-50, -50) still releases
        // all six keys.
        touchAt(ring, MotionEvent.ACTION_DOWN, 0, 0);
        touchAt(ring, MotionEvent.ACTION_MOVE, 18, outer);
        touch(ring, MotionEvent.ACTION_UP, -50, -50);
        assertEquals(key("keydown", "KeyX"), sent.get(0));
        assertEquals(key("keydown", "KeyW"), sent.get(1));
        assertEquals(allUp, sent.subList(2, sent.size()));

        // A gesture that the system cancels releases the keys as a lift does.
        sent.clear();
        touchAt(ring, MotionEvent.ACTION_DOWN, 18, outer);
        touchAt(ring, MotionEvent.ACTION_CANCEL, 18, outer);
        assertEquals(allUp, sent.subList(1, sent.size()));
    }

    @Test
    public void selectAndStartNeedAGameThenPressFor50Ms() {
        activity.findViewById(R.id.btnSelect).performClick();
        assertNoGameDialog();
        activity.findViewById(R.id.btnStart).performClick();
        assertTrue(sent.isEmpty());

        startGame();
        activity.findViewById(R.id.btnSelect).performClick();
        // The keydown goes out at once; its keyup is sent only after 50 ms of main-looper time has
        // been idled.
        assertEquals(Arrays.asList(key("keydown", "ShiftRight")), sent);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        activity.findViewById(R.id.btnStart).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(Arrays.asList(key("keydown", "ShiftRight"), key("keyup", "ShiftRight"),
                key("keydown", "Enter"), key("keyup", "Enter")), sent);
    }

    @Test
    public void menuButtonTogglesTheMenuAndCloseHidesIt() {
        LinearLayout menu = activity.findViewById(R.id.menuView);
        activity.findViewById(R.id.btnMenu).performClick();
        assertEquals(View.VISIBLE, menu.getVisibility());
        activity.findViewById(R.id.btnMenu).performClick();
        assertEquals(View.GONE, menu.getVisibility());
        activity.findViewById(R.id.btnMenu).performClick();
        // Clicking this item hides the menu, leaving the same GONE state that a second click on
        // the menu button gives.
        menuItem(activity, "关闭").performClick();
        assertEquals(View.GONE, menu.getVisibility());
    }

    /**
     * A child's text must match the label exactly. Every child is cast to TextView, and a label
     * that no child has ends the test with an AssertionError that names it.
     */
    static TextView menuItem(MainActivity activity, String label) {
        LinearLayout menu = activity.findViewById(R.id.menuView);
        for (int i = 0; i < menu.getChildCount(); i++) {
            TextView item = (TextView) menu.getChildAt(i);
            if (label.contentEquals(item.getText())) {
                return item;
            }
        }
        throw new AssertionError("no menu item " + label);
    }

    @Test
    public void rotateSwitchesBetweenTheTwoLayouts() {
        View ring = activity.findViewById(R.id.circleView);
        menuItem(activity, "旋转屏幕").performClick();
        // 600 ms of main-looper time is idled so that whatever the click scheduled within that
        // span has run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) ring.getLayoutParams();
        // Once rotated, the ring is tied to the parent's left and is no longer placed below the
        // web view, and both the ring and the web view are turned 90 degrees.
        assertEquals(ConstraintLayout.LayoutParams.PARENT_ID, params.leftToLeft);
        assertEquals(ConstraintLayout.LayoutParams.UNSET, params.topToBottom);
        assertEquals(90f, ring.getRotation(), 0.01f);
        assertEquals(90f, activity.findViewById(R.id.webview).getRotation(), 0.01f);

        menuItem(activity, "旋转屏幕").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        params = (ConstraintLayout.LayoutParams) ring.getLayoutParams();
        // A second click puts the ring back below the web view, with its left constraint unset and
        // its rotation back to 0.
        assertEquals(ConstraintLayout.LayoutParams.UNSET, params.leftToLeft);
        assertEquals(R.id.webview, params.topToBottom);
        assertEquals(0f, ring.getRotation(), 0.01f);
    }

    @Test
    public void resetSoundAndSpeedNeedAGameThenSendTheirKeys() {
        for (String label : new String[]{"重启游戏", "声音", "倍速"}) {
            ShadowAlertDialog.reset();
            menuItem(activity, label).performClick();
            assertNoGameDialog();
        }
        assertTrue(sent.isEmpty());

        startGame();
        menuItem(activity, "重启游戏").performClick();
        // Reset and sound each need 50 ms idled before their keyup is sent. The two speed clicks,
        // with no time idled between them, add one KeyL keydown and one KeyL keyup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        menuItem(activity, "声音").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        menuItem(activity, "倍速").performClick();
        menuItem(activity, "倍速").performClick();
        assertEquals(Arrays.asList(key("keydown", "KeyH"), key("keyup", "KeyH"), key("keydown", "F9"),
                key("keyup", "F9"), key("keydown", "KeyL"), key("keyup", "KeyL")), sent);
    }
}
