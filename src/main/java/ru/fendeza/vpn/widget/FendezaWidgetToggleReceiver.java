/*
 * Handles the widget's toggle broadcast: a tap while connected or connecting stops the VPN, and
 * any other tap tries to start one without opening the app. Starting runs on a background thread
 * kept alive by goAsync, in a fixed order: get or bootstrap an API token, fetch the profile, check
 * the subscription, register the device, issue a session, and hand its config to
 * FendezaVpnService. Outcomes are written to VpnConnectionStateStore and redrawn through
 * FendezaWidgetRenderer. When the user must act, the app opens on the VPN or payment screen.
 */
package ru.fendeza.vpn.widget;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import org.json.JSONObject;

import ru.fendeza.vpn.AppSettings;
import ru.fendeza.vpn.MainActivity;
import ru.fendeza.vpn.R;
import ru.fendeza.vpn.api.ApiClient;
import ru.fendeza.vpn.api.ApiException;
import ru.fendeza.vpn.api.JsonText;
import ru.fendeza.vpn.security.DeviceIdentity;
import ru.fendeza.vpn.security.DeviceInfo;
import ru.fendeza.vpn.security.SecureSessionStore;
import ru.fendeza.vpn.vpn.FendezaVpnService;
import ru.fendeza.vpn.vpn.VpnConnectionStateStore;
import ru.fendeza.vpn.vpn.VpnEvents;

public final class FendezaWidgetToggleReceiver extends BroadcastReceiver {
    public static final String ACTION_TOGGLE = "ru.fendeza.vpn.widget.TOGGLE";
    private static final int OPEN_APP_REQUEST_CODE = 7_202;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION_TOGGLE.equals(intent.getAction())) {
            return;
        }

        Context appContext = context.getApplicationContext();
        if (VpnConnectionStateStore.isConnected(appContext) || VpnConnectionStateStore.isConnecting(appContext)) {
            stopProtection(appContext);
            return;
        }

        // A non-null intent means VPN consent has not been granted; a receiver cannot show that
        // dialog, so the app is opened with the connect flag set to ask for it.
        Intent permissionIntent = VpnService.prepare(appContext);
        if (permissionIntent != null) {
            AppSettings.setProtectionDesired(appContext, true);
            VpnConnectionStateStore.saveState(
                    appContext,
                    VpnEvents.STATE_ERROR,
                    appContext.getString(R.string.widget_status_permission_required)
            );
            FendezaWidgetRenderer.updateAll(appContext);
            openApp(appContext, MainActivity.SCREEN_VPN, true);
            return;
        }

        // goAsync keeps the broadcast open past onReceive so the network calls can finish on the
        // thread; the finally calls finish in every path.
        PendingResult pendingResult = goAsync();
        // Saved before the thread starts so the widget shows connecting at once.
        VpnConnectionStateStore.saveState(
                appContext,
                VpnEvents.STATE_CONNECTING,
                appContext.getString(R.string.widget_status_connecting)
        );
        FendezaWidgetRenderer.updateAll(appContext);

        new Thread(() -> {
            try {
                startProtection(appContext);
            } catch (ApiException exception) {
                handleApiException(appContext, exception);
            } catch (Exception exception) {
                // Any other failure, such as a missing config or token field, clears the wish to
                // be protected and opens the VPN screen.
                AppSettings.setProtectionDesired(appContext, false);
                VpnConnectionStateStore.saveState(
                        appContext,
                        VpnEvents.STATE_ERROR,
                        appContext.getString(R.string.widget_status_open_app)
                );
                FendezaWidgetRenderer.updateAll(appContext);
                openApp(appContext, MainActivity.SCREEN_VPN, false);
            } finally {
                pendingResult.finish();
            }
        }, "fendeza-widget-toggle").start();
    }

    private void startProtection(Context context) throws Exception {
        // Set first so the wish persists while the steps run; the failure paths clear it again.
        AppSettings.setProtectionDesired(context, true);

        SecureSessionStore sessionStore = new SecureSessionStore(context);
        ApiClient apiClient = new ApiClient(AppSettings.loadBaseUrl(context));
        String deviceUuid = DeviceIdentity.getOrCreateDeviceUuid(context);
        String deviceStableHash = DeviceIdentity.getDeviceStableHash(context);
        JSONObject deviceInfo = DeviceInfo.buildJson();
        String token = ensureToken(context, sessionStore, apiClient, deviceUuid, deviceStableHash);
        JSONObject profile = apiClient.me(token, deviceStableHash);
        // Without an active subscription the flow stops before registering the device and opens
        // the payment screen.
        if (!hasActiveSubscription(profile)) {
            AppSettings.setProtectionDesired(context, false);
            VpnConnectionStateStore.saveState(
                    context,
                    VpnEvents.STATE_ERROR,
                    context.getString(R.string.widget_status_payment_required)
            );
            FendezaWidgetRenderer.updateAll(context);
            openApp(context, MainActivity.SCREEN_PAYMENT, false);
            return;
        }

        String regionCode = JsonText.string(JsonText.object(profile, "user"), "preferredRegionCode", "GLOBAL");
        apiClient.registerDevice(token, deviceUuid, deviceStableHash, "0.3.5", deviceInfo);
        JSONObject sessionResponse = apiClient.issueSession(
                token,
                deviceUuid,
                deviceStableHash,
                regionCode,
                "0.3.5",
                deviceInfo
        );
        JSONObject runtimeConfig = JsonText.object(sessionResponse, "config");
        // A response without a config object ends in the generic error branch of onReceive.
        if (runtimeConfig == null) {
            throw new IllegalStateException(context.getString(R.string.error_runtime_config_missing));
        }

        Intent serviceIntent = new Intent(context, FendezaVpnService.class)
                .setAction(FendezaVpnService.ACTION_CONNECT)
                .putExtra(FendezaVpnService.EXTRA_RUNTIME_CONFIG, runtimeConfig.toString());
        // The config travels as a JSON string extra; startForegroundService permits a start from
        // the background as long as the service promptly enters the foreground.
        context.startForegroundService(serviceIntent);
    }

    private void stopProtection(Context context) {
        AppSettings.setProtectionDesired(context, false);
        // Fire-and-forget: the disconnected state is saved right away, without waiting for the
        // service to confirm.
        Intent serviceIntent = new Intent(context, FendezaVpnService.class)
                .setAction(FendezaVpnService.ACTION_DISCONNECT);
        context.startService(serviceIntent);
        VpnConnectionStateStore.saveState(
                context,
                VpnEvents.STATE_DISCONNECTED,
                context.getString(R.string.widget_status_off)
        );
        FendezaWidgetRenderer.updateAll(context);
    }

    private String ensureToken(
            Context context,
            SecureSessionStore sessionStore,
            ApiClient apiClient,
            String deviceUuid,
            String deviceStableHash
    ) throws Exception {
        String token = sessionStore.getToken();
        // A stored non-blank token is reused; only when none exists is the device bootstrapped for
        // a new one.
        if (token != null && !token.trim().isEmpty()) {
            return token;
        }
        JSONObject bootstrapResponse = apiClient.bootstrapDevice(
                deviceUuid,
                deviceStableHash,
                "0.3.5",
                DeviceInfo.buildJson()
        );
        // getString throws if the response has no token, which onReceive handles as a generic
        // failure; a missing expiry is stored as empty.
        token = bootstrapResponse.getString("token");
        sessionStore.save(token, bootstrapResponse.optString("tokenExpiresAt", ""));
        return token;
    }

    private boolean hasActiveSubscription(JSONObject response) {
        JSONObject subscription = JsonText.object(response, "activeSubscription");
        if (subscription == null) {
            return false;
        }
        String status = subscription.optString("status", "");
        String expiresAt = subscription.optString("expiresAt", "");
        // True only when status is active in any letter case and the trimmed expiresAt is not a
        // lone dash; an empty expiresAt passes, while status Active with expiresAt - gives false.
        return ("ACTIVE".equalsIgnoreCase(status) || "active".equalsIgnoreCase(status))
                && (expiresAt.trim().isEmpty() || !"-".equals(expiresAt.trim()));
    }

    private void handleApiException(Context context, ApiException exception) {
        AppSettings.setProtectionDesired(context, false);
        // Dropping the stored token makes the next tap bootstrap a fresh one through ensureToken.
        if (exception.getStatusCode() == 401) {
            new SecureSessionStore(context).clear();
        }
        VpnConnectionStateStore.saveState(
                context,
                VpnEvents.STATE_ERROR,
                context.getString(R.string.widget_status_open_app)
        );
        FendezaWidgetRenderer.updateAll(context);
        String initialScreen = MainActivity.SCREEN_VPN;
        String body = exception.getResponseBody() == null ? "" : exception.getResponseBody();
        // A 402, a 403 or a body naming subscription_required opens the payment screen; a 500 with
        // any other body opens the VPN screen.
        if (exception.getStatusCode() == 402
                || exception.getStatusCode() == 403
                || body.contains("subscription_required")) {
            initialScreen = MainActivity.SCREEN_PAYMENT;
        }
        openApp(context, initialScreen, false);
    }

    private void openApp(Context context, String initialScreen, boolean requestPermissionOnLaunch) {
        // NEW_TASK is required to start an activity from a receiver's context; CLEAR_TOP brings an
        // existing MainActivity forward and clears activities above it.
        Intent intent = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra(MainActivity.EXTRA_INITIAL_SCREEN, initialScreen)
                .putExtra(MainActivity.EXTRA_WIDGET_CONNECT, requestPermissionOnLaunch);
        try {
            context.startActivity(intent);
        } catch (Exception exception) {
            // If the direct start throws, the same intent is sent through a PendingIntent; a
            // failure there is ignored and the app stays closed.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    context,
                    OPEN_APP_REQUEST_CODE,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            try {
                pendingIntent.send();
            } catch (Exception ignored) {
            }
        }
    }
}
