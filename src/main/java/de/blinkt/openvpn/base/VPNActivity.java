/*
 * Each activity subclass keeps one VpnProfile built from a config string and passes it to
 * OpenVpnEngine to connect. Each engine status is fanned out to the listeners by level. The newest
 * created instance is reachable statically.
 */
package de.blinkt.openvpn.base;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import de.blinkt.openvpn.BindStatus;
import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.OpenVpnEngine;
import de.blinkt.openvpn.core.VpnStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * The glue between an activity and the OpenVPN engine: holds the profile, starts and stops the
 * engine, and hands the engine's status on to the VPNStatusListener that the activity adds.
 */
public abstract class VPNActivity extends AppCompatActivity {
    private static VPNActivity instance;
    private VpnProfile vpnProfile;
    private final List<VPNStatusListener> listeners = new ArrayList<>();

    public static VPNActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set on every create and never cleared here, so getInstance returns the most recently
        // created subclass instance.
        instance = this;
    }

    public void loadVpnProfile(String config) {
        vpnProfile = new VpnProfile(config);
    }

    public VpnProfile getVpnProfile() {
        return vpnProfile;
    }

    public void connectVpn() {
        // loadVpnProfile has to run first, or the profile passed here is still null.
        OpenVpnEngine.start(vpnProfile);
    }

    public void stopVpn() {
        OpenVpnEngine.stop();
    }

    public boolean isRunning() {
        return OpenVpnEngine.isRunning();
    }

    public boolean isConnected() {
        // Unlike isRunning, which asks the engine, this reads the level that VpnStatus last
        // recorded.
        return VpnStatus.getLevel() == VpnStatus.ConnectionStatus.LEVEL_CONNECTED;
    }

    public void addVPNStatusListener(VPNStatusListener listener) {
        listeners.add(listener);
    }

    public void clearListener() {
        listeners.clear();
    }

    /**
     * The intent that brings the user back to the app from the VPN's notification.
     */
    public abstract Intent getJumpIntent();

    @BindStatus
    public void onStatus(StatusInfo statusInfo) {
        // Iterates over a copy, so a listener may add listeners or call clearListener inside its
        // callback without breaking the loop.
        for (VPNStatusListener listener : new ArrayList<>(listeners)) {
            switch (statusInfo.getLevel()) {
                case LEVEL_CONNECTED: listener.onConnected(); break;
                case LEVEL_CONNECTING_NO_SERVER_REPLY_YET: listener.onConnectStart(); break;
                case LEVEL_VPNPAUSED: listener.onPaused(); break;
                case LEVEL_NONETWORK: listener.onNoNetwork(); break;
                case LEVEL_AUTH_FAILED: listener.onAuthFailed(); break;
                case LEVEL_NOTCONNECTED: listener.onConnectClose(); break;
                // Any level not listed above reaches onUnknown.
                default: listener.onUnknown();
            }
        }
    }

    /**
     * Each method matches one status level in onStatus, and every listener gets the same call for
     * a given status.
     */
    public interface VPNStatusListener {
        void onConnected();
        void onConnectStart();
        void onPaused();
        void onNoNetwork();
        void onAuthFailed();
        void onConnectClose();
        void onUnknown();
    }
}
