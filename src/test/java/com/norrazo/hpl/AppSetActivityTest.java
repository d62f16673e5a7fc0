/*
 * Drives AppSetActivity's handlers directly under Robolectric and checks what each one leaves
 * behind. fenxiangapp shows a dialog whose message ends with the web store link, and its positive
 * button copies that message to the clipboard and shows a toast. fankuiapp starts a view intent
 * for the first store address the package manager can resolve, trying market before web. shuoming
 * shows a dialog that mentions .nes, and closePage finishes the activity.
 */
package com.norrazo.hpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppSetActivityTest {
    private static final String MARKET = "market://details?id=com.norrazo.hpl";
    private static final String WEB = "https://play.google.com/store/apps/details?id=com.norrazo.hpl";

    /**
     * JUnit builds a new instance for each test method, so each test gets its own freshly set-up
     * activity.
     */
    private final AppSetActivity activity = Robolectric.setupActivity(AppSetActivity.class);

    @Test
    public void shareDialogCopiesTheStoreLinkWithThePackageName() {
        activity.fenxiangapp(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        assertTrue(message.endsWith(WEB));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The toast is checked only after the main looper has run whatever the click posted.
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(message, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("复制到剪贴板成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void feedbackOpensTheMarketThenTheWebPageThenNothing() {
        activity.fankuiapp(null);
        // No handler is registered yet, so nothing can open either address and no activity starts.
        assertNull(shadowOf(activity).getNextStartedActivity());

        handle(WEB);
        activity.fankuiapp(null);
        assertEquals(Uri.parse(WEB), shadowOf(activity).getNextStartedActivity().getData());

        handle(MARKET);
        activity.fankuiapp(null);
        // With both addresses resolvable the market one is chosen, which shows that it is tried
        // first.
        assertEquals(Uri.parse(MARKET), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void instructionsShowAndCloseFinishes() {
        activity.shuoming(null);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(".nes"));
        activity.closePage(new View(activity));
        assertTrue(activity.isFinishing());
    }

    private void handle(String uri) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        // The package name only has to differ between the two addresses, and their lengths differ.
        info.activityInfo.packageName = "store." + uri.length();
        info.activityInfo.name = "Viewer";
        shadowOf(activity.getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }
}
