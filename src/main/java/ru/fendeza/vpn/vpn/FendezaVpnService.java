/*
 * Runs the VPN as a foreground service. A CONNECT intent builds an IPv4 tun interface that routes
 * all traffic, hands a duplicate of its descriptor to the Xray engine process run by
 * XrayProcessRuntime, and then reports byte counts once a second. Every state change goes through
 * sendState, which saves it in VpnConnectionStateStore, refreshes widgets when the state name
 * changes and broadcasts it within this package under an internal permission. Disconnect requests,
 * permission revocation, engine exit, connect failures and destruction all release resources
 * through closeConnectionResources, and the fields are touched only on the main thread.
 */
package ru.fendeza.vpn.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.TrafficStats;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.system.Os;
import android.system.OsConstants;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

import ru.fendeza.vpn.MainActivity;
import ru.fendeza.vpn.R;
import ru.fendeza.vpn.widget.FendezaWidgetRenderer;

public final class FendezaVpnService extends VpnService {
    public static final String ACTION_CONNECT = "ru.fendeza.vpn.CONNECT";
    public static final String ACTION_DISCONNECT = "ru.fendeza.vpn.DISCONNECT";
    public static final String EXTRA_RUNTIME_CONFIG = "runtime_config";

    private static final String CHANNEL_ID = "fendeza_vpn";
    private static final int NOTIFICATION_ID = 7001;
    /**
     * Interval between traffic broadcasts while connected.
     */
    private static final long TRAFFIC_UPDATE_INTERVAL_MS = 1000L;

    private final XrayProcessRuntime xrayRuntime = new XrayProcessRuntime();
    /**
     * Bound to the main looper, so traffic ticks and engine-exit handling run on the same thread
     * as the service callbacks.
     */
    private final Handler trafficHandler = new Handler(Looper.getMainLooper());
    @Nullable
    private ParcelFileDescriptor tunInterface;
    @Nullable
    private ParcelFileDescriptor xrayTunInterface;
    /**
     * Counter values taken when updates start, so reports count bytes from this connection only.
     */
    private long rxBytesBaseline;
    private long txBytesBaseline;
    private boolean trafficUpdatesRunning;

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        // The system re-creates a sticky service with a null intent, and nothing is started in
        // that case.
        if (intent == null) return START_NOT_STICKY;

        String action = intent.getAction();
        if (ACTION_DISCONNECT.equals(action)) {
            disconnect(getString(R.string.vpn_service_disconnect_requested));
            return START_NOT_STICKY;
        }
        if (ACTION_CONNECT.equals(action)) {
            connect(intent.getStringExtra(EXTRA_RUNTIME_CONFIG));
            // START_STICKY asks the system to re-create the service if it is killed during a
            // session.
            return START_STICKY;
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onRevoke() {
        disconnect(getString(R.string.vpn_service_permission_revoked));
        super.onRevoke();
    }

    @Override
    public void onDestroy() {
        // After an error the service has already released everything and stopped itself, and the
        // error stays the stored state.
        if (!VpnEvents.STATE_ERROR.equals(VpnConnectionStateStore.getState(this))) {
            disconnect(getString(R.string.vpn_service_stopped));
        }
        super.onDestroy();
    }

    private void connect(@Nullable String runtimeConfigJson) {
        // Any earlier session's engine and descriptors are released first, so a second CONNECT
        // replaces the running one.
        sendState(VpnEvents.STATE_CONNECTING, getString(R.string.vpn_service_connecting));
        closeConnectionResources();

        try {
            if (!xrayRuntime.hasBundledXray(this)) {
                throw new IllegalStateException(getString(R.string.vpn_error_xray_missing));
            }

            // A null config becomes an empty JSON object, while malformed JSON throws and goes to
            // the error path.
            JSONObject runtimeConfig = new JSONObject(runtimeConfigJson == null ? "{}" : runtimeConfigJson);
            Builder builder = new Builder()
                    .setSession("Fendeza")
                    .setMtu(1500)
                    .addAddress("10.255.0.2", 32)
                    .addRoute("0.0.0.0", 0)
                    .addDnsServer("1.1.1.1")
                    .addDnsServer("8.8.8.8");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                builder.setMetered(false);
            }
            try {
                // Keeps this app's own UID out of the tunnel; if that exclusion fails, the
                // connection goes ahead without it.
                builder.addDisallowedApplication(getPackageName());
            } catch (Exception ignored) {
            }

            tunInterface = builder.establish();
            // establish() returns null when the user has not granted VPN permission to the app.
            if (tunInterface == null) {
                throw new IllegalStateException(getString(R.string.vpn_error_permission_not_granted));
            }

            xrayTunInterface = prepareTunFdForXray(tunInterface);

            // Foreground status is taken before the engine starts and is held until disconnect or
            // failure.
            startForeground(NOTIFICATION_ID, buildNotification());
            xrayRuntime.start(this, xrayTunInterface, runtimeConfig, xrayListener);
            startTrafficUpdates();
            sendState(VpnEvents.STATE_CONNECTED, getString(R.string.vpn_service_connected));
        } catch (Exception exception) {
            closeConnectionResources();
            // Failure cleanup mirrors disconnect but leaves ERROR as the last state, which
            // onDestroy then keeps.
            stopForeground(true);
            sendState(VpnEvents.STATE_ERROR, exception.getMessage());
            stopSelf();
        }
    }

    // Duplicates the tun descriptor and clears its close-on-exec flag so the engine process can inherit it.
    @NonNull
    private ParcelFileDescriptor prepareTunFdForXray(@NonNull ParcelFileDescriptor source) throws Exception {
        // The original descriptor stays with the service; each copy is closed on its own in
        // closeConnectionResources.
        ParcelFileDescriptor duplicate = ParcelFileDescriptor.dup(source.getFileDescriptor());
        Os.fcntlInt(duplicate.getFileDescriptor(), OsConstants.F_SETFD, 0);
        return duplicate;
    }

    private void disconnect(@NonNull String message) {
        closeConnectionResources();
        stopForeground(true);
        sendState(VpnEvents.STATE_DISCONNECTED, message);
        stopSelf();
    }

    private void closeConnectionResources() {
        stopTrafficUpdates();
        // The engine is stopped before its descriptor is closed. If this stop fires
        // onRuntimeExited, that posted handler runs afterwards and finds tunInterface already
        // null.
        xrayRuntime.stop();
        if (xrayTunInterface != null) {
            try {
                xrayTunInterface.close();
            } catch (Exception ignored) {
            }
            xrayTunInterface = null;
        }
        if (tunInterface != null) {
            try {
                tunInterface.close();
            } catch (Exception ignored) {
            }
            tunInterface = null;
        }
    }

    private final XrayProcessRuntime.Listener xrayListener = new XrayProcessRuntime.Listener() {
        @Override
        public void onRuntimeExited(int code, @Nullable String message) {
            trafficHandler.post(() -> {
                // A null tunInterface means the session was already closed on purpose, so the exit
                // is not reported as an error.
                if (tunInterface == null) return;
                String text = message == null || message.trim().isEmpty()
                        ? getString(R.string.vpn_service_engine_stopped_short, code)
                        : getString(R.string.vpn_service_engine_stopped, code, message.trim());
                // disconnect records DISCONNECTED and calls stopSelf. ERROR is sent after it, so
                // ERROR is the final stored state and onDestroy does not overwrite it.
                disconnect(text);
                sendState(VpnEvents.STATE_ERROR, text);
            });
        }
    };

    private final Runnable trafficUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            // Ends the loop once stopTrafficUpdates has cleared the flag.
            if (!trafficUpdatesRunning) return;
            sendTrafficState();
            trafficHandler.postDelayed(this, TRAFFIC_UPDATE_INTERVAL_MS);
        }
    };

    private void startTrafficUpdates() {
        rxBytesBaseline = readUidRxBytes();
        txBytesBaseline = readUidTxBytes();
        trafficUpdatesRunning = true;
        // Removes any pending tick so that a reconnect never leaves two loops running.
        trafficHandler.removeCallbacks(trafficUpdateRunnable);
        // The first report goes out at once with a count near zero, and later ones follow each
        // interval.
        sendTrafficState();
        trafficHandler.postDelayed(trafficUpdateRunnable, TRAFFIC_UPDATE_INTERVAL_MS);
    }

    private void stopTrafficUpdates() {
        trafficUpdatesRunning = false;
        trafficHandler.removeCallbacks(trafficUpdateRunnable);
    }

    private void sendTrafficState() {
        // Example: baseline 5,000 and current 7,500 report 2,500 bytes received; a counter that
        // falls below its baseline reports 0.
        long rxBytes = Math.max(0L, readUidRxBytes() - rxBytesBaseline);
        long txBytes = Math.max(0L, readUidTxBytes() - txBytesBaseline);
        sendState(
                VpnEvents.STATE_CONNECTED,
                getString(R.string.vpn_service_connected),
                rxBytes,
                txBytes
        );
    }

    private long readUidRxBytes() {
        long value = TrafficStats.getUidRxBytes(getApplicationInfo().uid);
        // UNSUPPORTED becomes 0, so on such devices the baseline and every report stay 0.
        return value == TrafficStats.UNSUPPORTED ? 0L : value;
    }

    private long readUidTxBytes() {
        long value = TrafficStats.getUidTxBytes(getApplicationInfo().uid);
        return value == TrafficStats.UNSUPPORTED ? 0L : value;
    }

    @NonNull
    private Notification buildNotification() {
        // Creating a channel with an ID that already exists does not add a second one, so calling
        // this on every connect is fine.
        createNotificationChannel();
        Intent openMain = new Intent(this, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(
                this,
                0,
                openMain,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        return new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.vpn_notification_title))
                .setContentText(getString(R.string.vpn_notification_text))
                .setSmallIcon(android.R.drawable.stat_sys_upload_done)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
    }

    private void createNotificationChannel() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(
                CHANNEL_ID,
                getString(R.string.vpn_notification_channel),
                NotificationManager.IMPORTANCE_LOW
        ));
    }

    private void sendState(@NonNull String state, @Nullable String message) {
        // -1 marks the byte counts as absent, so these broadcasts carry no traffic extras.
        sendState(state, message, -1L, -1L);
    }

    private void sendState(@NonNull String state, @Nullable String message, long rxBytes, long txBytes) {
        String previousState = VpnConnectionStateStore.getState(this);
        VpnConnectionStateStore.saveState(this, state, message);
        // Widgets redraw only when the state name changes, not on each per-second CONNECTED
        // report.
        if (!state.equals(previousState)) FendezaWidgetRenderer.updateAll(this);

        Intent intent = new Intent(VpnEvents.ACTION_STATE)
                .setPackage(getPackageName())
                .putExtra(VpnEvents.EXTRA_STATE, state)
                .putExtra(VpnEvents.EXTRA_MESSAGE, message == null ? "" : message);
        if (rxBytes >= 0) intent.putExtra(VpnEvents.EXTRA_RX_BYTES, rxBytes);
        if (txBytes >= 0) intent.putExtra(VpnEvents.EXTRA_TX_BYTES, txBytes);
        // The broadcast reaches only receivers in this package that hold the internal-state
        // permission.
        sendBroadcast(intent, VpnEvents.PERMISSION_INTERNAL_STATE);
    }
}
