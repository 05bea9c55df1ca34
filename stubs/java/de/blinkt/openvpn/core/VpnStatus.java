package de.blinkt.openvpn.core;

import android.util.Log;

/** Stand-in for the OpenVPN library's status: the level the engine stand-in last reported. */
public class VpnStatus {
    /**
     * The library's enum also has LEVEL_START, LEVEL_CONNECTING_SERVER_REPLIED,
     * LEVEL_WAITING_FOR_USER_INPUT and UNKNOWN_LEVEL.
     */
    public enum ConnectionStatus {
        LEVEL_CONNECTED, LEVEL_VPNPAUSED, LEVEL_CONNECTING_NO_SERVER_REPLY_YET, LEVEL_NONETWORK,
        LEVEL_NOTCONNECTED, LEVEL_AUTH_FAILED
    }

    static volatile ConnectionStatus level = ConnectionStatus.LEVEL_NOTCONNECTED;

    public static ConnectionStatus getLevel() {
        return level;
    }

    public static boolean isVpnPendingServer() {
        return level == ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET;
    }

    public static boolean isVPNConnecting() {
        return level == ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET;
    }

    public static void logError(int resourceId) {
        Log.e("VpnStatus", "error " + resourceId);
    }
}
