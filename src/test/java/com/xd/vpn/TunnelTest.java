/*
 * Connects through the two tunnel protocols, xd_sh over SSH and XD_TUNNEL over stunnel. It checks
 * failed tunnels, cancelling while a tunnel opens, the config choice and the ping check across
 * servers.
 */
package com.xd.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

import standin.Host;
import standin.Servers;

@RunWith(RobolectricTestRunner.class)
public class TunnelTest extends AppTest {

    /** The config's only remote is the tunnel's local port. */
    private void tunnelOnly() throws Exception {
        // With only this remote, OpenVPN can reach the server only through the tunnel's local port
        // 8585.
        server().put("config", "client\nremote 127.0.0.1 8585\n");
    }

    @Test
    public void xdShConnectsThroughSsh() throws Exception {
        tunnelOnly();
        start();
        tapConnect();
        assertTrue(Host.runUntil(() -> activity.isConnected(), 15000));
        // The server's tunnel string is stored in pref xd_sh as given.
        assertEquals("127.0.0.1:12222:xd-ssh-pass:xd:8585:127.0.0.1:11194", activity.xd.pref.getString("xd_sh", ""));
    }

    @Test
    public void xdTunnelConnectsThroughStunnel() throws Exception {
        tunnelOnly();
        start();
        // Clicking the radio switches the protocol away from the default xd_sh.
        activity.findViewById(R.id.XD_TUNNEL_RadioBtn).performClick();
        tapConnect();
        assertTrue(Host.runUntil(() -> activity.isConnected(), 15000));
    }

    /** Connects over xd_sh to a server whose tunnel string is xdSh, which fails: the 5 s watchdog warns. */
    private void aFailedSshTunnelEndsInTheWatchdogWarning(String xdSh) throws Exception {
        tunnelOnly();
        server().put("xd_sh", xdSh);
        start();
        tapConnect();
        // Eight seconds covers the 5-second watchdog plus time for it to stop the VPN and show its
        // toast.
        Host.runFor(8000);
        assertFalse(activity.isRunning());
        assertFalse(activity.isConnected());
        assertEquals("Try Again Click Connect", toast());
    }

    @Test
    public void wrongSshPasswordEndsInTheWatchdogWarning() throws Exception {
        // Differs from the working string only in its third field.
        aFailedSshTunnelEndsInTheWatchdogWarning("127.0.0.1:12222:wrong:xd:8585:127.0.0.1:11194");
    }

    @Test
    public void anSshServerThatRefusesEndsInTheWatchdogWarning() throws Exception {
        // Differs from the working string only in its second field, 1 instead of 12222.
        aFailedSshTunnelEndsInTheWatchdogWarning("127.0.0.1:1:xd-ssh-pass:xd:8585:127.0.0.1:11194");
    }

    /** A tap on cancel right after XD_TUNNEL has started the tunnel's task, before it reports. */
    private void cancelWhileTheTunnelOpens() {
        XD_TUNNEL before = XD_TUNNEL.getInstance();
        tapConnect();
        // Polls in 20 ms steps, up to 500 times or 10 seconds, until XD_TUNNEL has a new instance,
        // that is until the tunnel's start has begun.
        for (int i = 0; i < 500 && XD_TUNNEL.getInstance() == before; i++)
            Host.runFor(20);
        activity.findViewById(R.id.connection_layout).performClick();
        // Three seconds lets a late tunnel report arrive, and the VPN must still be off after it.
        Host.runFor(3000);
        assertFalse(activity.isRunning());
    }

    @Test
    public void aCancelWhileTheSshTunnelOpensKeepsTheVpnOff() throws Exception {
        start();
        cancelWhileTheTunnelOpens();
    }

    @Test
    public void aCancelWhileTheStunnelOpensKeepsTheVpnOff() throws Exception {
        start();
        activity.findViewById(R.id.XD_TUNNEL_RadioBtn).performClick();
        cancelWhileTheTunnelOpens();
    }

    @Test
    public void noServerWithTheProtocolOnGivesNoConfig() throws Exception {
        // The only server turns xd_sh off while xd_sh is the chosen protocol. So the private
        // get_one_config, called by reflection, finds nothing and returns null.
        server().put("enable_xd_sh", false);
        start();
        Method getOneConfig = MainActivity.class.getDeclaredMethod("get_one_config");
        getOneConfig.setAccessible(true);
        assertNull(getOneConfig.invoke(activity));
    }

    @Test
    public void thePingCheckSkipsAnUnreachableServer() throws Exception {
        JSONObject unreachable = new JSONObject(server().toString())
                .put("xd_sh", "unreachable.invalid:12222:xd-ssh-pass:xd:8585:127.0.0.1:11194");
        // The unreachable copy comes first. Its .invalid name never resolves, so the ping check
        // has to pass over it to a working server.
        Servers.data.put("server_list", new JSONArray().put(unreachable).put(server()).put(server()));
        start();
        tapConnect();
        assertTrue(Host.runUntil(() -> activity.isConnected(), 20000));
        assertTrue(activity.xd.pref.getString("xd_sh", "").startsWith("127.0.0.1:"));
    }
}
