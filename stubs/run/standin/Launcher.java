package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.RatingBar;

import com.xd.vpn.MainActivity;
import com.xd.vpn.R;

import de.blinkt.openvpn.BindStatus;
import de.blinkt.openvpn.BindUtils;
import de.blinkt.openvpn.base.StatusInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The start command: the app under Robolectric against the stand-in servers, printing what the
 * screen shows at each step. -Dxd.protocol=openvpn (the default; the API serves both protocol
 * flags off), xd_sh or xd_tunnel picks the connection.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    private MainActivity activity;

    private void show(String step) {
        System.out.println("== " + step + "\n   screen: " + Host.texts(activity.findViewById(R.id.parent)) + "\n   dialog: " + Host.dialog());
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        Host.runFor(100);
    }

    private void tapInDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        Host.runFor(100);
    }

    private Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private void connectAndDisconnect() {
        System.out.println("== connect (pref VpnType " + activity.xd.pref.getString("VpnType", "") + ")");
        tap(R.id.connection_layout);
        Host.runUntil(() -> Host.dialog().contains("."), 20000);
        show("check dialog, connected: " + activity.isConnected());
        Host.runFor(10500);
        show("after the check dialog");
        // The cast to RatingBar works because ScaleRatingBar here is one, while the library's is a
        // LinearLayout.
        if (Host.dialog().contains("Rate us")) {
            ((RatingBar) ShadowDialog.getLatestDialog().findViewById(R.id.ratingBar)).setRating(5);
            tapInDialog(R.id.bt_send_review);
            System.out.println("   rated 5: stored " + activity.xd.pref.getBoolean("rate", false) + ", opened " + started().getDataString());
            ShadowDialog.getLatestDialog().dismiss();
        }
        tap(R.id.connection_layout);
        show("close dialog");
        tapInDialog(R.id.bt_ok);
        Host.runFor(7500);
        show("after OK, connected: " + activity.isConnected() + ", lottie disconnected shown: "
                + (activity.findViewById(R.id.lottie_animation_disconnected).getVisibility() == View.VISIBLE));
    }

    @Test
    public void run() throws Exception {
        Servers.start();
        String protocol = System.getProperty("xd.protocol", "openvpn");
        if (protocol.equals("openvpn")) {
            Servers.data.put("global_enable_xd_sh", false);
            Servers.data.put("global_enable_xd_tunnel", false);
        }
        BindUtils.bind(new Object() {
            @BindStatus
            public void status(StatusInfo info) {
                System.out.println("   vpn status: " + info.getLevel() + ", " + info.getLogmessage());
            }
        });
        Servers.data.put("last_version", 2);
        activity = Host.launch(null);
        show("splash");
        Host.runFor(1000);
        show("splash with the update dialog (the API's last_version is above this build) and the house full-screen ad");
        ShadowDialog.getShownDialogs().forEach(Dialog::dismiss);
        Host.runFor(10000);
        show("main screen; stored servers: " + activity.xd.pref.getString("server_list", "").length() + " chars");

        tap(R.id.linearLayoutMainHome);
        show("notification sheet");
        ShadowDialog.getLatestDialog().dismiss();
        tap(R.id.linearLayoutLanguage);
        show("language list");
        shadowOf(((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        // Android would start the recorded activity itself, but here it is taken from the shadow
        // and launched through Host.
        activity = Host.launch(started());
        Host.runFor(500);
        ShadowDialog.getShownDialogs().forEach(Dialog::dismiss);
        Host.runFor(10500);
        show("main screen after choosing Deutsch");

        for (int way : new int[]{R.id.linear_DownloadLink, R.id.linear_PlayStoreLink, R.id.linear_ApkFile}) {
            tap(R.id.BtnShare);
            show("share sheet");
            tapInDialog(way);
            Intent shared = started().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            System.out.println("   shared: " + (way == R.id.linear_ApkFile ? shared.getParcelableExtra(Intent.EXTRA_STREAM) : shared.getStringExtra(Intent.EXTRA_TEXT)));
        }

        if (protocol.equals("xd_tunnel"))
            tap(R.id.XD_TUNNEL_RadioBtn);
        tap(R.id.connection_layout);
        System.out.println("   asked for VPN consent: " + shadowOf(activity).getNextStartedActivityForResult().requestCode + "; the user grants it");
        // No activity result is delivered here. Instead, VpnService.prepare is made to return null
        // from now on, as Android's does once consent is held.
        ShadowVpnService.setPrepareResult(null);
        Host.runFor(3000);
        connectAndDisconnect();
        Host.runFor(3000);
        connectAndDisconnect();
    }
}
