/*
 * Holds one VPN status snapshot (a state string, a log message, a resource id and a connection
 * level) as plain mutable fields that callers fill through setters and read back through getters,
 * with no validation or copying.
 */
package de.blinkt.openvpn.base;

import de.blinkt.openvpn.core.VpnStatus;

public class StatusInfo {
    private String state;
    private String logmessage;
    private int localizedResId;
    private VpnStatus.ConnectionStatus level;

    /**
     * Leaves state, logmessage and level null and localizedResId zero until the setters run.
     */
    public StatusInfo() {

    }

    public VpnStatus.ConnectionStatus getLevel() {
        return level;
    }

    public int getLocalizedResId() {
        return localizedResId;
    }

    public String getLogmessage() {
        return logmessage;
    }

    public String getState() {
        return state;
    }

    public void setLevel(VpnStatus.ConnectionStatus level) {
        this.level = level;
    }

    public void setLocalizedResId(int localizedResId) {
        this.localizedResId = localizedResId;
    }

    public void setLogmessage(String logmessage) {
        this.logmessage = logmessage;
    }

    public void setState(String state) {
        this.state = state;
    }

    @Override
    public String toString() {
        // Any field still unset prints as null, or 0 for the id.
        return "StatusInfo{" +
                "state='" + state + '\'' +
                ", logmessage='" + logmessage + '\'' +
                ", localizedResId=" + localizedResId +
                ", level=" + level +
                '}';
    }
}
