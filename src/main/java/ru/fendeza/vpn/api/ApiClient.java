/*
 * Wraps a JSON-over-HTTP mobile API. Each public method builds a path and, for POSTs, a JSON
 * payload, then passes them to the single private request helper. That helper opens a new
 * HttpURLConnection, attaches an optional bearer token, writes the body and parses the reply into
 * a JSONObject. Non-2xx replies are thrown as ApiException with the status and the raw reply text.
 * The only state is the base URL, fixed at construction, so calls carry no session between them
 * and can be made in any order. Optional device fields are added through putDeviceIdentity.
 */
package ru.fendeza.vpn.api;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class ApiClient {
    /**
     * Held without a trailing slash, because every path passed to request starts with "/" and is
     * appended directly.
     */
    private final String baseUrl;

    /**
     * A null argument becomes "", so every later call fails when the URL is built, since "/v1/..."
     * alone has no protocol and the URL constructor throws MalformedURLException, an IOException.
     */
    public ApiClient(String baseUrl) {
        this.baseUrl = normalizeBaseUrl(baseUrl);
    }

    public JSONObject bootstrapDevice(String deviceUuid, String deviceStableHash, String appVersion, JSONObject deviceInfo)
            throws IOException, JSONException, ApiException {
        JSONObject payload = new JSONObject()
                .put("deviceUuid", deviceUuid)
                .put("platform", "android")
                .put("appVersion", appVersion);
        putDeviceIdentity(payload, deviceStableHash, deviceInfo);
        // Passing a null token means no Authorization header is sent, so this call works before
        // any login.
        return request("POST", "/v1/mobile/auth/device", null, payload);
    }

    public JSONObject login(String email, String password, String bindDeviceUuid)
            throws IOException, JSONException, ApiException {
        JSONObject payload = new JSONObject()
                .put("email", email)
                .put("password", password);
        // The binding field is left out of the payload entirely when no device is given.
        if (bindDeviceUuid != null) {
            payload.put("bindDeviceUuid", bindDeviceUuid);
        }
        return request("POST", "/v1/mobile/auth/login", null, payload);
    }

    public JSONObject register(String email, String password, String bindDeviceUuid)
            throws IOException, JSONException, ApiException {
        JSONObject payload = new JSONObject()
                .put("email", email)
                .put("password", password);
        if (bindDeviceUuid != null) {
            payload.put("bindDeviceUuid", bindDeviceUuid);
        }
        return request("POST", "/v1/mobile/auth/register", null, payload);
    }

    public JSONObject attachTransferEmail(String accessToken, String email, String password)
            throws IOException, JSONException, ApiException {
        // Authenticated variant of registration that adds email credentials to the account behind
        // the token.
        return request("POST", "/v1/mobile/auth/transfer-email", accessToken, new JSONObject()
                .put("email", email)
                .put("password", password));
    }

    public JSONObject createTransferInvite(String accessToken)
            throws IOException, JSONException, ApiException {
        // An empty JSONObject, not null, is passed so request still sends a POST body, here the
        // 2-byte text "{}".
        return request("POST", "/v1/mobile/transfer/invite", accessToken, new JSONObject());
    }

    /**
     * Unauthenticated: the transfer token travels in the body instead of the Authorization header.
     */
    public JSONObject claimTransferInvite(
            String transferToken,
            String deviceUuid,
            String deviceStableHash,
            String appVersion,
            JSONObject deviceInfo
    ) throws IOException, JSONException, ApiException {
        JSONObject payload = new JSONObject()
                .put("transferToken", transferToken)
                .put("deviceUuid", deviceUuid)
                .put("platform", "android")
                .put("appVersion", appVersion);
        putDeviceIdentity(payload, deviceStableHash, deviceInfo);
        return request("POST", "/v1/mobile/transfer/claim", null, payload);
    }

    public JSONObject logout(String accessToken) throws IOException, JSONException, ApiException {
        return request("POST", "/v1/mobile/auth/logout", accessToken, new JSONObject());
    }

    public JSONObject me(String accessToken, String deviceStableHash) throws IOException, JSONException, ApiException {
        // A blank hash omits the query string. A given hash is trimmed and URL-encoded, but unlike
        // putDeviceIdentity it is not lower-cased.
        String path = deviceStableHash != null && !deviceStableHash.trim().isEmpty()
                ? "/v1/mobile/me?deviceStableHash=" + URLEncoder.encode(deviceStableHash.trim(), StandardCharsets.UTF_8.name())
                : "/v1/mobile/me";
        return request("GET", path, accessToken, null);
    }

    public JSONObject locations(String accessToken) throws IOException, JSONException, ApiException {
        return request("GET", "/v1/mobile/locations", accessToken, null);
    }

    public JSONObject networkSnapshot(String accessToken) throws IOException, JSONException, ApiException {
        return request("GET", "/v1/mobile/network/snapshot", accessToken, null);
    }

    public JSONObject appRelease(String accessToken, int versionCode, String versionName, String xrayCoreVersion) throws IOException, JSONException, ApiException {
        // Null names become empty parameters, so all four query keys are always present, for
        // example versionName null gives "&versionName=&".
        return request(
                "GET",
                "/v1/mobile/app/release?platform=android&versionCode=" + URLEncoder.encode(String.valueOf(versionCode), StandardCharsets.UTF_8.name())
                        + "&versionName=" + URLEncoder.encode(versionName == null ? "" : versionName, StandardCharsets.UTF_8.name())
                        + "&xrayCoreVersion=" + URLEncoder.encode(xrayCoreVersion == null ? "" : xrayCoreVersion, StandardCharsets.UTF_8.name()),
                accessToken,
                null
        );
    }

    public JSONObject setPreferredRegion(String accessToken, String preferredRegionCode) throws IOException, JSONException, ApiException {
        JSONObject payload = new JSONObject();
        // An empty or "GLOBAL" region is sent as an explicit null
        if (preferredRegionCode == null || preferredRegionCode.trim().isEmpty() || "GLOBAL".equalsIgnoreCase(preferredRegionCode.trim())) {
            // JSONObject.NULL keeps the key in the body with a JSON null value.
            payload.put("preferredRegionCode", JSONObject.NULL);
        } else {
            // Upper-cased in a fixed locale, so " de " becomes "DE" on every device.
            payload.put("preferredRegionCode", preferredRegionCode.trim().toUpperCase(Locale.US));
        }
        return request("POST", "/v1/mobile/preferred-region", accessToken, payload);
    }

    public JSONObject registerDevice(String accessToken, String deviceUuid, String deviceStableHash, String appVersion, JSONObject deviceInfo)
            throws IOException, JSONException, ApiException {
        JSONObject payload = new JSONObject()
                .put("deviceUuid", deviceUuid)
                .put("platform", "android")
                .put("appVersion", appVersion);
        putDeviceIdentity(payload, deviceStableHash, deviceInfo);
        return request("POST", "/v1/mobile/devices/register", accessToken, payload);
    }

    public JSONObject issueSession(String accessToken, String deviceUuid, String deviceStableHash, String regionCode, String appVersion, JSONObject deviceInfo)
            throws IOException, JSONException, ApiException {
        JSONObject payload = new JSONObject()
                .put("deviceUuid", deviceUuid)
                .put("platform", "android")
                .put("appVersion", appVersion)
                .put("transportType", "xray");
        putDeviceIdentity(payload, deviceStableHash, deviceInfo);
        // Same region normalisation as setPreferredRegion: " global" is sent as null and " nl" as
        // "NL".
        if (regionCode == null || regionCode.trim().isEmpty() || "GLOBAL".equalsIgnoreCase(regionCode.trim())) {
            payload.put("regionCode", JSONObject.NULL);
        } else {
            payload.put("regionCode", regionCode.trim().toUpperCase(Locale.US));
        }
        return request("POST", "/v1/mobile/session/issue", accessToken, payload);
    }

    public JSONObject currentConfig(String accessToken, String deviceUuid) throws IOException, JSONException, ApiException {
        return request(
                "GET",
                "/v1/mobile/config/current?deviceUuid=" + URLEncoder.encode(deviceUuid, StandardCharsets.UTF_8.name()),
                accessToken,
                null
        );
    }

    public JSONObject billingSummary(String accessToken, String deviceStableHash) throws IOException, JSONException, ApiException {
        // The same optional-hash query pattern is used by plans, paymentHistory and
        // billingHistory: the hash is trimmed and encoded, and a null or blank hash drops the
        // query string.
        String path = deviceStableHash != null && !deviceStableHash.trim().isEmpty()
                ? "/v1/mobile/billing/summary?deviceStableHash=" + URLEncoder.encode(deviceStableHash.trim(), StandardCharsets.UTF_8.name())
                : "/v1/mobile/billing/summary";
        return request("GET", path, accessToken, null);
    }

    public JSONObject plans(String accessToken, String deviceStableHash) throws IOException, JSONException, ApiException {
        String path = deviceStableHash != null && !deviceStableHash.trim().isEmpty()
                ? "/v1/mobile/billing/plans?deviceStableHash=" + URLEncoder.encode(deviceStableHash.trim(), StandardCharsets.UTF_8.name())
                : "/v1/mobile/billing/plans";
        return request("GET", path, accessToken, null);
    }

    public JSONObject createOrder(String accessToken, String skuCode, String deviceStableHash, JSONObject deviceInfo) throws IOException, JSONException, ApiException {
        JSONObject payload = new JSONObject()
                .put("skuCode", skuCode);
        putDeviceIdentity(payload, deviceStableHash, deviceInfo);
        return request("POST", "/v1/mobile/billing/order", accessToken, payload);
    }

    public JSONObject topupBalance(String accessToken, int amountMinor, String deviceStableHash, JSONObject deviceInfo) throws IOException, JSONException, ApiException {
        // The amount is sent as a plain integer, and the provider and locale are fixed strings
        // rather than parameters.
        JSONObject payload = new JSONObject()
                .put("amountMinor", amountMinor)
                .put("provider", "platega")
                .put("locale", "ru-RU");
        putDeviceIdentity(payload, deviceStableHash, deviceInfo);
        return request("POST", "/v1/mobile/billing/topup", accessToken, payload);
    }

    public JSONObject claimTrial(String accessToken, String deviceUuid, String deviceStableHash) throws IOException, JSONException, ApiException {
        JSONObject payload = new JSONObject()
                .put("deviceUuid", deviceUuid);
        // Unlike putDeviceIdentity, the hash is only checked for blankness and then sent as given,
        // without trimming or lower-casing, and no deviceInfo is attached.
        if (deviceStableHash != null && !deviceStableHash.trim().isEmpty()) {
            payload.put("deviceStableHash", deviceStableHash);
        }
        return request("POST", "/v1/mobile/billing/trial", accessToken, payload);
    }

    public JSONObject refreshOrder(String accessToken, String orderId) throws IOException, JSONException, ApiException {
        // URLEncoder uses form encoding, so an order id "a b/c" becomes the path segment
        // "a+b%2Fc", which keeps any slash from splitting the path.
        return request("POST", "/v1/mobile/billing/orders/" + URLEncoder.encode(orderId, StandardCharsets.UTF_8.name()) + "/refresh", accessToken, new JSONObject());
    }

    public JSONObject paymentHistory(String accessToken, String deviceStableHash) throws IOException, JSONException, ApiException {
        String path = deviceStableHash != null && !deviceStableHash.trim().isEmpty()
                ? "/v1/mobile/billing/payment-history?deviceStableHash=" + URLEncoder.encode(deviceStableHash.trim(), StandardCharsets.UTF_8.name())
                : "/v1/mobile/billing/payment-history";
        return request("GET", path, accessToken, null);
    }

    public JSONObject billingHistory(String accessToken, String deviceStableHash) throws IOException, JSONException, ApiException {
        String path = deviceStableHash != null && !deviceStableHash.trim().isEmpty()
                ? "/v1/mobile/billing/history?deviceStableHash=" + URLEncoder.encode(deviceStableHash.trim(), StandardCharsets.UTF_8.name())
                : "/v1/mobile/billing/history";
        return request("GET", path, accessToken, null);
    }

    public JSONObject devices(String accessToken) throws IOException, JSONException, ApiException {
        return request("GET", "/v1/mobile/devices", accessToken, null);
    }

    public JSONObject revokeDevice(String accessToken, String deviceUuid) throws IOException, JSONException, ApiException {
        // The revocation reason is a fixed string.
        return request("POST", "/v1/mobile/devices/revoke", accessToken, new JSONObject()
                .put("deviceUuid", deviceUuid)
                .put("reason", "mobile_user_request"));
    }

    public JSONObject referralMe(String accessToken) throws IOException, JSONException, ApiException {
        return request("GET", "/v1/mobile/referrals/me", accessToken, null);
    }

    public JSONObject claimReferral(String accessToken, String referralCode, String deviceUuid, String deviceStableHash, JSONObject deviceInfo) throws IOException, JSONException, ApiException {
        JSONObject payload = new JSONObject()
                .put("referralCode", referralCode)
                .put("deviceUuid", deviceUuid);
        putDeviceIdentity(payload, deviceStableHash, deviceInfo);
        return request("POST", "/v1/mobile/referrals/claim", accessToken, payload);
    }

    public JSONObject telemetry(String accessToken, String deviceUuid, String eventType, Integer latencyMs, JSONObject details)
            throws IOException, JSONException, ApiException {
        JSONObject payload = new JSONObject()
                .put("deviceUuid", deviceUuid)
                .put("eventType", eventType);
        // A null latency leaves the key out, while details is always present and becomes {} when
        // null.
        if (latencyMs != null) {
            payload.put("latencyMs", latencyMs);
        }
        payload.put("details", details == null ? new JSONObject() : details);
        return request("POST", "/v1/mobile/telemetry/ping", accessToken, payload);
    }

    /**
     * Performs one round trip per call. Callers pass null as the payload for GET requests and a
     * JSONObject for POST requests. The method returns the parsed object for 2xx replies, throws
     * ApiException otherwise, and releases the connection on every path.
     */
    private JSONObject request(String method, String path, String accessToken, JSONObject payload)
            throws IOException, JSONException, ApiException {
        URL url = new URL(baseUrl + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod(method);
            // The connect timeout is 10 s. The 20 s read timeout applies to each blocking read,
            // not to the whole response.
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(20_000);
            connection.setRequestProperty("Accept", "application/json");
            // The JSON content type is set even on GET requests that carry no body.
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // A null or blank token adds no header. A given token is trimmed, so " abc " is sent
            // as "Bearer abc".
            if (accessToken != null && !accessToken.trim().isEmpty()) {
                connection.setRequestProperty("Authorization", "Bearer " + accessToken.trim());
            }
            if (payload != null) {
                connection.setDoOutput(true);
                byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
                // The length is the UTF-8 byte count, not the character count, so "é" adds 2.
                // Fixed-length mode sends Content-Length and streams the body instead of buffering
                // it.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream outputStream = connection.getOutputStream()) {
                    outputStream.write(body);
                }
            }

            // Reading the status code completes the request if it has not been sent yet.
            int statusCode = connection.getResponseCode();
            // Error replies are read from the error stream, which can be null. readResponseBody
            // turns null into "".
            String responseText = readResponseBody(statusCode >= 200 && statusCode < 300
                    ? connection.getInputStream()
                    : connection.getErrorStream());
            if (statusCode < 200 || statusCode >= 300) {
                // The status is checked before any parsing, so an error body that is not JSON
                // still reaches the caller as text.
                throw new ApiException(statusCode, responseText);
            }
            // An empty 2xx reply, such as a 204, yields an empty object instead of a JSONException
            // from parsing "".
            if (responseText.trim().isEmpty()) {
                return new JSONObject();
            }
            // A reply that is valid JSON but not an object, such as an array, throws
            // JSONException.
            return new JSONObject(responseText);
        } finally {
            // Runs after success, ApiException or I/O failure alike.
            connection.disconnect();
        }
    }

    /**
     * Joins the lines without their line breaks. This leaves JSON unchanged in meaning, because
     * raw newlines can only appear there as whitespace between tokens.
     */
    private String readResponseBody(InputStream inputStream) throws IOException {
        if (inputStream == null) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                stringBuilder.append(line);
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Adds the optional identity fields shared by most device-bound calls. The hash is trimmed and
     * lower-cased using the default locale, while deviceInfo is attached by reference and left out
     * when null or empty.
     */
    private void putDeviceIdentity(JSONObject payload, String deviceStableHash, JSONObject deviceInfo) throws JSONException {
        if (deviceStableHash != null && !deviceStableHash.trim().isEmpty()) {
            payload.put("deviceStableHash", deviceStableHash.trim().toLowerCase());
        }
        if (deviceInfo != null && deviceInfo.length() > 0) {
            payload.put("deviceInfo", deviceInfo);
        }
    }

    private static String normalizeBaseUrl(String value) {
        String normalized = value == null ? "" : value.trim();
        if (normalized.endsWith("/")) {
            return normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }
}
