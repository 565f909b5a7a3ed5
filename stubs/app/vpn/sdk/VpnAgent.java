/*
 * Stand-in for the VPN promotion SDK (app.vpn.sdk), which can't be had here. init only keeps
 * what it is given.
 */
package app.vpn.sdk;

public class VpnAgent {
    private static final VpnAgent instance = new VpnAgent();

    private int type;
    private String deviceId;

    public static VpnAgent getInstance() {
        return instance;
    }

    public void init(int type, String deviceId) {
        this.type = type;
        this.deviceId = deviceId;
    }
}
