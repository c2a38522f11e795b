/*
 * Persists the last VPN state and message in private SharedPreferences, so other components can
 * read them without a running service. A blank or null state is saved as disconnected, and a state
 * that was never saved also reads as disconnected.
 */
package ru.fendeza.vpn.vpn;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class VpnConnectionStateStore {
    private static final String PREFERENCES_NAME = "fendeza_vpn_state";
    private static final String KEY_STATE = "state";
    private static final String KEY_MESSAGE = "message";
    /**
     * Written on each save; nothing in this class reads it back.
     */
    private static final String KEY_UPDATED_AT_MS = "updated_at_ms";

    private VpnConnectionStateStore() {}

    public static void saveState(@NonNull Context context, @Nullable String state, @Nullable String message) {
        preferences(context)
                .edit()
                .putString(KEY_STATE, normalizeState(state))
                .putString(KEY_MESSAGE, message == null ? "" : message.trim())
                .putLong(KEY_UPDATED_AT_MS, System.currentTimeMillis())
                .apply();
    }

    @NonNull
    public static String getState(@NonNull Context context) {
        return preferences(context).getString(KEY_STATE, VpnEvents.STATE_DISCONNECTED);
    }

    @NonNull
    public static String getMessage(@NonNull Context context) {
        return preferences(context).getString(KEY_MESSAGE, "");
    }

    public static boolean isConnected(@NonNull Context context) {
        // Compares the stored state only; it does not check whether the service is actually
        // running.
        return VpnEvents.STATE_CONNECTED.equals(getState(context));
    }

    public static boolean isConnecting(@NonNull Context context) {
        return VpnEvents.STATE_CONNECTING.equals(getState(context));
    }

    @NonNull
    private static SharedPreferences preferences(@NonNull Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    @NonNull
    private static String normalizeState(@Nullable String state) {
        String value = state == null ? "" : state.trim();
        return value.isEmpty() ? VpnEvents.STATE_DISCONNECTED : value;
    }
}
