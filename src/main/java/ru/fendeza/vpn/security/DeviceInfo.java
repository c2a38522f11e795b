/*
 * Collects a few Build fields into a JSONObject. Each string is trimmed, dropped when null or
 * blank, and cut to a per-field maximum length.
 */
package ru.fendeza.vpn.security;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceInfo {
    private DeviceInfo() {}

    @NonNull
    public static JSONObject buildJson() {
        JSONObject value = new JSONObject();
        try {
            putString(value, "manufacturer", Build.MANUFACTURER, 80);
            putString(value, "brand", Build.BRAND, 80);
            putString(value, "model", Build.MODEL, 120);
            putString(value, "device", Build.DEVICE, 120);
            putString(value, "product", Build.PRODUCT, 120);
            putString(value, "osVersion", Build.VERSION.RELEASE, 80);
            // sdkInt is stored as a number and is never truncated.
            value.put("sdkInt", Build.VERSION.SDK_INT);
        } catch (JSONException ignored) {
        }
        return value;
    }

    private static void putString(
            @NonNull JSONObject target,
            @NonNull String key,
            @Nullable String value,
            int maxLength
    ) throws JSONException {
        String normalized = value == null ? "" : value.trim();
        if (normalized.isEmpty()) return;
        // Example: a 130-character model keeps only its first 120 characters.
        target.put(key, normalized.length() > maxLength ? normalized.substring(0, maxLength) : normalized);
    }
}
