package com.xd.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;

import standin.Host;
import standin.Servers;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

    @Test
    public void showsTheSplashFirst() {
        activity = Host.launch(null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linear_splash).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.linear_main).getVisibility());
    }

    @Test
    public void reachesTheMainScreenWithTheServerListStored() throws Exception {
        start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linear_main).getVisibility());
        assertEquals(1, new org.json.JSONArray(activity.xd.pref.getString("server_list", "")).length());
        assertEquals("Welcome", activity.xd.pref.getString("notification", ""));
        activity.findViewById(R.id.linearLayoutMainHome).performClick();
        assertEquals("Welcome", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content_text)).getText().toString());
    }

    @Test
    public void aFailedAnswerMovesToTheNextEndpoint() {
        Servers.failures = 1;
        start();
        assertEquals(2, Servers.initializeLangs.size());
        assertTrue(activity.xd.pref.getString("server_list", "").contains("127.0.0.1"));
    }

    @Test
    public void choosingALanguageStartsAfreshInIt() {
        start();
        activity.findViewById(R.id.linearLayoutLanguage).performClick();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        assertEquals("de", activity.xd.pref.getString("lang", ""));
        activity = Host.launch(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        Host.runUntil(() -> activity.findViewById(R.id.linear_main).getVisibility() == View.VISIBLE, 15000);
        assertEquals("de", Servers.initializeLangs.get(Servers.initializeLangs.size() - 1));
        assertEquals("Teilen", ((TextView) activity.findViewById(R.id.BtnShare)).getText().toString());
    }

    @Test
    public void theProtocolChangeIsRefusedWhileConnecting() throws Exception {
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            server().put("config", "client\nremote 127.0.0.1 " + silent.getLocalPort() + "\n");
            start();
            tapConnect();
            assertTrue(Host.runUntil(() -> activity.isRunning(), 10000));
            ((RadioButton) activity.findViewById(R.id.XD_TUNNEL_RadioBtn)).setChecked(true);
            assertEquals("Disconnect VPN and Try Again", ShadowToast.getTextOfLatestToast());
            assertTrue(((RadioButton) activity.findViewById(R.id.XD_SH_RadioBtn)).isChecked());
            assertEquals("xd_sh", activity.xd.pref.getString("VpnType", ""));
        }
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() {
        activity = Host.launch(null);
        activity.onBackPressed();
        Host.runFor(2100);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
