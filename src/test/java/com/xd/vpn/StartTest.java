/*
 * Covers startup: the splash, the main screen with the fetched server list and notice, and a retry
 * on a failed answer. It also covers language change, the protocol lock while connecting and the
 * no-network and other-VPN sheets. Double back to exit and some public helpers are checked too.
 */
package com.xd.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Date;

import standin.Host;
import standin.Servers;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

    @Test
    public void showsTheSplashFirst() {
        // Checked right after launch, before the startup answer can switch screens.
        activity = Host.launch(null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linear_splash).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.linear_main).getVisibility());
    }

    @Test
    public void reachesTheMainScreenWithTheServerListStored() throws Exception {
        start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linear_main).getVisibility());
        assertEquals(1, new JSONArray(activity.xd.pref.getString("server_list", "")).length());
        assertEquals("Welcome", activity.xd.pref.getString("notification", ""));
        activity.findViewById(R.id.linearLayoutMainHome).performClick();
        // Tapping home shows the stored notification text in a dialog.
        assertEquals("Welcome", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content_text)).getText().toString());
    }

    @Test
    public void aFailedAnswerMovesToTheNextEndpoint() {
        // The first answer fails, so the app asks the next endpoint. Two initialize calls reach
        // Servers, and the list still comes in.
        Servers.failures = 1;
        start();
        assertEquals(2, Servers.initializeLangs.size());
        assertTrue(activity.xd.pref.getString("server_list", "").contains("127.0.0.1"));
    }

    @Test
    public void choosingALanguageStartsAfreshInIt() {
        start();
        activity.findViewById(R.id.linearLayoutLanguage).performClick();
        // Item 1 of the language dialog is the language whose symbol is de in this data.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        assertEquals("de", activity.xd.pref.getString("lang", ""));
        // Launching the intent that Lang_list started plays the restart.
        activity = Host.launch(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        Host.runUntil(() -> activity.findViewById(R.id.linear_main).getVisibility() == View.VISIBLE, 15000);
        assertEquals("de", Servers.initializeLangs.get(Servers.initializeLangs.size() - 1));
        // The new start fetched the de texts, and the Share button now shows its translation.
        assertEquals("Teilen", ((TextView) activity.findViewById(R.id.BtnShare)).getText().toString());
    }

    @Test
    public void theProtocolChangeIsRefusedWhileConnecting() throws Exception {
        try (ServerSocket silent = silentServer()) {
            start();
            tapConnect();
            assertTrue(Host.runUntil(() -> activity.isRunning(), 10000));
            ((RadioButton) activity.findViewById(R.id.XD_TUNNEL_RadioBtn)).setChecked(true);
            // Picking another protocol while the VPN runs is refused with a toast. The radio and
            // the stored VpnType stay on xd_sh.
            assertEquals("Disconnect VPN and Try Again", ShadowToast.getTextOfLatestToast());
            assertTrue(((RadioButton) activity.findViewById(R.id.XD_SH_RadioBtn)).isChecked());
            assertEquals("xd_sh", activity.xd.pref.getString("VpnType", ""));
        }
    }

    /** Sets a network as Robolectric's NetworkInfo leaves out its type name on SDK 35. */
    private void network(int type, String name, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connected and the state both follow the flag, so false gives a network that is present
        // but down.
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, connected, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", name);
        shadowOf(cm).setNetworkInfo(type, info);
    }

    @Test
    public void withoutANetworkOnlyTheRetrySheetShows() {
        network(ConnectivityManager.TYPE_MOBILE, "MOBILE", false);
        network(ConnectivityManager.TYPE_WIFI, "WIFI", false);
        activity = Host.launch(null);
        Host.runFor(1000);
        // With no network only the retry sheet shows, and no initialize request is sent.
        assertEquals("[No internet connection] [Retry] ", Host.dialog());
        assertTrue(Servers.initializeLangs.isEmpty());
        ShadowDialog.getLatestDialog().findViewById(R.id.BTN_RetryVpn).performClick();
        // Retry finishes this activity and starts MainActivity again.
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anotherVpnShowsItsSheetOnceEver() {
        network(ConnectivityManager.TYPE_VPN, "VPN", true);
        activity = Host.launch(null);
        assertTrue(Host.dialog().contains("[Another VPN is connected]"));
        ShadowDialog.getLatestDialog().dismiss();
        // The second launch still sees the VPN but shows no sheet, so having shown it is
        // remembered across launches.
        activity = Host.launch(null);
        assertFalse(Host.dialog().contains("[Another VPN is connected]"));
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() {
        activity = Host.launch(null);
        activity.onBackPressed();
        // 2.1 seconds is past the two-second window, so the next back counts as a first press
        // again. The third press, straight after it, exits.
        Host.runFor(2100);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void thePublicHelpersKeepWorking() throws Exception {
        activity = Host.launch(null);
        JSONArray list = new JSONArray("[1,2,3,4]");
        // Shuffles in place and returns the same array; the sum of 10 shows that all four elements
        // remain.
        assertSame(list, MainActivity.shuffleJsonArray(list));
        assertEquals(10, list.getInt(0) + list.getInt(1) + list.getInt(2) + list.getInt(3));
        // Two times 19999 ms apart give 19, so the seconds are truncated, not rounded.
        assertEquals(19, MainActivity.get_seconds_between_2_times(new Date(0), new Date(19999)));
        assertEquals("only", activity.getRandomUnit(new String[]{"only"}));
        // Writes the first argument as content into a file named by the second, in the app's files
        // directory.
        activity.writeToFile("auth", "auth.txt");
        assertEquals("auth", new String(Files.readAllBytes(new File(activity.getFilesDir(), "auth.txt").toPath())));
        Intent jump = activity.getJumpIntent();
        // The jump intent carries exactly one flag, FLAG_ACTIVITY_SINGLE_TOP.
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP, jump.getFlags());
        assertEquals(MainActivity.class.getName(), jump.getComponent().getClassName());
    }
}
