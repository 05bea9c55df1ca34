package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;
import com.xd.vpn.MainActivity;
import com.xd.vpn.XD_TUNNEL;

import de.blinkt.openvpn.BindUtils;
import de.blinkt.openvpn.core.OpenVpnEngine;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the Android host's part under Robolectric: the main looper's clock runs with the
 * wall clock, so real network replies arrive, and the services that the app starts are run.
 */
public class Host {
    private static ServiceController<XD_TUNNEL> tunnel;
    private static int startId;
    private static Application application;
    private static ActivityController<MainActivity> current;

    /** Starts MainActivity as Android would: in a new application, with its content providers first. */
    public static MainActivity launch(Intent intent) {
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();
            if (XD_TUNNEL.getInstance() != null)
                XD_TUNNEL.getInstance().stopTunnel();
            OpenVpnEngine.stop();
            if (current != null)
                BindUtils.unBind(current.get());
            tunnel = null;
            current = null;
            Robolectric.setupContentProvider(PicassoProvider.class);
        }
        // A finishing activity is torn down only at the next launch, while Android destroys it on
        // its own.
        if (current != null && current.get().isFinishing())
            current.pause().stop().destroy();
        current = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return current.get();
    }

    /** Lets ms of time pass on the main looper, in step with real time. */
    public static void runFor(long ms) {
        for (long passed = 0; passed < ms; passed += 20) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // Unlike on Android, timed messages run only at these 20 ms steps, so one due 10 ms
            // into a step waits until that step ends.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent intent;
            // Requested services start only here, once per step, and each one runs as XD_TUNNEL
            // whatever component the intent names, while Android starts the named service itself.
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (tunnel == null)
                    tunnel = Robolectric.buildService(XD_TUNNEL.class, intent).create();
                tunnel.withIntent(intent).startCommand(0, ++startId);
            }
        }
    }

    /** Runs the host until condition holds or max ms have passed; tells whether it holds. */
    public static boolean runUntil(BooleanSupplier condition, long max) {
        for (long passed = 0; passed < max && !condition.getAsBoolean(); passed += 100)
            runFor(100);
        return condition.getAsBoolean();
    }

    /** The texts of the visible TextViews under view, one line. */
    public static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return "";
        if (view instanceof TextView)
            return "[" + ((TextView) view).getText() + "] ";
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.append(texts(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    /** The texts of the dialogs that show, or "" when none shows. */
    public static String dialog() {
        StringBuilder out = new StringBuilder();
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing())
                out.append(texts(dialog.getWindow().getDecorView()));
        return out.toString();
    }
}
