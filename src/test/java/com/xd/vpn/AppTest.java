/*
 * Base for the app tests. It resets Servers before each test, then launches MainActivity through
 * Host and waits for its main screen. Helpers edit the first server, read the in-app toast and tap
 * connect.
 */
package com.xd.vpn;

import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.shadows.ShadowVpnService;

import java.net.InetAddress;
import java.net.ServerSocket;

import standin.Host;
import standin.Servers;

/** Starts the stand-in servers with fresh data, and the app up to its main screen. */
abstract class AppTest {
    MainActivity activity;

    @Before
    public void servers() throws Exception {
        Servers.start();
    }

    JSONObject server() throws Exception {
        return Servers.data.getJSONArray("server_list").getJSONObject(0);
    }

    /** An endpoint that takes connections and never answers, as the server's only remote. */
    ServerSocket silentServer() throws Exception {
        // Port 0 takes a free port. Connections complete at the OS level, up to 5 queued, but
        // nothing is ever read or written.
        ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        server().put("config", "client\nremote 127.0.0.1 " + silent.getLocalPort() + "\n");
        return silent;
    }

    void start() {
        activity = Host.launch(null);
        // The wait's result is not asserted, so a test that never reaches the main screen fails at
        // a later check.
        Host.runUntil(() -> activity.findViewById(R.id.linear_main).getVisibility() == View.VISIBLE, 15000);
    }

    /** The text of the app's own toast. */
    String toast() {
        return ((TextView) activity.findViewById(R.id.TXT_body)).getText().toString();
    }

    /** A tap on the connect area with the VPN consent already given. */
    void tapConnect() {
        // A null prepare result means VpnService.prepare reports that consent is already given, so
        // no consent screen interrupts the tap.
        ShadowVpnService.setPrepareResult(null);
        activity.findViewById(R.id.connection_layout).performClick();
    }
}
