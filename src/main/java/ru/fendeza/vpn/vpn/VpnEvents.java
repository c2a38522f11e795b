/*
 * Shared names for the VPN state broadcast: its action, the permission receivers need, the extra
 * keys, and the four state values that FendezaVpnService sends and VpnConnectionStateStore stores.
 */
package ru.fendeza.vpn.vpn;

public final class VpnEvents {
    public static final String ACTION_STATE = "ru.fendeza.vpn.ACTION_STATE";
    public static final String PERMISSION_INTERNAL_STATE = "ru.fendeza.vpn.permission.INTERNAL_STATE";

    public static final String EXTRA_STATE = "state";
    public static final String EXTRA_MESSAGE = "message";
    /**
     * The byte counts appear only on traffic updates, not on every state broadcast.
     */
    public static final String EXTRA_RX_BYTES = "rx_bytes";
    public static final String EXTRA_TX_BYTES = "tx_bytes";

    public static final String STATE_CONNECTED = "connected";
    public static final String STATE_CONNECTING = "connecting";
    public static final String STATE_DISCONNECTED = "disconnected";
    public static final String STATE_ERROR = "error";

    private VpnEvents() {}
}
