/*
 * Answers each HTTP request from in-memory state. handle sends /checkout/… paths to an HTML page
 * and every other path to route. route records "METHOD /path", serves device bootstrap, email
 * login and transfer claims without a token, and otherwise maps the Bearer token to a session and
 * account before dispatching by method and path. A Failure becomes its own status and JSON body,
 * and any other exception a 500 internal_error. The maps and flags are shared by the server's
 * handler and the test's calls, so route and every public method that reads or changes them are
 * synchronized.
 */
package ru.fendeza.vpn.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the mobile API server (/v1/mobile/…), the app's sign-in, billing and VPN
 * control-plane backend, which is not part of this project. A plain in-memory HTTP server on this
 * machine's loopback address: every answer is computed from the request and the state that earlier
 * requests left. Billing answers unpaid: an account gets access, a paid order or a trial only
 * through a test's own call on this class (activateSubscription, markOrderPaid, allowTrial).
 */
public final class MobileApiStub implements AutoCloseable {
    private static final int DEVICE_LIMIT = 3;
    private static final Duration TOKEN_LIFETIME = Duration.ofDays(30);
    private static final Duration ORDER_LIFETIME = Duration.ofMinutes(30);
    private static final Duration INVITE_LIFETIME = Duration.ofMinutes(10);
    private static final String EMAIL_PATTERN = "^[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}$";

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Map<String, Invite> invites = new HashMap<>();
    private final List<String> telemetryEvents = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private final String host;
    private String probeHost;
    private int latestVersionCode = 27;
    private String latestVersionName = "0.3.6";
    private boolean trialAllowed;
    private boolean unusableConfigs;

    public MobileApiStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        host = server.getAddress().getAddress().getHostAddress();
        probeHost = host + ":" + server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://" + host + ":" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    // ---- A test's own calls: the app has no way to make them. ----

    /** Gives the account behind this token an active subscription for the given days. */
    public synchronized void activateSubscription(String accessToken, int days) {
        Account account = accounts.get(sessions.get(accessToken).accountId);
        extendSubscription(account, days, "Standard");
    }

    /** Ends every subscription now, as when a paid period runs out. */
    public synchronized void endSubscriptions() {
        for (Account account : accounts.values()) {
            account.subscriptionUntil = null;
        }
    }

    /** Marks an order paid: its amount reaches the ledger and its period the subscription. */
    public synchronized void markOrderPaid(String orderId) throws JSONException {
        Order order = orders.get(orderId);
        order.status = "paid";
        Account account = accounts.get(order.accountId);
        Plan plan = Plan.find(order.skuCode);
        account.ledger.add(ledgerItem("topup", order.amountMinor));
        extendSubscription(account, plan.days, plan.name);
    }

    public synchronized void allowTrial() {
        trialAllowed = true;
    }

    /** Forgets every issued token, as a server does when sessions are reset. */
    public synchronized void forgetSessions() {
        sessions.clear();
    }

    public synchronized void setLatestRelease(int versionCode, String versionName) {
        latestVersionCode = versionCode;
        latestVersionName = versionName;
    }

    /** From now on session/issue answers configs without outbounds, which the engine cannot use. */
    public synchronized void issueUnusableConfigs() {
        unusableConfigs = true;
    }

    public synchronized List<String> orderIds() {
        return new ArrayList<>(orders.keySet());
    }

    /** Every request so far, as "METHOD /path". */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    public synchronized List<String> telemetryEvents() {
        return new ArrayList<>(telemetryEvents);
    }

    public synchronized String deviceStatus(String deviceUuid) {
        Device device = devices.get(deviceUuid);
        return device == null ? null : device.status;
    }

    public synchronized String accountIdOfDevice(String deviceUuid) {
        Device device = devices.get(deviceUuid);
        return device == null ? null : device.accountId;
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String contentType = "application/json; charset=utf-8";
        String body;
        try {
            String path = exchange.getRequestURI().getRawPath();
            if (path.startsWith("/checkout/")) {
                contentType = "text/html; charset=utf-8";
                body = checkoutPage(path.substring("/checkout/".length()));
            } else {
                body = route(exchange.getRequestMethod(), path, query(exchange), exchange).toString();
            }
        } catch (Failure failure) {
            status = failure.status;
            body = failure.body;
        } catch (Exception exception) {
            status = 500;
            body = "{\"error\":\"internal_error\",\"message\":" + JSONObject.quote(String.valueOf(exception)) + "}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    private synchronized JSONObject route(String method, String path, Map<String, String> query, HttpExchange exchange)
            throws Exception {
        String route = method + " " + path;
        requests.add(route);
        JSONObject request = "POST".equals(method) ? readBody(exchange) : new JSONObject();
        switch (route) {
            case "POST /v1/mobile/auth/device":
                return bootstrap(request);
            case "POST /v1/mobile/auth/login":
                return login(request);
            case "POST /v1/mobile/transfer/claim":
                return claimInvite(request);
            default:
                break;
        }
        Session session = authenticate(exchange);
        Account account = accounts.get(session.accountId);
        switch (route) {
            case "GET /v1/mobile/me":
                return me(account, session);
            case "GET /v1/mobile/billing/summary":
                return billingSummary(account);
            case "GET /v1/mobile/network/snapshot":
                return networkSnapshot();
            case "GET /v1/mobile/app/release":
                return appRelease(query);
            case "POST /v1/mobile/preferred-region":
                return setPreferredRegion(account, request);
            case "GET /v1/mobile/billing/plans":
                return plans(account);
            case "POST /v1/mobile/billing/order":
                return createOrder(account, request);
            case "POST /v1/mobile/billing/trial":
                return claimTrial(account);
            case "GET /v1/mobile/billing/history":
                return history(account);
            case "GET /v1/mobile/devices":
                return deviceList(account);
            case "POST /v1/mobile/devices/revoke":
                return revokeDevice(account, request);
            case "POST /v1/mobile/devices/register":
                return registerDevice(account, request);
            case "POST /v1/mobile/session/issue":
                return issueSession(account, request);
            case "GET /v1/mobile/referrals/me":
                return referral(account);
            case "POST /v1/mobile/referrals/claim":
                return claimReferral(account, request);
            case "POST /v1/mobile/transfer/invite":
                return createInvite(account);
            case "POST /v1/mobile/auth/transfer-email":
                return attachEmail(account, request);
            case "POST /v1/mobile/telemetry/ping":
                telemetryEvents.add(request.optString("eventType", ""));
                return new JSONObject().put("accepted", true);
            default:
                break;
        }
        if ("POST".equals(method) && path.startsWith("/v1/mobile/billing/orders/") && path.endsWith("/refresh")) {
            String orderId = URLDecoder.decode(
                    path.substring("/v1/mobile/billing/orders/".length(), path.length() - "/refresh".length()),
                    StandardCharsets.UTF_8.name());
            return refreshOrder(account, orderId);
        }
        throw new Failure(404, "not_found");
    }

    private Session authenticate(HttpExchange exchange) throws Failure {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        Session session = header != null && header.startsWith("Bearer ") ? sessions.get(header.substring(7).trim()) : null;
        if (session == null) {
            throw new Failure(401, "mobile_session_invalid");
        }
        return session;
    }

    // ---- Sign-in ----

    /** A known phone comes back to its own account; a new one gets a new anonymous account. */
    private JSONObject bootstrap(JSONObject request) throws Exception {
        String deviceUuid = required(request, "deviceUuid");
        Device device = devices.get(deviceUuid);
        Account account = device == null ? newAccount() : accounts.get(device.accountId);
        bindDevice(account, deviceUuid, request);
        return issueToken(account, deviceUuid);
    }

    private JSONObject login(JSONObject request) throws Exception {
        String email = request.optString("email", "").trim().toLowerCase(Locale.US);
        String password = request.optString("password", "");
        validateCredentials(email, password);
        Account account = null;
        for (Account candidate : accounts.values()) {
            if (email.equals(candidate.email) && hash(password).equals(candidate.passwordHash)) {
                account = candidate;
            }
        }
        if (account == null) {
            throw new Failure(401, new JSONObject());
        }
        String deviceUuid = request.optString("bindDeviceUuid", "");
        if (deviceUuid.isEmpty()) {
            return issueToken(account, null);
        }
        bindDevice(account, deviceUuid, request);
        return issueToken(account, deviceUuid);
    }

    private JSONObject attachEmail(Account account, JSONObject request) throws Exception {
        String email = request.optString("email", "").trim().toLowerCase(Locale.US);
        String password = request.optString("password", "");
        validateCredentials(email, password);
        for (Account other : accounts.values()) {
            if (other != account && email.equals(other.email)) {
                throw new Failure(409, "email_taken");
            }
        }
        account.email = email;
        account.passwordHash = hash(password);
        return new JSONObject().put("email", email);
    }

    /** Answers a validation body: a message that holds the list of issues, each with its field path. */
    private void validateCredentials(String email, String password) throws Failure, JSONException {
        JSONArray issues = new JSONArray();
        if (!email.matches(EMAIL_PATTERN)) {
            issues.put(new JSONObject().put("path", new JSONArray().put("email")).put("message", "Invalid email"));
        }
        if (password.length() < 8) {
            issues.put(new JSONObject().put("path", new JSONArray().put("password")).put("message", "Too short"));
        }
        if (issues.length() > 0) {
            throw new Failure(400, new JSONObject().put("error", "validation_failed").put("message", issues.toString()));
        }
    }

    // ---- Account state ----

    private JSONObject me(Account account, Session session) throws Exception {
        Region region = Region.find(account.preferredRegionCode);
        JSONObject user = new JSONObject()
                .put("id", account.id)
                .put("supportId", account.supportId);
        if (region != null) {
            user.put("preferredRegionCode", region.code).put("preferredRegionDisplayName", region.displayName);
        }
        JSONArray locations = new JSONArray();
        for (Region item : Region.values()) {
            locations.put(item.toJson(null));
        }
        JSONArray runtimeDevices = new JSONArray();
        for (Device device : devicesOf(account)) {
            runtimeDevices.put(new JSONObject().put("deviceUuid", device.uuid).put("status", device.status));
        }
        return new JSONObject()
                .put("user", user)
                .put("activeSubscription", hasAccess(account)
                        ? new JSONObject().put("status", "active").put("planName", account.planName).put("expiresAt", account.subscriptionUntil.toString())
                        : JSONObject.NULL)
                .put("locations", locations)
                .put("runtime", new JSONObject()
                        .put("user", new JSONObject().put("id", account.id))
                        .put("subscription", hasAccess(account) ? new JSONObject().put("deviceLimit", DEVICE_LIMIT) : JSONObject.NULL)
                        .put("devices", runtimeDevices))
                .put("meta", new JSONObject().put("support", new JSONObject().put("url", "https://t.me/fendeza_support")))
                .put("supportIdentity", new JSONObject()
                        .put("supportId", account.supportId)
                        .put("billingCustomerId", account.billingCustomerId));
    }

    private JSONObject billingSummary(Account account) throws Exception {
        boolean access = hasAccess(account);
        int activeDevices = activeDeviceCount(account, null);
        JSONObject subscription = new JSONObject()
                .put("status", access ? "active" : "disabled")
                .put("activeDeviceCount", activeDevices)
                .put("deviceLimit", DEVICE_LIMIT);
        int daysLeft = 0;
        if (access) {
            Plan plan = Plan.byName(account.planName);
            subscription.put("planName", account.planName)
                    .put("dailyPriceMinor", plan.costRub * 100L / plan.days)
                    .put("nextChargeAt", account.subscriptionUntil.toString());
            daysLeft = (int) Duration.between(Instant.now(), account.subscriptionUntil).toDays();
        }
        return new JSONObject()
                .put("balanceMinor", account.balanceMinor)
                .put("currency", "RUB")
                .put("access", new JSONObject().put("canConnect", access))
                .put("lifecycle", new JSONObject()
                        .put("subscription", subscription)
                        .put("account", new JSONObject().put("balanceMinor", account.balanceMinor).put("remainingDaysEstimate", daysLeft)))
                .put("devices", new JSONObject().put("activeCount", activeDevices).put("limit", DEVICE_LIMIT));
    }

    private JSONObject networkSnapshot() throws Exception {
        JSONArray regions = new JSONArray();
        for (Region region : Region.values()) {
            regions.put(region.toJson(region.nodesAvailable > 0 ? probeHost : null));
        }
        return new JSONObject().put("generatedAt", Instant.now().toString()).put("regions", regions);
    }

    private JSONObject appRelease(Map<String, String> query) throws Exception {
        int versionCode = Integer.parseInt(query.getOrDefault("versionCode", "0"));
        return new JSONObject()
                .put("update", new JSONObject().put("isAvailable", latestVersionCode > versionCode).put("isRequired", false))
                .put("latest", new JSONObject()
                        .put("versionCode", latestVersionCode)
                        .put("versionName", latestVersionName)
                        .put("xrayCoreVersion", "26.5.3")
                        .put("apkUrl", baseUrl() + "/downloads/fendeza-" + latestVersionName + ".apk")
                        .put("releaseNotes", new JSONObject().put("en", new JSONArray().put("Version " + latestVersionName))));
    }

    private JSONObject setPreferredRegion(Account account, JSONObject request) throws Exception {
        String code = request.isNull("preferredRegionCode") ? null : request.optString("preferredRegionCode");
        Region region = code == null ? null : Region.find(code);
        if (code != null && region == null) {
            throw new Failure(404, "region_not_found");
        }
        account.preferredRegionCode = region == null ? null : region.code;
        JSONObject answer = new JSONObject();
        if (region != null) {
            answer.put("preferredRegionCode", region.code).put("preferredRegionDisplayName", region.displayName);
        }
        return answer;
    }

    // ---- Billing ----

    private JSONObject plans(Account account) throws Exception {
        JSONArray paidPlans = new JSONArray();
        for (Plan plan : Plan.values()) {
            paidPlans.put(plan.toJson());
        }
        JSONObject answer = new JSONObject()
                .put("balanceMinor", account.balanceMinor)
                .put("currency", "RUB")
                .put("trial", new JSONObject().put("isAvailable", !account.trialUsed).put("days", 3))
                .put("paidPlans", paidPlans);
        for (Order order : orders.values()) {
            if (order.accountId.equals(account.id) && "pending".equals(order.status) && order.expiresAt.isAfter(Instant.now())) {
                answer.put("activePayment", order.toJson(baseUrl()));
            }
        }
        return answer;
    }

    private JSONObject createOrder(Account account, JSONObject request) throws Exception {
        Plan plan = Plan.find(request.optString("skuCode", ""));
        if (plan == null) {
            throw new Failure(404, "plan_not_found");
        }
        Order order = new Order();
        order.id = "ord_" + randomToken(9);
        order.accountId = account.id;
        order.skuCode = plan.skuCode;
        order.amountMinor = plan.costRub * 100L;
        order.expiresAt = Instant.now().plus(ORDER_LIFETIME);
        orders.put(order.id, order);
        JSONObject json = order.toJson(baseUrl());
        return new JSONObject().put("checkoutUrl", json.getString("checkoutUrl")).put("order", json);
    }

    private JSONObject refreshOrder(Account account, String orderId) throws Exception {
        Order order = orders.get(orderId);
        if (order == null || !order.accountId.equals(account.id)) {
            throw new Failure(404, "payment_session_not_found");
        }
        if ("pending".equals(order.status) && order.expiresAt.isBefore(Instant.now())) {
            order.status = "expired";
        }
        return new JSONObject().put("paymentStatus", order.status).put("order", order.toJson(baseUrl()));
    }

    private String checkoutPage(String orderId) throws Failure {
        Order order;
        synchronized (this) {
            order = orders.get(orderId);
        }
        if (order == null) {
            throw new Failure(404, "payment_session_not_found");
        }
        return "<!doctype html><html><body><h1>Checkout stand-in</h1><p>Order " + order.id + ": "
                + String.format(Locale.US, "%.2f RUB", order.amountMinor / 100.0)
                + ".</p><p>This stand-in takes no payment; the order stays " + order.status + ".</p></body></html>";
    }

    private JSONObject claimTrial(Account account) throws Exception {
        if (account.trialUsed) {
            throw new Failure(409, "trial_already_used");
        }
        if (!trialAllowed) {
            throw new Failure(403, "trial_unavailable");
        }
        account.trialUsed = true;
        account.ledger.add(ledgerItem("bonus_days", 0));
        extendSubscription(account, 3, "Trial");
        return new JSONObject().put("trial", new JSONObject().put("status", "active").put("expiresAt", account.subscriptionUntil.toString()));
    }

    private JSONObject history(Account account) throws Exception {
        JSONArray items = new JSONArray();
        for (int i = account.ledger.size() - 1; i >= 0; i -= 1) {
            items.put(account.ledger.get(i));
        }
        return new JSONObject().put("items", items);
    }

    // ---- Devices and the VPN session ----

    private JSONObject deviceList(Account account) throws Exception {
        JSONArray list = new JSONArray();
        for (Device device : devicesOf(account)) {
            list.put(device.toJson());
        }
        return new JSONObject()
                .put("devices", list)
                .put("activeDeviceCount", activeDeviceCount(account, null))
                .put("deviceLimit", DEVICE_LIMIT);
    }

    private JSONObject revokeDevice(Account account, JSONObject request) throws Exception {
        Device device = devices.get(request.optString("deviceUuid", ""));
        if (device == null || !device.accountId.equals(account.id)) {
            throw new Failure(404, "device_not_found");
        }
        device.status = "revoked";
        return new JSONObject().put("device", device.toJson());
    }

    private JSONObject registerDevice(Account account, JSONObject request) throws Exception {
        return new JSONObject().put("device", bindDevice(account, required(request, "deviceUuid"), request).toJson());
    }

    private JSONObject issueSession(Account account, JSONObject request) throws Exception {
        if (!hasAccess(account)) {
            throw new Failure(402, "subscription_required");
        }
        Device device = devices.get(request.optString("deviceUuid", ""));
        if (device == null || !device.accountId.equals(account.id) || !"active".equals(device.status)) {
            throw new Failure(409, "runtime_identity_not_ready");
        }
        Region region = request.isNull("regionCode") ? null : Region.find(request.optString("regionCode"));
        if (region == null) {
            region = Region.DE;
        }
        JSONObject config = new JSONObject()
                .put("log", new JSONObject().put("loglevel", "warning"))
                .put("inbounds", new JSONArray().put(new JSONObject()
                        .put("tag", "tun-in")
                        .put("protocol", "tun")
                        .put("settings", new JSONObject().put("name", "xray0").put("MTU", 1500))));
        if (!unusableConfigs) {
            String[] hostPort = probeHost.split(":");
            config.put("outbounds", new JSONArray().put(new JSONObject()
                    .put("tag", "proxy")
                    .put("protocol", "vless")
                    .put("settings", new JSONObject().put("vnext", new JSONArray().put(new JSONObject()
                            .put("address", hostPort[0])
                            .put("port", Integer.parseInt(hostPort[1]))
                            .put("users", new JSONArray().put(new JSONObject()
                                    .put("id", UUID.nameUUIDFromBytes((account.id + device.uuid).getBytes(StandardCharsets.UTF_8)).toString())
                                    .put("encryption", "none"))))))));
        }
        return new JSONObject()
                .put("config", config)
                .put("session", new JSONObject().put("regionCode", region.code).put("expiresAt", Instant.now().plus(Duration.ofHours(12)).toString()));
    }

    // ---- Referrals and transfer ----

    private JSONObject referral(Account account) throws Exception {
        return new JSONObject()
                .put("referralCode", account.referralCode)
                .put("deepLink", "fendeza://referral?code=" + account.referralCode)
                .put("qrPayload", new JSONObject().put("type", "fendeza_referral").put("referralCode", account.referralCode).toString());
    }

    private JSONObject claimReferral(Account account, JSONObject request) throws Exception {
        String code = request.optString("referralCode", "").trim().toUpperCase(Locale.US);
        Account owner = null;
        for (Account candidate : accounts.values()) {
            if (candidate.referralCode.equals(code)) {
                owner = candidate;
            }
        }
        // Every settled claim answers 409, which tells the app to drop the code it keeps retrying.
        if (owner == null) {
            throw new Failure(409, "referral_not_found");
        }
        if (owner == account) {
            throw new Failure(409, "referral_self_claim");
        }
        if (account.referredBy != null) {
            throw new Failure(409, "referral_already_used");
        }
        account.referredBy = owner.id;
        account.ledger.add(ledgerItem("bonus_days", 0));
        owner.ledger.add(ledgerItem("bonus_days", 0));
        return new JSONObject().put("referralCode", code).put("status", "applied");
    }

    private JSONObject createInvite(Account account) throws Exception {
        Invite invite = new Invite();
        invite.token = randomToken(32);
        invite.accountId = account.id;
        invite.expiresAt = Instant.now().plus(INVITE_LIFETIME);
        invites.put(invite.token, invite);
        return new JSONObject()
                .put("qrPayload", "fendeza://transfer?token=" + invite.token)
                .put("expiresAt", invite.expiresAt.toString())
                .put("deviceLimit", DEVICE_LIMIT)
                .put("activeDeviceCount", activeDeviceCount(account, null));
    }

    private JSONObject claimInvite(JSONObject request) throws Exception {
        Invite invite = invites.get(request.optString("transferToken", ""));
        if (invite == null) {
            throw new Failure(404, "transfer_invite_not_found");
        }
        if (invite.used) {
            throw new Failure(409, "transfer_invite_used");
        }
        if (invite.expiresAt.isBefore(Instant.now())) {
            throw new Failure(410, "transfer_invite_expired");
        }
        Account account = accounts.get(invite.accountId);
        String deviceUuid = required(request, "deviceUuid");
        bindDevice(account, deviceUuid, request);
        invite.used = true;
        return issueToken(account, deviceUuid)
                .put("activeDeviceCount", activeDeviceCount(account, null))
                .put("deviceLimit", DEVICE_LIMIT);
    }

    // ---- Helpers ----

    private Account newAccount() {
        Account account = new Account();
        account.id = UUID.randomUUID().toString();
        account.supportId = "FZ-" + randomDigits(8);
        account.billingCustomerId = "cus_" + randomDigits(10);
        account.referralCode = "SFTL-" + randomDigits(8);
        accounts.put(account.id, account);
        return account;
    }

    /**
     * Puts the device on the account, moving it from any other account and ending its old
     * sessions there; a device that is not yet active there counts against the limit.
     */
    private Device bindDevice(Account account, String deviceUuid, JSONObject request) throws Failure {
        Device device = devices.get(deviceUuid);
        boolean activeHere = device != null && device.accountId.equals(account.id) && "active".equals(device.status);
        if (!activeHere && activeDeviceCount(account, deviceUuid) >= DEVICE_LIMIT) {
            throw new Failure(409, "device_limit_reached");
        }
        if (device == null) {
            device = new Device();
            device.uuid = deviceUuid;
            devices.put(deviceUuid, device);
        }
        if (device.accountId != null && !device.accountId.equals(account.id)) {
            sessions.values().removeIf(session -> deviceUuid.equals(session.deviceUuid));
        }
        device.accountId = account.id;
        device.status = "active";
        device.platform = request.optString("platform", "android");
        device.appVersion = request.optString("appVersion", "");
        device.lastSeenAt = Instant.now();
        return device;
    }

    private JSONObject issueToken(Account account, String deviceUuid) throws Exception {
        Session session = new Session();
        session.accountId = account.id;
        session.deviceUuid = deviceUuid;
        String token = randomToken(32);
        sessions.put(token, session);
        return new JSONObject()
                .put("token", token)
                .put("tokenExpiresAt", Instant.now().plus(TOKEN_LIFETIME).toString())
                .put("user", new JSONObject().put("id", account.id));
    }

    private List<Device> devicesOf(Account account) {
        List<Device> list = new ArrayList<>();
        for (Device device : devices.values()) {
            if (account.id.equals(device.accountId)) {
                list.add(device);
            }
        }
        return list;
    }

    private int activeDeviceCount(Account account, String exceptDeviceUuid) {
        int count = 0;
        for (Device device : devicesOf(account)) {
            if ("active".equals(device.status) && !device.uuid.equals(exceptDeviceUuid)) {
                count += 1;
            }
        }
        return count;
    }

    private static boolean hasAccess(Account account) {
        return account.subscriptionUntil != null && account.subscriptionUntil.isAfter(Instant.now());
    }

    private static void extendSubscription(Account account, int days, String planName) {
        Instant from = hasAccess(account) ? account.subscriptionUntil : Instant.now();
        account.subscriptionUntil = from.plus(Duration.ofDays(days));
        account.planName = planName;
    }

    private static JSONObject ledgerItem(String type, long amountMinor) throws JSONException {
        return new JSONObject()
                .put("createdAt", Instant.now().toString())
                .put("amountMinor", amountMinor)
                .put("currency", "RUB")
                .put("type", type);
    }

    private static String required(JSONObject request, String key) throws Failure, JSONException {
        String value = request.optString(key, "").trim();
        if (value.isEmpty()) {
            throw new Failure(400, new JSONObject().put("error", "validation_failed")
                    .put("message", new JSONArray().put(new JSONObject().put("path", new JSONArray().put(key))).toString()));
        }
        return value;
    }

    private String randomToken(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    private String randomDigits(int length) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < length; i += 1) {
            builder.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32)));
        }
        return builder.toString();
    }

    private static String hash(String password) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(digest);
    }

    private static JSONObject readBody(HttpExchange exchange) throws IOException {
        try (InputStream input = exchange.getRequestBody()) {
            String text = new String(input.readAllBytes(), StandardCharsets.UTF_8).trim();
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } catch (JSONException exception) {
            throw new IOException(exception);
        }
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> values = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                values.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
            }
        }
        return values;
    }

    private static final class Failure extends Exception {
        final int status;
        final String body;

        Failure(int status, String code) {
            this("{\"error\":\"" + code + "\"}", status);
        }

        Failure(int status, JSONObject body) {
            this(body.toString(), status);
        }

        private Failure(String body, int status) {
            super(body);
            this.status = status;
            this.body = body;
        }
    }

    private static final class Account {
        String id;
        String supportId;
        String billingCustomerId;
        String referralCode;
        String referredBy;
        String preferredRegionCode;
        long balanceMinor;
        Instant subscriptionUntil;
        String planName;
        boolean trialUsed;
        String email;
        String passwordHash;
        final List<JSONObject> ledger = new ArrayList<>();
    }

    private static final class Session {
        String accountId;
        String deviceUuid;
    }

    private static final class Device {
        String uuid;
        String accountId;
        String status;
        String platform;
        String appVersion;
        Instant lastSeenAt;

        JSONObject toJson() throws JSONException {
            return new JSONObject()
                    .put("deviceUuid", uuid)
                    .put("platform", platform)
                    .put("appVersion", appVersion)
                    .put("status", status)
                    .put("lastSeenAt", lastSeenAt.toString());
        }
    }

    private static final class Order {
        String id;
        String accountId;
        String skuCode;
        long amountMinor;
        String status = "pending";
        Instant expiresAt;

        JSONObject toJson(String baseUrl) throws JSONException {
            return new JSONObject()
                    .put("orderId", id)
                    .put("status", status)
                    .put("skuCode", skuCode)
                    .put("amountMinor", amountMinor)
                    .put("currency", "RUB")
                    .put("checkoutUrl", baseUrl + "/checkout/" + id)
                    .put("expiresAt", expiresAt.toString());
        }
    }

    private static final class Invite {
        String token;
        String accountId;
        Instant expiresAt;
        boolean used;
    }

    private enum Plan {
        MONTH("vpn_30", "Standard", 30, 0, 199),
        QUARTER("vpn_90", "Standard 90", 90, 3, 549);

        final String skuCode;
        final String name;
        final int days;
        final int periodMonths;
        final int costRub;

        Plan(String skuCode, String name, int days, int periodMonths, int costRub) {
            this.skuCode = skuCode;
            this.name = name;
            this.days = days;
            this.periodMonths = periodMonths;
            this.costRub = costRub;
        }

        static Plan find(String skuCode) {
            for (Plan plan : values()) {
                if (plan.skuCode.equals(skuCode)) {
                    return plan;
                }
            }
            return null;
        }

        /** Trial and subscriptions given by a test are priced as the monthly plan. */
        static Plan byName(String name) {
            for (Plan plan : values()) {
                if (plan.name.equals(name)) {
                    return plan;
                }
            }
            return MONTH;
        }

        /** The monthly plan gives its period in days, the longer one in months. */
        JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject().put("skuCode", skuCode).put("costRub", costRub);
            return periodMonths > 0 ? json.put("periodValue", periodMonths) : json.put("periodDays", days);
        }
    }

    private enum Region {
        DE("Germany", "healthy", 2),
        NL("Netherlands", "degraded", 1),
        FI("Finland", "unavailable", 0);

        final String code = name();
        final String displayName;
        final String status;
        final int nodesAvailable;

        Region(String displayName, String status, int nodesAvailable) {
            this.displayName = displayName;
            this.status = status;
            this.nodesAvailable = nodesAvailable;
        }

        static Region find(String code) {
            for (Region region : values()) {
                if (region.code.equalsIgnoreCase(code)) {
                    return region;
                }
            }
            return null;
        }

        JSONObject toJson(String probeHost) throws JSONException {
            return new JSONObject()
                    .put("regionCode", code)
                    .put("displayName", displayName)
                    .put("status", status)
                    .put("nodesAvailable", nodesAvailable)
                    .put("probeHost", probeHost == null ? JSONObject.NULL : probeHost);
        }
    }
}
