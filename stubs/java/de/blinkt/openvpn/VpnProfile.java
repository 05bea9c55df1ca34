package de.blinkt.openvpn;

/** Stand-in for the OpenVPN library's profile: the config text and the fields the app sets. */
public class VpnProfile {
    public final String config;
    public boolean mAllowedAppsVpnAreDisallowed;
    public boolean mUseDefaultRoutev6;
    public String mName;
    public boolean mXDBlockIPV4;
    public boolean mXDBlockIPV6;

    /**
     * The library's VpnProfile(String) takes a profile name, not config text.
     */
    public VpnProfile(String config) {
        this.config = config;
    }
}
