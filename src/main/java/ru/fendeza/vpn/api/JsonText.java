/*
 * Null-tolerant read helpers for org.json objects that return a fallback, a dash, null or an empty
 * array instead of throwing.
 */
package ru.fendeza.vpn.api;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JsonText {
    private JsonText() {
    }

    public static String string(JSONObject source, String key, String fallback) {
        // A missing key or an explicit JSON null both return the fallback. Other non-string values
        // are turned into text by optString.
        if (source == null || !source.has(key) || source.isNull(key)) {
            return fallback;
        }
        return source.optString(key, fallback);
    }

    public static String moneyRub(JSONObject source, String key) {
        // Locale.US forces a dot separator, so 199.5 gives "199.50 ₽". A non-numeric value reads
        // as 0.0 and gives "0.00 ₽".
        if (source == null || !source.has(key) || source.isNull(key)) {
            return "—";
        }
        double amount = source.optDouble(key, 0.0);
        return String.format(Locale.US, "%.2f ₽", amount);
    }

    public static JSONObject object(JSONObject source, String key) {
        return source == null ? null : source.optJSONObject(key);
    }

    public static JSONArray array(JSONObject source, String key) {
        // Never returns null, so callers can loop over the result directly.
        JSONArray value = source == null ? null : source.optJSONArray(key);
        return value == null ? new JSONArray() : value;
    }
}
