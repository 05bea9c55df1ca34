package de.blinkt.openvpn.core;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import de.blinkt.openvpn.BindUtils;
import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.VpnStatus.ConnectionStatus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Stand-in for the OpenVPN engine, which needs a tun device and a native binary. It tries the
 * config's "remote host port" lines in order, as OpenVPN does, and holds a TCP connection to the
 * first endpoint that answers with a line; a tunnel's local port listed first is so reached
 * through the tunnel. Status goes out through BindUtils.bindStatus on the main thread:
 * connecting, then connected, or not connected when no endpoint answers or the link drops.
 */
public class OpenVpnEngine {
    private static volatile int generation;
    private static Socket socket;
    private static boolean running;

    public static synchronized boolean isRunning() {
        return running;
    }

    public static synchronized void start(VpnProfile profile) {
        stop();
        running = true;
        int id = ++generation;
        report(id, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET, "connecting");
        new Thread(() -> run(id, profile == null ? "" : profile.config), "openvpn-standin").start();
    }

    /**
     * Reports not connected once, and only when the engine was running.
     */
    public static synchronized void stop() {
        if (!running)
            return;
        running = false;
        close();
        VpnStatus.level = ConnectionStatus.LEVEL_NOTCONNECTED;
        report(++generation, ConnectionStatus.LEVEL_NOTCONNECTED, "stopped");
    }

    private static void run(int id, String config) {
        for (String line : config.split("\n")) {
            String[] remote = line.trim().split("\\s+");
            if (id != generation)
                return;
            // A remote line without a port is skipped here, while OpenVPN would use port 1194 for
            // it.
            if (remote.length < 3 || !remote[0].equals("remote"))
                continue;
            try {
                // Every remote is tried over TCP, whatever the config's proto says, while OpenVPN
                // defaults to UDP.
                Socket s = new Socket();
                s.connect(new InetSocketAddress(remote[1], Integer.parseInt(remote[2])), 5000);
                s.setSoTimeout(60000); // OpenVPN's default hand-window for the server's first answer
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                // This waits for the server to speak first, which a real OpenVPN server never
                // does, since its client sends the first packet.
                if (in.readLine() == null) {
                    s.close();
                    continue;
                }
                s.setSoTimeout(0);
                synchronized (OpenVpnEngine.class) {
                    if (id != generation) {
                        s.close();
                        return;
                    }
                    socket = s;
                }
                report(id, ConnectionStatus.LEVEL_CONNECTED, "connected to " + remote[1] + ":" + remote[2]);
                try {
                    while (in.readLine() != null) ;
                } catch (IOException ignored) {
                }
                break;
            } catch (IOException | RuntimeException e) {
                Log.e("OpenVpnEngine", line + ": " + e);
            }
        }
        synchronized (OpenVpnEngine.class) {
            if (id != generation)
                return;
            running = false;
            close();
        }
        report(id, ConnectionStatus.LEVEL_NOTCONNECTED, "no endpoint answered");
    }

    private static void close() {
        try {
            if (socket != null)
                socket.close();
        } catch (IOException ignored) {
        }
        socket = null;
    }

    private static void report(int id, ConnectionStatus level, String message) {
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (OpenVpnEngine.class) {
                if (id != generation)
                    return;
                VpnStatus.level = level;
            }
            BindUtils.bindStatus(level.name(), message, 0, level);
        });
    }
}
