/*
 * Checks the three share options and the rate dialog's answers to zero, high and low star counts.
 * It also checks the update dialog for a newer version, both forced and optional.
 */
package com.xd.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.RatingBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Host;
import standin.Servers;

@RunWith(RobolectricTestRunner.class)
public class ShareRateUpdateTest extends AppTest {

    private Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Taps share and picks one option in the share dialog by view id. The intent the app started
     * is a chooser carrying the real share intent in EXTRA_INTENT, which is unwrapped here.
     */
    private Intent share(int way) {
        activity.findViewById(R.id.BtnShare).performClick();
        ShadowDialog.getLatestDialog().findViewById(way).performClick();
        return next().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    @Test
    public void eachShareWaySendsItsIntent() {
        start();
        assertEquals("Try XD VPN\n===\nhttps://example.org/download", share(R.id.linear_DownloadLink).getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Try XD VPN\n===\nhttps://play.google.com/store/apps/details?id=com.xd.vpn",
                share(R.id.linear_PlayStoreLink).getStringExtra(Intent.EXTRA_TEXT));
        // The APK option shares a file through the app's FileProvider authority instead of text.
        Uri apk = share(R.id.linear_ApkFile).getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("com.xd.vpn.provider", apk.getAuthority());
        assertTrue(apk.getPath().endsWith("/xdvpn.apk"));
    }

    @Test
    public void theRateDialogsThreeOutcomes() throws Exception {
        Servers.data.put("global_enable_xd_sh", false).put("global_enable_xd_tunnel", false);
        start();
        // The test sets the open_app count to 1 before connecting; with it, the rate dialog
        // appears within 25 seconds.
        activity.xd.editor.putInt("open_app", 1).apply();
        tapConnect();
        assertTrue(Host.runUntil(() -> Host.dialog().contains("[Rate us]"), 25000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        RatingBar stars = dialog.findViewById(R.id.ratingBar);
        // Sending with no stars only toasts a prompt.
        dialog.findViewById(R.id.bt_send_review).performClick();
        assertEquals("Choose Rate On Stars Between 1 to 5", ShadowToast.getTextOfLatestToast());
        // Five stars records rate in pref and opens the Play Store page, but leaves the dialog
        // open.
        stars.setRating(5);
        dialog.findViewById(R.id.bt_send_review).performClick();
        assertTrue(activity.xd.pref.getBoolean("rate", false));
        assertEquals("https://play.google.com/store/apps/details?id=com.xd.vpn", next().getDataString());
        assertTrue(dialog.isShowing());
        // Three stars only thanks the user and closes the dialog.
        stars.setRating(3);
        dialog.findViewById(R.id.bt_send_review).performClick();
        assertEquals("Thanks :(", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theUpdateDialogShowsForANewerVersionAndIsForcedWhenSaid() throws Exception {
        // last_version 2 is newer than the app's version here, and update_force makes the dialog
        // not cancelable.
        Servers.data.put("last_version", 2).put("update_force", true);
        activity = Host.launch(null);
        assertTrue(Host.runUntil(() -> Host.dialog().contains("[Update]"), 5000));
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_update).performClick();
        assertEquals("https://example.org/update", next().getDataString());
        Servers.data.put("update_force", false);
        // Dismissing every shown dialog makes sure the update dialog found after the second launch
        // is a new one.
        ShadowDialog.getShownDialogs().forEach(Dialog::dismiss);
        activity = Host.launch(null);
        assertTrue(Host.runUntil(() -> Host.dialog().contains("[Update]"), 5000));
        assertTrue(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
    }
}
