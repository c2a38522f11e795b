package ru.fendeza.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * App-wide settings kept in private preferences: the mobile API's base URL, whether protection is
 * wanted, and the last app version seen.
 */
public final class AppSettings {
    private static final String PREFERENCES_NAME = "fendeza_settings";
    public static final String KEY_API_BASE_URL = "api_base_url";
    private static final String KEY_PROTECTION_DESIRED = "protection_desired";
    private static final String KEY_LAST_VERSION_CODE = "last_version_code";
    private static final String DEFAULT_API_BASE_URL = "https://api.fendeza.ru";

    private AppSettings() {}

    @NonNull
    public static SharedPreferences preferences(@NonNull Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    @NonNull
    public static String loadBaseUrl(@NonNull Context context) {
        return preferences(context).getString(KEY_API_BASE_URL, DEFAULT_API_BASE_URL);
    }

    public static boolean isProtectionDesired(@NonNull Context context) {
        return preferences(context).getBoolean(KEY_PROTECTION_DESIRED, false);
    }

    public static void setProtectionDesired(@NonNull Context context, boolean desired) {
        preferences(context).edit().putBoolean(KEY_PROTECTION_DESIRED, desired).apply();
    }

    /**
     * Returns the version name once after the installed version changed; null on a first install
     * and on every later start of the same version.
     */
    @Nullable
    public static String consumeUpdatedAppVersion(@NonNull Context context) {
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception ignored) {
            return null;
        }
        SharedPreferences preferences = preferences(context);
        long previous = preferences.getLong(KEY_LAST_VERSION_CODE, -1L);
        long current = info.getLongVersionCode();
        if (previous == current) {
            return null;
        }
        preferences.edit().putLong(KEY_LAST_VERSION_CODE, current).apply();
        return previous < 0 ? null : info.versionName;
    }
}
