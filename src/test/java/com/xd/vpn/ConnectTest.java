/*
 * Runs OpenVPN connects against the first server. It checks the connection dialog, the success
 * toast, cancelling, the watchdog and disconnecting.
 */
package com.xd.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;

import standin.Host;
import standin.Servers;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest extends AppTest {

    /** Both protocol flags off: the protocol is openvpn. */
    @Before
    public void openvpn() throws Exception {
        Servers.data.put("global_enable_xd_sh", false);
        Servers.data.put("global_enable_xd_tunnel", false);
    }

    private void connectUntilTheCheckDialogShows() {
        start();
        tapConnect();
        // The check dialog shows the server's address, and Host.dialog lists the shown dialogs'
        // texts in brackets.
        assertTrue(Host.runUntil(() -> Host.dialog().contains("[127.0.0.1]"), 15000));
    }

    @Test
    public void connectShowsTheServersIpThenTheSuccessToast() {
        connectUntilTheCheckDialogShows();
        assertTrue(activity.isConnected());
        // After about 10 seconds the check dialog has closed and the toast reports success.
        Host.runFor(10500);
        assertFalse(Host.dialog().contains("[127.0.0.1]"));
        assertEquals("Connected WorldWide", toast());
    }

    @Test
    public void theCheckDialogsCloseControlDisconnects() {
        connectUntilTheCheckDialogShows();
        // At 8.1 seconds the check dialog is still open, so its close control can be tapped.
        Host.runFor(8100);
        ShadowDialog.getLatestDialog().findViewById(R.id.linearLayout_close_CheckingConnectingDialog).performClick();
        Host.runFor(500);
        assertFalse(activity.isRunning());
        assertFalse(Host.dialog().contains("[127.0.0.1]"));
    }

    @Test
    public void aTapWhileConnectingCancels() throws Exception {
        // The socket stays open for the whole test and is closed when the block ends.
        try (ServerSocket silent = silentServer()) {
            start();
            tapConnect();
            // The silent server keeps the app connecting, so the second tap below acts as a
            // cancel.
            assertTrue(Host.runUntil(() -> activity.cache_vpn_status.equals("connecting"), 5000));
            activity.findViewById(R.id.connection_layout).performClick();
            assertFalse(activity.isRunning());
            assertEquals("disconnected", activity.cache_vpn_status);
        }
    }

    @Test
    public void theWatchdogStopsWarnsAndReportsTheIp() throws Exception {
        try (ServerSocket silent = silentServer()) {
            start();
            tapConnect();
            // With no answer, the watchdog stops the VPN and reports the server's IP to Servers
            // within 30 seconds.
            assertTrue(Host.runUntil(() -> !Servers.errIpReports.isEmpty(), 30000));
            assertEquals("127.0.0.1", Servers.errIpReports.get(0));
            assertFalse(activity.isRunning());
            assertEquals("Try Again Click Connect", toast());
        }
    }

    @Test
    public void theCloseDialogsNoKeepsAndOkDisconnects() {
        connectUntilTheCheckDialogShows();
        Host.runFor(10500);
        activity.findViewById(R.id.connection_layout).performClick();
        assertTrue(Host.dialog().contains("[Do you want to disconnect?]"));
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_no).performClick();
        // No only closes the question dialog; the connection stays.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        activity.findViewById(R.id.connection_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_ok).performClick();
        // OK does not disconnect at once: the VPN is still connected right after, and off within
        // 7.5 seconds.
        assertTrue(activity.isConnected());
        Host.runFor(7500);
        assertFalse(activity.isConnected());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lottie_animation_disconnected).getVisibility());
    }

    @Test
    public void leavingTheAppWhileTheCheckDialogShowsDisconnects() {
        connectUntilTheCheckDialogShows();
        // Waits for any interstitial to close before pausing.
        assertTrue(Host.runUntil(() -> !activity.mInterstitialAd_isShowing, 3000));
        activity.onPause();
        assertFalse(activity.isRunning());
        assertFalse(Host.dialog().contains("[127.0.0.1]"));
    }
}
