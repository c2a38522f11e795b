/*
 * Produces identifiers for this install, all kept in one private SharedPreferences file: a random
 * UUID and a 64-character lowercase SHA-256 hex hash. The hash is read from its cache when the
 * cached value is valid. Otherwise it is derived and cached: from the package name and ANDROID_ID
 * when a device UUID is already stored, or else from a random per-install ID joined with
 * ANDROID_ID and the package name. Every value is created lazily on first call, so no setup call
 * is needed.
 */
package ru.fendeza.vpn.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

public final class DeviceIdentity {
    private static final String PREFERENCES_NAME = "fendeza_device_identity";
    private static final String KEY_DEVICE_UUID = "device_uuid";
    private static final String KEY_DEVICE_STABLE_HASH = "device_stable_hash";
    private static final String KEY_APP_INSTALL_STABLE_ID = "app_install_stable_id";
    /**
     * Compared after trimming and lowercasing; an ANDROID_ID equal to this value is handled like a
     * missing one.
     */
    private static final String LEGACY_ANDROID_ID_BUG_VALUE = "9774d56d682e549c";

    private DeviceIdentity() {
    }

    @Nullable
    public static String getOrCreateDeviceUuid(@NonNull Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String value = preferences.getString(KEY_DEVICE_UUID, null);
        // A blank stored value counts as absent and is replaced by a new random UUID.
        if (value != null && !value.trim().isEmpty()) {
            return value;
        }

        String generated = UUID.randomUUID().toString();
        // apply() writes to disk asynchronously, but later reads through the same
        // SharedPreferences see the value at once.
        preferences.edit().putString(KEY_DEVICE_UUID, generated).apply();
        return generated;
    }

    @Nullable
    public static String getDeviceStableHash(@NonNull Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String cached = preferences.getString(KEY_DEVICE_STABLE_HASH, null);
        // A cached value passes only if, once trimmed, it is exactly 64 lowercase hex digits;
        // anything else falls through and is derived again.
        if (isValidSha256Hex(cached)) {
            return cached.trim().toLowerCase(Locale.US);
        }

        // contains() checks only the key, so even a stored blank UUID selects this path. The
        // helper returns null when there is no usable ANDROID_ID, and the method then moves on.
        String legacyAnchor = preferences.contains(KEY_DEVICE_UUID) ? buildLegacyDeviceStableHash(context) : null;
        if (isValidSha256Hex(legacyAnchor)) {
            preferences.edit().putString(KEY_DEVICE_STABLE_HASH, legacyAnchor).apply();
            return legacyAnchor;
        }

        String appInstallId = getOrCreateAppInstallStableId(context);
        String androidId = normalizeAndroidId(Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ANDROID_ID
        ));
        // Example: install ID u, ANDROID_ID a and package p give "u:a:p"; with no usable
        // ANDROID_ID the subject is "u:p". The install ID is random and stored, so clearing the
        // app's data yields a new hash.
        String subject = androidId == null
                ? appInstallId + ":" + context.getPackageName()
                : appInstallId + ":" + androidId + ":" + context.getPackageName();

        String hash = sha256Hex(subject);
        // sha256Hex returns null only if SHA-256 is unavailable; then nothing is cached and null
        // is returned.
        if (isValidSha256Hex(hash)) {
            preferences.edit().putString(KEY_DEVICE_STABLE_HASH, hash).apply();
        }
        return hash;
    }

    @NonNull
    private static String getOrCreateAppInstallStableId(@NonNull Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String value = preferences.getString(KEY_APP_INSTALL_STABLE_ID, null);
        if (value != null && !value.trim().isEmpty()) {
            return value.trim();
        }

        String generated = UUID.randomUUID().toString();
        preferences.edit().putString(KEY_APP_INSTALL_STABLE_ID, generated).apply();
        return generated;
    }

    private static String normalizeAndroidId(@Nullable String value) {
        if (value == null) return null;
        String normalized = value.trim().toLowerCase(Locale.US);
        // An empty ID or the value in LEGACY_ANDROID_ID_BUG_VALUE yields null, which callers treat
        // as no ANDROID_ID.
        if (normalized.isEmpty() || LEGACY_ANDROID_ID_BUG_VALUE.equals(normalized)) return null;
        return normalized;
    }

    @Nullable
    private static String buildLegacyDeviceStableHash(@NonNull Context context) {
        String androidId = normalizeAndroidId(Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ANDROID_ID
        ));
        if (androidId == null) return null;
        // Only the package name and ANDROID_ID feed this hash, so it is the same for any install
        // that sees the same ANDROID_ID.
        return sha256Hex("fendeza-android:" + context.getPackageName() + ":" + androidId);
    }

    private static boolean isValidSha256Hex(@Nullable String value) {
        // The value is trimmed before matching, but uppercase hex is rejected.
        return value != null && value.trim().matches("^[a-f0-9]{64}$");
    }

    @Nullable
    private static String sha256Hex(@NonNull String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(bytes.length * 2);
            // %02x pads each byte to two digits and prints negative bytes as unsigned, e.g. byte
            // -1 becomes "ff", so 32 digest bytes give 64 characters.
            for (byte item : bytes) builder.append(String.format(Locale.US, "%02x", item));
            return builder.toString();
        } catch (NoSuchAlgorithmException ignored) {
            return null;
        }
    }
}
