/*
 * Single Android activity that drives the whole VPN client UI: it builds its views in code, calls
 * the backend through ApiClient on one background thread, and starts or stops FendezaVpnService.
 * Startup bootstraps a device session if none is stored. loadMobileState then fetches account,
 * billing, region and release data into cached fields, and each render method reads those fields
 * to rebuild the content area below the tab row. VPN state arrives as broadcasts from the service;
 * the receiver updates the indicator dot and status banner and feeds a supervisor that schedules
 * up to three delayed reconnects when the tunnel reports an error or its traffic stops growing.
 * Tasks started with runAsync show a busy status and post their results back through runOnMain,
 * while sticky statuses stay until another status replaces them. Deep links, widget extras and QR
 * scans leave pending referral codes, transfer tokens and a start screen, each consumed once after
 * the next state load.
 */
package ru.fendeza.vpn;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.fendeza.vpn.api.ApiClient;
import ru.fendeza.vpn.api.ApiException;
import ru.fendeza.vpn.api.JsonText;
import ru.fendeza.vpn.security.DeviceIdentity;
import ru.fendeza.vpn.security.DeviceInfo;
import ru.fendeza.vpn.security.SecureSessionStore;
import ru.fendeza.vpn.vpn.FendezaVpnService;
import ru.fendeza.vpn.vpn.VpnEvents;

public final class MainActivity extends Activity {
  /**
   * Request codes tell apart the flows that return through onActivityResult and
   * onRequestPermissionsResult; each value must stay unique among them.
   */
  private static final int VPN_PERMISSION_REQUEST = 2101;
  private static final int PAYMENT_REQUEST = 2102;
  private static final int NOTIFICATION_PERMISSION_REQUEST = 3101;
  private static final int CAMERA_PERMISSION_REQUEST = 3102;
  private static final int QR_SCAN_REQUEST = 3103;
  /**
   * formatLifecycleDate converts every date it shows to this zone and adds an MSK suffix, whatever
   * zone the device uses.
   */
  private static final ZoneId DISPLAY_TIME_ZONE = ZoneId.of("Europe/Moscow");
  /**
   * 57 characters, with I, O, l, 0 and 1 left out; generateTransferPassword draws 12 of them.
   */
  private static final String TRANSFER_PASSWORD_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
  /**
   * Connect timeout for each TCP probe in measureTcpLatency; a probe that does not connect in time
   * counts as no measurement.
   */
  private static final int NETWORK_LATENCY_TIMEOUT_MS = 1200;
  /**
   * Delay between background network snapshot refreshes while the activity is in front; the first
   * refresh also waits this long.
   */
  private static final long NETWORK_SNAPSHOT_REFRESH_MS = 60_000;
  /**
   * A connected tunnel counts as stalled when no byte counter has grown for the threshold, and
   * only once the grace period has passed since it connected.
   */
  private static final long TRAFFIC_STALL_THRESHOLD_MS = 90_000;
  private static final long TRAFFIC_STALL_GRACE_MS = 45_000;
  /**
   * The reconnect delay is the base times the attempt number, capped at the max: 3 s, 6 s and 9 s
   * for the three allowed attempts, so with these values the cap is never reached.
   */
  private static final int AUTO_RECONNECT_MAX_ATTEMPTS = 3;
  private static final long AUTO_RECONNECT_BASE_DELAY_MS = 3_000;
  private static final long AUTO_RECONNECT_MAX_DELAY_MS = 30_000;
  /**
   * Intent extras read by captureLaunchIntent; only SCREEN_VPN and SCREEN_PAYMENT are accepted as
   * the initial screen.
   */
  public static final String EXTRA_INITIAL_SCREEN = "ru.fendeza.vpn.INITIAL_SCREEN";
  public static final String EXTRA_WIDGET_CONNECT = "ru.fendeza.vpn.WIDGET_CONNECT";
  public static final String SCREEN_VPN = "vpn";
  public static final String SCREEN_PAYMENT = "payment";
  /**
   * One worker thread runs every network task in submission order, so a slow call or a latency
   * probe delays the tasks queued behind it.
   */
  private final ExecutorService executorService = Executors.newSingleThreadExecutor();
  /**
   * Runs UI work posted from the worker as well as the delayed reconnect and snapshot runnables on
   * the main thread.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private final SecureRandom secureRandom = new SecureRandom();
  /**
   * Filled in onCreate before any network call; deviceUuid and deviceStableHash are sent to the
   * backend with most requests that identify this install.
   */
  private SecureSessionStore sessionStore;
  private String deviceUuid;
  private String deviceStableHash;
  private JSONObject deviceInfo;
  private LinearLayout rootLayout;
  private LinearLayout contentLayout;
  private TextView statusView;
  private View protectionIndicatorView;
  private LinearLayout tabsLayout;
  private TextView trafficLineView;
  private EditText transferEmailInput;
  private EditText loginEmailInput;
  private EditText loginPasswordInput;
  /**
   * Cached payloads from the last successful loadMobileState; render methods read them and treat
   * null as an empty object.
   */
  private JSONObject lastMobileState;
  private JSONObject lastBillingSummary;
  private JSONObject lastAppRelease;
  /**
   * Region list for the servers screen, taken from the mobile state and replaced by snapshot
   * regions whenever a snapshot has any.
   */
  private JSONArray lastLocations = new JSONArray();
  /**
   * Region code sent with issueSession; it is reloaded from the user's preferred region on each
   * state load.
   */
  private String selectedRegionCode = "GLOBAL";
  /**
   * Mirrors the last broadcast state: only a connected event sets it to true, and disconnectVpn
   * clears it at once.
   */
  private boolean vpnConnected = false;
  private String lastVpnState = VpnEvents.STATE_DISCONNECTED;
  private String currentScreen = SCREEN_VPN;
  /**
   * Number of content children that make up the tab row; replaceContentAfterToolbar removes
   * everything after this index.
   */
  private int toolbarChildCount = 0;
  /**
   * Transfer credentials shown on the help screen; they exist only in memory for this activity
   * instance.
   */
  private String lastTransferEmail;
  private String lastTransferPassword;
  private String lastTransferQrPayload;
  private String lastTransferQrExpiresAt;
  /**
   * Device counters shown on the help and VPN screens until fresher server values arrive.
   */
  private int lastTransferDeviceLimit = 3;
  private int lastTransferActiveDeviceCount = 0;
  /**
   * Latest cumulative byte counters taken from the service broadcasts.
   */
  private long trafficRxBytes = 0;
  private long trafficTxBytes = 0;
  /**
   * True while a sticky status is shown; clearStatus and clearStatusIfMatches leave the banner
   * alone until a later setStatus call resets the flag.
   */
  private boolean statusLocked = false;
  /**
   * Whether the user wants the tunnel on; persisted through AppSettings and required before any
   * automatic reconnect is scheduled.
   */
  private boolean protectionDesired = false;
  private boolean autoReconnectScheduled = false;
  private int autoReconnectAttempts = 0;
  /**
   * Launch requests captured from the intent and consumed by renderScreenAfterMobileState after
   * the next state load.
   */
  private String requestedInitialScreen = SCREEN_VPN;
  private boolean requestedWidgetConnect = false;
  /**
   * Runtime config waiting for the result of the VPN consent dialog; it is cleared on either
   * outcome.
   */
  private String pendingRuntimeConfig;
  /**
   * Order to re-check when the payment activity returns; when it is null, the result code alone
   * decides the message.
   */
  private String pendingPaymentOrderId;
  /**
   * One-shot values from deep links or scans, consumed on the next state load.
   */
  private String pendingReferralCode;
  private String pendingTransferToken;
  private String pendingAppUpdateNoticeVersion;
  private JSONObject lastNetworkSnapshot;
  /**
   * Traffic supervisor state: when the current connection started, when the counters last grew,
   * the counters seen at that moment, and whether growth was ever seen.
   */
  private long connectedSinceAtMs = 0;
  private long lastTrafficProgressAtMs = 0;
  private long lastTrafficRxSnapshot = 0;
  private long lastTrafficTxSnapshot = 0;
  private boolean trafficProgressObserved = false;
  /**
   * Guards against double scheduling; scheduleNextNetworkSnapshot stops re-posting once this is
   * false.
   */
  private boolean networkSnapshotPollingEnabled = false;
  /**
   * True between onResume and onPause; it lets renderInitialState start the polling that onResume
   * could not start without a token.
   */
  private boolean inFront = false;
  private final Runnable networkSnapshotRunnable = new Runnable() {
    @Override
    public void run() {
      // A timer-driven refresh always asks for the next refresh to be scheduled.
      refreshNetworkSnapshot(true);
    }
  };
  private final Runnable autoReconnectRunnable = new Runnable() {
    @Override
    public void run() {
      executeAutoReconnect();
    }
  };
  /**
   * Runs on the main thread because registerReceiver is given no handler, so it may touch views
   * and fields directly.
   */
  private final BroadcastReceiver vpnStateReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String state = intent.getStringExtra(VpnEvents.EXTRA_STATE);
      String message = intent.getStringExtra(VpnEvents.EXTRA_MESSAGE);
      // Counters are overwritten only when their extra is present, so state-only events keep the
      // last known totals.
      if (intent.hasExtra(VpnEvents.EXTRA_RX_BYTES)) {
        trafficRxBytes = intent.getLongExtra(VpnEvents.EXTRA_RX_BYTES, 0);
      }
      if (intent.hasExtra(VpnEvents.EXTRA_TX_BYTES)) {
        trafficTxBytes = intent.getLongExtra(VpnEvents.EXTRA_TX_BYTES, 0);
      }
      boolean trafficChanged = intent.hasExtra(VpnEvents.EXTRA_RX_BYTES) || intent.hasExtra(VpnEvents.EXTRA_TX_BYTES);
      String previousState = lastVpnState;
      // A blank state keeps lastVpnState, but vpnConnected below is recomputed from the raw value,
      // so such an event reads as not connected.
      if (state != null && !state.trim().isEmpty()) {
        lastVpnState = state;
      }
      vpnConnected = VpnEvents.STATE_CONNECTED.equals(state);
      updateProtectionIndicator();
      // When scheduleAutoReconnect posts a retry, it shows its own sticky status; when it returns
      // false, the service message becomes the sticky error instead.
      if (VpnEvents.STATE_ERROR.equals(state)) {
        if (!scheduleAutoReconnect("runtime_error")) {
          setStickyStatus(R.string.error_vpn_enable_failed, message == null ? "" : message);
        }
      } else if (VpnEvents.STATE_CONNECTING.equals(state)) {
        setStatus(R.string.status_vpn_connecting);
      } else if (VpnEvents.STATE_CONNECTED.equals(state) || VpnEvents.STATE_DISCONNECTED.equals(state)) {
        clearStatus();
      }
      // The supervisor runs for every event and before rendering, so its stall check sees the
      // counters just stored.
      updateConnectionSupervisor(state, trafficChanged);
      if (SCREEN_VPN.equals(currentScreen)) {
        // Repeated connected events that only carry traffic update the single traffic line in
        // place; any other event rebuilds the whole VPN screen so the button and labels match the
        // new state.
        if (trafficChanged && VpnEvents.STATE_CONNECTED.equals(state) && VpnEvents.STATE_CONNECTED.equals(previousState) && trafficLineView != null) {
          updateTrafficLine();
        } else {
          renderVpn();
        }
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The session store and device identity must exist before the later steps use them, and the
    // launch intent is captured before the first render so pending referral and transfer values
    // are ready for the first state load.
    sessionStore = new SecureSessionStore(this);
    deviceUuid = DeviceIdentity.getOrCreateDeviceUuid(this);
    deviceStableHash = DeviceIdentity.getDeviceStableHash(this);
    deviceInfo = DeviceInfo.buildJson();
    // Read and consumed here; showPendingAppUpdateNotice shows it after the first completed state
    // load.
    pendingAppUpdateNoticeVersion = AppSettings.consumeUpdatedAppVersion(this);
    captureLaunchIntent(getIntent());
    protectionDesired = AppSettings.isProtectionDesired(this);
    requestNotificationPermissionIfNeeded();
    // The receiver is registered before the shell exists; updateProtectionIndicator returns early
    // while the indicator view is still null.
    registerVpnReceiver();
    buildShell();
    renderInitialState();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent keeps getIntent in step with the newest launch, and then the session check and
    // first render run again for it.
    setIntent(intent);
    captureLaunchIntent(intent);
    renderInitialState();
  }

  @Override
  protected void onResume() {
    super.onResume();
    inFront = true;
    // Polling starts only when a token is stored; on a fresh install renderInitialState starts it
    // after the bootstrap.
    startNetworkSnapshotPolling();
  }

  @Override
  protected void onPause() {
    inFront = false;
    stopNetworkSnapshotPolling();
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    // Pending reconnect and snapshot posts are dropped and the receiver stops; shutdownNow
    // discards queued tasks and interrupts the running one.
    mainHandler.removeCallbacks(autoReconnectRunnable);
    mainHandler.removeCallbacks(networkSnapshotRunnable);
    unregisterReceiver(vpnStateReceiver);
    executorService.shutdownNow();
    super.onDestroy();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Results from the in-app QR scanner are handled before anything else, ahead of the
    // IntentIntegrator parsing below.
    if (requestCode == QR_SCAN_REQUEST) {
      if (resultCode == RESULT_OK && data != null) {
        handleTransferQrResult(data.getStringExtra(QrCaptureActivity.EXTRA_RESULT));
      } else {
        setStickyStatus(R.string.status_transfer_qr_cancelled);
      }
      return;
    }

    // IntentIntegrator returns null for request codes that are not its own, so the branches below
    // still receive the VPN and payment results.
    IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
    if (scanResult != null) {
      handleTransferQrResult(scanResult.getContents());
      return;
    }

    super.onActivityResult(requestCode, resultCode, data);
    // The config waited in pendingRuntimeConfig while the consent dialog was shown; a refusal also
    // clears the desired-protection flag, so no automatic reconnect follows.
    if (requestCode == VPN_PERMISSION_REQUEST) {
      if (resultCode == RESULT_OK && pendingRuntimeConfig != null) {
        startVpnService(pendingRuntimeConfig);
        pendingRuntimeConfig = null;
      } else {
        pendingRuntimeConfig = null;
        setProtectionDesired(false);
        setStickyStatus(R.string.vpn_error_permission_not_granted);
      }
      return;
    }

    // With a known order, the server is asked for the order's status; without one, only the result
    // code picks the message before state reloads.
    if (requestCode == PAYMENT_REQUEST) {
      if (pendingPaymentOrderId != null) {
        refreshPaymentOrder(pendingPaymentOrderId);
      } else {
        setStickyStatus(resultCode == RESULT_OK ? R.string.status_payment_ok_refresh : R.string.status_payment_not_finished);
        loadMobileState(false);
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // scanTransferQr made this request, and it is called again here once the camera permission is
    // granted.
    if (requestCode == CAMERA_PERMISSION_REQUEST) {
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        scanTransferQr();
      } else {
        setStickyStatus(R.string.error_camera_permission_required);
      }
    }
  }

  /**
   * The shell is a vertical root holding a header (title and indicator dot), a status banner and a
   * scrolling content column; every screen is drawn into contentLayout.
   */
  private void buildShell() {
    rootLayout = new LinearLayout(this);
    rootLayout.setOrientation(LinearLayout.VERTICAL);
    rootLayout.setPadding(dp(18), dp(18), dp(18), dp(18));
    rootLayout.setBackground(gradientBackground(0xff071014, 0xff111a1f, 0xff15231e, 0));

    LinearLayout header = new LinearLayout(this);
    header.setOrientation(LinearLayout.HORIZONTAL);
    header.setGravity(Gravity.CENTER_VERTICAL);
    TextView title = new TextView(this);
    title.setText(R.string.brand_title);
    title.setTextSize(30);
    title.setTypeface(Typeface.DEFAULT_BOLD);
    title.setTextColor(Color.WHITE);
    title.setGravity(Gravity.START);
    header.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    protectionIndicatorView = new View(this);
    LinearLayout.LayoutParams indicatorParams = new LinearLayout.LayoutParams(dp(14), dp(14));
    indicatorParams.setMargins(dp(10), 0, 0, 0);
    header.addView(protectionIndicatorView, indicatorParams);
    rootLayout.addView(header, matchWrap());
    updateProtectionIndicator();

    statusView = new TextView(this);
    statusView.setText("");
    statusView.setTextColor(0xffeaf7ef);
    statusView.setPadding(dp(12), dp(9), dp(12), dp(9));
    statusView.setMinHeight(dp(64));
    statusView.setGravity(Gravity.CENTER_VERTICAL);
    statusView.setMaxLines(4);
    // INVISIBLE keeps the banner's height reserved, so showing and hiding status text does not
    // move the content below.
    statusView.setVisibility(View.INVISIBLE);
    statusView.setBackground(roundedBackground(0x66314937, 0xaa7de0a7, dp(8)));
    rootLayout.addView(statusView, matchWrap());

    ScrollView scrollView = new ScrollView(this);
    scrollView.setClipToPadding(false);
    contentLayout = new LinearLayout(this);
    contentLayout.setOrientation(LinearLayout.VERTICAL);
    // applySystemInsets raises this bottom padding further by the system bottom inset.
    contentLayout.setPadding(0, dp(14), 0, dp(96));
    scrollView.addView(contentLayout);
    rootLayout.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    setContentView(rootLayout);
    applySystemInsets();
  }

  private void renderInitialState() {
    // Bootstraps a device session when no token is stored, saving the token and its expiry, then
    // builds the tab shell and loads account state; if the bootstrap fails, the error shows as a
    // status and the shell is not built.
    runAsync(getString(R.string.status_checking_session), () -> {
      if (sessionStore.getToken() == null) {
        JSONObject bootstrapResponse = api().bootstrapDevice(deviceUuid, deviceStableHash, "0.3.5", deviceInfo);
        String token = bootstrapResponse.getString("token");
        // An empty expiry is saved when the response has no tokenExpiresAt.
        sessionStore.save(token, bootstrapResponse.optString("tokenExpiresAt", ""));
        sendTelemetryBestEffort(token, "device_bootstrap_succeeded", null, null);
      }
      runOnMain(() -> {
        renderAppShell();
        loadMobileState();
        // On a first start the token only exists now, after onResume found none to poll with.
        if (inFront) {
          startNetworkSnapshotPolling();
        }
      });
    });
  }

  private void renderAppShell() {
    // Clears the whole content column, including any earlier tab row, before building a new one.
    contentLayout.removeAllViews();
    LinearLayout tabs = new LinearLayout(this);
    tabs.setOrientation(LinearLayout.HORIZONTAL);
    // tabsLayout is kept so updateTabState can restyle the buttons; each button's tag must equal
    // the currentScreen value that its screen sets.
    tabsLayout = tabs;
    addTabButton(tabs, R.drawable.ic_tab_vpn, R.string.tab_vpn, SCREEN_VPN, view -> renderVpn());
    addTabButton(tabs, R.drawable.ic_tab_server, R.string.tab_server, "servers", view -> renderServers());
    addTabButton(tabs, R.drawable.ic_tab_payment, R.string.tab_payment, SCREEN_PAYMENT, view -> renderPayment());
    addTabButton(tabs, R.drawable.ic_tab_history, R.string.tab_history, "history", view -> renderHistory());
    addTabButton(tabs, R.drawable.ic_tab_help, R.string.tab_help, "support", view -> renderSupport());
    contentLayout.addView(tabs, matchWrap());
    // Measured right after the tabs are added, so it equals one; replaceContentAfterToolbar relies
    // on it to keep the tab row.
    toolbarChildCount = contentLayout.getChildCount();
    renderVpn();
  }

  /**
   * Draws the VPN screen only from the cached state and billing payloads and makes no network
   * call, so the receiver can call it for every broadcast.
   */
  private void renderVpn() {
    currentScreen = SCREEN_VPN;
    // Cleared first, so the receiver never writes to a traffic line from a screen that is being
    // replaced.
    trafficLineView = null;
    replaceContentAfterToolbar();
    updateTabState();
    JSONObject me = lastMobileState == null ? new JSONObject() : lastMobileState;
    JSONObject billing = lastBillingSummary == null ? new JSONObject() : lastBillingSummary;
    JSONObject user = JsonText.object(me, "user");
    JSONObject active = JsonText.object(me, "activeSubscription");
    JSONObject lifecycleSubscription = lifecycleSubscription(billing);
    JSONObject access = JsonText.object(billing, "access");
    String currency = billingCurrency(billing);
    // A billing access object with a canConnect key decides alone; for example, canConnect false
    // denies access even when activeSubscription is active. Without that key, an active or ready
    // lifecycle subscription, or an active activeSubscription, grants access.
    boolean hasAccess = access == null || !access.has("canConnect")
      ? isLifecycleSubscriptionActive(lifecycleSubscription)
        || isLifecycleSubscriptionReady(lifecycleSubscription)
        || isActiveSubscription(active)
      : access.optBoolean("canConnect", false);

    LinearLayout info = cardContainer();
    // A ready but not yet active subscription shows the ready title until the tunnel connects; an
    // active subscription, or a connected tunnel, shows the active title.
    info.addView(sectionTitle(getString(hasAccess
      ? (isLifecycleSubscriptionReady(lifecycleSubscription) && !isLifecycleSubscriptionActive(lifecycleSubscription) && !vpnConnected
        ? R.string.access_ready
        : R.string.access_active)
      : R.string.access_inactive)));
    // When the lifecycle status is missing, the label falls back to active or disabled according
    // to hasAccess.
    info.addView(textLine(getString(R.string.label_service_status, lifecycleStatusLabel(JsonText.string(
      lifecycleSubscription,
      "status",
      hasAccess ? "active" : "disabled"
    )))));
    info.addView(textLine(getString(R.string.label_balance, formatMoneyMinor(billingBalanceMinor(billing), currency))));
    info.addView(textLine(getString(R.string.label_tariff, JsonText.string(lifecycleSubscription, "planName", getString(R.string.placeholder_dash)))));
    info.addView(textLine(getString(R.string.label_daily_charge, formatMoneyMinor(lifecycleDailyPriceMinor(billing), currency))));
    info.addView(textLine(getString(R.string.label_next_charge, formatLifecycleDate(JsonText.string(lifecycleSubscription, "nextChargeAt", getString(R.string.placeholder_dash))))));
    // A negative estimate means none was found, and the line is left out.
    int balanceDaysLeft = accountRemainingDaysEstimate(billing);
    if (balanceDaysLeft >= 0) {
      info.addView(textLine(getString(R.string.label_balance_days_left, balanceDaysLeft)));
    }
    // Counts prefer billing data and fall back to the counters kept from transfers and state
    // loads; the limit is shown as at least 1.
    info.addView(textLine(getString(R.string.label_devices_count, billingActiveDeviceCount(billing, lastTransferActiveDeviceCount), Math.max(1, billingDeviceLimit(billing, lastTransferDeviceLimit)))));
    info.addView(textLine(getString(R.string.label_region, regionDisplayNameWithFlag(
      JsonText.string(user, "preferredRegionCode", selectedRegionCode),
      JsonText.string(user, "preferredRegionDisplayName", getString(R.string.region_auto))
    ))));
    info.addView(textLine(getString(R.string.label_paid_until, formatLifecycleDate(JsonText.string(active, "expiresAt", getString(R.string.placeholder_dash))))));
    info.addView(textLine(getString(vpnConnected ? R.string.vpn_now_on : R.string.vpn_now_off)));
    // Kept in a field so the receiver can refresh the traffic text without rebuilding the screen.
    trafficLineView = textLine(getString(
      R.string.label_traffic,
      formatTrafficBytes(trafficRxBytes),
      formatTrafficBytes(trafficTxBytes)
    ));
    info.addView(trafficLineView);
    contentLayout.addView(info, matchWrap());
    addAppUpdateCardIfNeeded();

    Button vpnButton = bigActionButton(hasAccess
      ? getString(vpnConnected ? R.string.button_turn_off_vpn : R.string.button_turn_on_vpn)
      : getString(R.string.button_pay_access));
    // hasAccess is fixed when the screen is drawn, while vpnConnected is read at the moment of the
    // click.
    vpnButton.setOnClickListener(view -> {
      if (!hasAccess) {
        renderPayment();
      } else if (vpnConnected) {
        disconnectVpn();
      } else {
        connectVpn();
      }
    });
    contentLayout.addView(vpnButton, matchWrap());

    Button refreshButton = secondaryButton(getString(R.string.button_refresh_data));
    refreshButton.setOnClickListener(view -> loadMobileState());
    contentLayout.addView(refreshButton, matchWrap());

    Button devicesButton = secondaryButton(getString(R.string.button_devices));
    devicesButton.setOnClickListener(view -> renderDevices());
    contentLayout.addView(devicesButton, matchWrap());

    Button referralButton = secondaryButton(getString(R.string.button_invite_friend));
    referralButton.setOnClickListener(view -> renderReferral());
    contentLayout.addView(referralButton, matchWrap());

    if (!hasAccess) {
      contentLayout.addView(textLine(getString(R.string.vpn_after_payment_hint)));
    }
  }

  /**
   * Lists one button per region with a status dot, flag, name, node count, status and measured
   * latency when known; a click saves that region as preferred.
   */
  private void renderServers() {
    currentScreen = "servers";
    replaceContentAfterToolbar();
    updateTabState();
    contentLayout.addView(sectionTitle(getString(R.string.screen_server)));
    if (lastLocations.length() == 0) {
      contentLayout.addView(textLine(getString(R.string.regions_not_loaded)));
      Button refresh = primaryButton(getString(R.string.button_refresh));
      refresh.setOnClickListener(view -> loadMobileState());
      contentLayout.addView(refresh, matchWrap());
      return;
    }
    for (int i = 0; i < lastLocations.length(); i += 1) {
      JSONObject item = lastLocations.optJSONObject(i);
      if (item == null) continue;
      String code = item.optString("regionCode", "GLOBAL");
      // A region without a status counts as healthy when it reports any available nodes, and as
      // unavailable otherwise.
      String health = item.optString("status", item.optInt("nodesAvailable", 0) > 0 ? "healthy" : "unavailable");
      Button button = serverButton(
        regionStatusDot(health)
          + " "
          + regionDisplayNameWithFlag(code, item.optString("displayName", code))
          + " · "
          + item.optInt("nodesAvailable", 0)
          + " · "
          + regionStatusLabel(health)
          + regionLatencyLabel(item),
        health,
        code.equalsIgnoreCase(selectedRegionCode)
      );
      // The code is captured per button, so each click saves its own region.
      button.setOnClickListener(view -> setPreferredRegion(code));
      contentLayout.addView(button, matchWrap());
    }
  }

  /**
   * Shows placeholder text at once, then loads the plans in the background and redraws the screen
   * with them.
   */
  private void renderPayment() {
    currentScreen = SCREEN_PAYMENT;
    replaceContentAfterToolbar();
    updateTabState();
    contentLayout.addView(sectionTitle(getString(R.string.screen_payment)));
    contentLayout.addView(textLine(getString(R.string.payment_select_period)));
    contentLayout.addView(textLine(getString(R.string.payment_data_platega)));
    Button supportButton = secondaryButton(getString(R.string.button_support));
    supportButton.setOnClickListener(view -> openSupport());
    contentLayout.addView(supportButton, matchWrap());
    runAsync(getString(R.string.status_loading_payment_periods), () -> {
      JSONObject plans = api().plans(requireToken(), deviceStableHash);
      runOnMain(() -> renderPaymentPlans(plans));
    });
  }

  /**
   * Rebuilds the payment screen from the plans payload: a balance card, any pending payment, a
   * trial button when one is offered, one button per paid plan, and a support button.
   */
  private void renderPaymentPlans(JSONObject plans) {
    currentScreen = SCREEN_PAYMENT;
    replaceContentAfterToolbar();
    updateTabState();
    contentLayout.addView(sectionTitle(getString(R.string.screen_payment)));
    contentLayout.addView(textLine(getString(R.string.payment_data_not_saved)));
    addBillingSnapshotCard(plans);

    JSONObject pendingPayment = JsonText.object(plans, "activePayment");
    // Only a payment whose status is pending, in any letter case, gets a continue card.
    if (pendingPayment != null && "pending".equalsIgnoreCase(pendingPayment.optString("status", ""))) {
      addActivePaymentCard(pendingPayment);
    }

    JSONObject trial = JsonText.object(plans, "trial");
    if (trial != null && trial.optBoolean("isAvailable", false)) {
      Button trialButton = primaryButton(getString(R.string.button_trial));
      trialButton.setOnClickListener(view -> claimTrial());
      contentLayout.addView(trialButton, matchWrap());
    }

    JSONArray paidPlans = JsonText.array(plans, "paidPlans");
    if (paidPlans.length() == 0) {
      contentLayout.addView(textLine(getString(R.string.payment_periods_unavailable)));
    } else {
      for (int i = 0; i < paidPlans.length(); i += 1) {
        JSONObject plan = paidPlans.optJSONObject(i);
        if (plan == null) continue;
        // Falls back to serviceId when skuCode is missing; an empty code makes createOrder show an
        // error instead of placing an order.
        String skuCode = plan.optString("skuCode", plan.optString("serviceId", ""));
        Button planButton = primaryButton(getString(
          R.string.payment_plan_button,
          formatPlanPeriod(plan.optInt("periodDays", 0), plan.optDouble("periodValue", 0)),
          formatMoneyRub(plan.optDouble("costRub", 0))
        ));
        planButton.setOnClickListener(view -> createOrder(skuCode));
        contentLayout.addView(planButton, matchWrap());
      }
    }

    Button supportButton = secondaryButton(getString(R.string.button_support));
    supportButton.setOnClickListener(view -> openSupport());
    contentLayout.addView(supportButton, matchWrap());
  }

  /**
   * The balance comes from the plans payload when present and otherwise from the cached billing
   * summary, and the currency is taken from the same source so amount and unit match; the daily
   * charge and next charge always come from the cached summary.
   */
  private void addBillingSnapshotCard(JSONObject plans) {
    JSONObject billing = lastBillingSummary == null ? new JSONObject() : lastBillingSummary;
    String currency = billingCurrency(plans);
    long balanceMinor = billingBalanceMinor(plans);
    if (balanceMinor == Long.MIN_VALUE) {
      balanceMinor = billingBalanceMinor(billing);
      currency = billingCurrency(billing);
    }
    LinearLayout card = cardContainer();
    card.addView(sectionTitle(getString(R.string.billing_snapshot_title)));
    card.addView(textLine(getString(R.string.label_balance, formatMoneyMinor(balanceMinor, currency))));
    card.addView(textLine(getString(R.string.label_daily_charge, formatMoneyMinor(lifecycleDailyPriceMinor(billing), currency))));
    card.addView(textLine(getString(R.string.label_next_charge, formatLifecycleDate(JsonText.string(
      lifecycleSubscription(billing),
      "nextChargeAt",
      getString(R.string.placeholder_dash)
    )))));
    contentLayout.addView(card, matchWrap());
  }

  private void addActivePaymentCard(JSONObject pendingPayment) {
    // Without a checkout URL there is nothing to continue, so no card is added; the order id falls
    // back to paymentId and may end up empty.
    String checkoutUrl = JsonText.string(pendingPayment, "checkoutUrl", "");
    if (checkoutUrl.trim().isEmpty()) {
      return;
    }
    String orderId = JsonText.string(
      pendingPayment,
      "orderId",
      JsonText.string(pendingPayment, "paymentId", "")
    );
    String expiresAt = JsonText.string(pendingPayment, "expiresAt", "");
    LinearLayout card = cardContainer();
    card.addView(sectionTitle(getString(R.string.payment_pending_title)));
    card.addView(textLine(expiresAt.trim().isEmpty()
      ? getString(R.string.payment_pending_note)
      : getString(R.string.payment_pending_note_until, formatLifecycleDate(expiresAt))));
    Button continueButton = primaryButton(getString(R.string.payment_pending_continue));
    continueButton.setOnClickListener(view -> openCheckout(checkoutUrl, orderId));
    card.addView(continueButton, matchWrap());
    contentLayout.addView(card, matchWrap());
  }

  private void renderHistory() {
    currentScreen = "history";
    replaceContentAfterToolbar();
    updateTabState();
    contentLayout.addView(sectionTitle(getString(R.string.screen_history)));
    // Loads the billing history in the background and draws one text row per item.
    runAsync(getString(R.string.status_loading_payment_history), () -> {
      JSONArray items = JsonText.array(api().billingHistory(requireToken(), deviceStableHash), "items");
      runOnMain(() -> {
        // The user may have switched screens while the request ran; the result is then dropped.
        if (!"history".equals(currentScreen)) return;
        replaceContentAfterToolbar();
        contentLayout.addView(sectionTitle(getString(R.string.screen_history)));
        if (items.length() == 0) {
          contentLayout.addView(textLine(getString(R.string.history_empty)));
          return;
        }
        for (int i = 0; i < items.length(); i += 1) {
          JSONObject item = items.optJSONObject(i);
          if (item == null) continue;
          // A missing title is replaced by a label built from the item type, and an unknown or
          // missing type gets the top-up label.
          String label = item.optString("title", historyTypeLabel(item.optString("type", "payment")));
          contentLayout.addView(textLine(getString(
            R.string.history_payment_row,
            formatLifecycleDate(item.optString("createdAt", getString(R.string.placeholder_dash))),
            formatMoneyMinor(item.optLong("amountMinor", Long.MIN_VALUE), item.optString("currency", "RUB")),
            label
          )));
        }
      });
    });
  }

  private void renderDevices() {
    currentScreen = "devices";
    replaceContentAfterToolbar();
    updateTabState();
    contentLayout.addView(sectionTitle(getString(R.string.screen_devices)));
    // The header line prefers the server's counters and falls back to the cached ones, with the
    // limit shown as at least 1.
    runAsync(getString(R.string.status_loading_devices), () -> {
      JSONObject payload = api().devices(requireToken());
      JSONArray devices = JsonText.array(payload, "devices");
      runOnMain(() -> {
        // Same stale-result check as on the history screen.
        if (!"devices".equals(currentScreen)) return;
        replaceContentAfterToolbar();
        contentLayout.addView(sectionTitle(getString(R.string.screen_devices)));
        contentLayout.addView(textLine(getString(
          R.string.transfer_device_limit,
          payload.optInt("activeDeviceCount", lastTransferActiveDeviceCount),
          Math.max(1, payload.optInt("deviceLimit", lastTransferDeviceLimit))
        )));
        if (devices.length() == 0) {
          contentLayout.addView(textLine(getString(R.string.devices_empty)));
          return;
        }
        for (int i = 0; i < devices.length(); i += 1) {
          JSONObject device = devices.optJSONObject(i);
          if (device == null) continue;
          addDeviceCard(device);
        }
      });
    });
  }

  private void addDeviceCard(JSONObject device) {
    LinearLayout card = cardContainer();
    String deviceId = device.optString("deviceUuid", "");
    String platform = device.optString("platform", "Android");
    String appVersion = device.optString("appVersion", "");
    String status = device.optString("status", "");
    String lastSeenAt = device.optString("lastSeenAt", getString(R.string.placeholder_dash));
    // This device is found by comparing deviceUuid case-insensitively; only other devices with an
    // active status get a revoke button.
    boolean currentDevice = deviceId.equalsIgnoreCase(deviceUuid);
    card.addView(sectionTitle(getString(currentDevice
      ? R.string.device_this_phone
      : R.string.device_other_phone)));
    card.addView(textLine(getString(
      R.string.device_model_line,
      currentDevice ? currentDeviceModelLabel() : platform,
      appVersion.trim().isEmpty() ? getString(R.string.placeholder_dash) : appVersion
    )));
    card.addView(textLine(getString(
      R.string.device_last_activity,
      formatLifecycleDate(lastSeenAt)
    )));
    card.addView(textLine(getString(
      R.string.device_status,
      deviceStatusLabel(status)
    )));
    if (!currentDevice && "active".equalsIgnoreCase(status)) {
      Button revokeButton = secondaryButton(getString(R.string.button_revoke_device));
      revokeButton.setOnClickListener(view -> revokeDevice(deviceId));
      card.addView(revokeButton, matchWrap());
    }
    contentLayout.addView(card, matchWrap());
  }

  private void renderReferral() {
    currentScreen = "referral";
    replaceContentAfterToolbar();
    updateTabState();
    contentLayout.addView(sectionTitle(getString(R.string.screen_referral)));
    // Loads the referral payload and draws it only if the referral screen is still shown.
    runAsync(getString(R.string.status_loading_referral), () -> {
      JSONObject referral = api().referralMe(requireToken());
      runOnMain(() -> {
        if ("referral".equals(currentScreen)) renderReferralPayload(referral);
      });
    });
  }

  private void renderReferralPayload(JSONObject referral) {
    replaceContentAfterToolbar();
    contentLayout.addView(sectionTitle(getString(R.string.screen_referral)));
    String code = referral.optString("referralCode", "");
    String deepLink = referral.optString("deepLink", "");
    String qrPayload = referral.optString("qrPayload", "");
    contentLayout.addView(textLine(getString(R.string.referral_reward_note)));
    // The QR is drawn only for a non-blank payload; the code and link lines use a monospace font
    // and may show empty values.
    if (!qrPayload.trim().isEmpty()) {
      ImageView qrView = new ImageView(this);
      qrView.setImageBitmap(createQrBitmap(qrPayload, dp(220)));
      qrView.setAdjustViewBounds(true);
      qrView.setBackgroundColor(Color.WHITE);
      qrView.setPadding(dp(10), dp(10), dp(10), dp(10));
      qrView.setContentDescription(getString(R.string.referral_qr_content_description));
      LinearLayout.LayoutParams qrParams = matchWrap();
      qrParams.gravity = Gravity.CENTER_HORIZONTAL;
      contentLayout.addView(qrView, qrParams);
    }
    TextView codeLine = textLine(getString(R.string.referral_code_line, code));
    codeLine.setTypeface(Typeface.MONOSPACE);
    contentLayout.addView(codeLine);
    TextView linkLine = textLine(getString(R.string.referral_link_line, deepLink));
    linkLine.setTypeface(Typeface.MONOSPACE);
    contentLayout.addView(linkLine);

    Button scanButton = secondaryButton(getString(R.string.button_scan_referral_qr));
    // The same scanner accepts referral and transfer codes, and handleTransferQrResult tells them
    // apart.
    scanButton.setOnClickListener(view -> scanTransferQr());
    contentLayout.addView(scanButton, matchWrap());
  }

  /**
   * Draws the help screen from cached fields only: support and payment buttons, the support-id
   * card, the transfer tools and the login form for a new phone.
   */
  private void renderSupport() {
    currentScreen = "support";
    replaceContentAfterToolbar();
    updateTabState();
    contentLayout.addView(sectionTitle(getString(R.string.screen_help)));

    Button supportButton = primaryButton(getString(R.string.button_support));
    supportButton.setOnClickListener(view -> openSupport());
    contentLayout.addView(supportButton, matchWrap());

    Button paymentButton = secondaryButton(getString(R.string.button_pay_access));
    paymentButton.setOnClickListener(view -> renderPayment());
    contentLayout.addView(paymentButton, matchWrap());

    LinearLayout identityCard = cardContainer();
    identityCard.addView(sectionTitle(getString(R.string.client_identity_title)));
    identityCard.addView(textLine(getString(R.string.client_identity_note)));
    // Computed once per render, so the copy button copies the same id that is shown.
    String clientId = getClientSupportId();
    TextView clientIdLine = textLine(getString(R.string.client_identity_support_id, clientId));
    clientIdLine.setTypeface(Typeface.MONOSPACE);
    identityCard.addView(clientIdLine);
    String billingCustomerId = getBillingCustomerId();
    if (!billingCustomerId.isEmpty()) {
      TextView billingIdLine = textLine(getString(R.string.client_identity_billing_id, billingCustomerId));
      billingIdLine.setTypeface(Typeface.MONOSPACE);
      identityCard.addView(billingIdLine);
    }
    Button copyClientIdButton = secondaryButton(getString(R.string.button_copy_client_id));
    copyClientIdButton.setOnClickListener(view -> copyClientId(clientId));
    identityCard.addView(copyClientIdButton, matchWrap());
    contentLayout.addView(identityCard, matchWrap());

    LinearLayout transferCard = cardContainer();
    transferCard.addView(sectionTitle(getString(R.string.transfer_title)));
    transferCard.addView(textLine(getString(R.string.transfer_qr_note)));
    transferCard.addView(textLine(getString(
      R.string.transfer_device_limit,
      lastTransferActiveDeviceCount,
      lastTransferDeviceLimit
    )));
    Button createQrButton = primaryButton(getString(R.string.button_create_transfer_qr));
    createQrButton.setOnClickListener(view -> createTransferInvite());
    transferCard.addView(createQrButton, matchWrap());

    Button scanQrButton = secondaryButton(getString(R.string.button_scan_transfer_qr));
    scanQrButton.setOnClickListener(view -> scanTransferQr());
    transferCard.addView(scanQrButton, matchWrap());

    // The transfer QR and its expiry stay visible until a transfer claim clears them or the
    // activity is recreated.
    if (lastTransferQrPayload != null && !lastTransferQrPayload.trim().isEmpty()) {
      ImageView qrView = new ImageView(this);
      qrView.setImageBitmap(createQrBitmap(lastTransferQrPayload, dp(220)));
      qrView.setAdjustViewBounds(true);
      qrView.setBackgroundColor(Color.WHITE);
      qrView.setPadding(dp(10), dp(10), dp(10), dp(10));
      qrView.setContentDescription(getString(R.string.transfer_qr_content_description));
      LinearLayout.LayoutParams qrParams = matchWrap();
      qrParams.gravity = Gravity.CENTER_HORIZONTAL;
      qrParams.topMargin = dp(10);
      qrParams.bottomMargin = dp(8);
      transferCard.addView(qrView, qrParams);
      transferCard.addView(textLine(getString(R.string.transfer_qr_expires, lastTransferQrExpiresAt)), matchWrap());
    }
    transferCard.addView(textLine(getString(R.string.transfer_email_note)));
    // Inputs are recreated on each render, and the click handlers read the fields from the latest
    // render, so typed text is lost whenever this screen is redrawn.
    transferEmailInput = new EditText(this);
    styleInput(transferEmailInput, getString(R.string.hint_transfer_email));
    transferCard.addView(transferEmailInput, matchWrap());
    Button createPasswordButton = secondaryButton(getString(R.string.button_create_transfer_password));
    createPasswordButton.setOnClickListener(view -> attachTransferEmail());
    transferCard.addView(createPasswordButton, matchWrap());
    // The password appears only after attachTransferEmail has succeeded in this activity instance.
    if (lastTransferPassword != null) {
      transferCard.addView(textLine(getString(R.string.transfer_password_template, lastTransferEmail, lastTransferPassword)));
      transferCard.addView(textLine(getString(R.string.transfer_password_note)));
    }
    contentLayout.addView(transferCard, matchWrap());

    LinearLayout newPhoneCard = cardContainer();
    newPhoneCard.addView(sectionTitle(getString(R.string.new_phone_title)));
    newPhoneCard.addView(textLine(getString(R.string.new_phone_note)));
    loginEmailInput = new EditText(this);
    styleInput(loginEmailInput, getString(R.string.hint_email));
    newPhoneCard.addView(loginEmailInput, matchWrap());
    loginPasswordInput = new EditText(this);
    styleInput(loginPasswordInput, getString(R.string.hint_transfer_password));
    newPhoneCard.addView(loginPasswordInput, matchWrap());
    Button loginButton = primaryButton(getString(R.string.button_login_transfer));
    loginButton.setOnClickListener(view -> loginWithTransferPassword());
    newPhoneCard.addView(loginButton, matchWrap());
    contentLayout.addView(newPhoneCard, matchWrap());

    contentLayout.addView(versionLink(), matchWrap());
  }

  private void renderReleaseNotes() {
    // Keeps currentScreen as support so the help tab stays highlighted; the back button returns to
    // the help screen.
    currentScreen = "support";
    replaceContentAfterToolbar();
    updateTabState();
    contentLayout.addView(sectionTitle(getString(R.string.release_title)));
    LinearLayout card = cardContainer();
    card.addView(sectionTitle(getString(R.string.release_version, "0.3.5")));
    card.addView(textLine(getString(R.string.release_xray_version, "26.5.3")));
    card.addView(textLine(getString(R.string.release_item_error_visibility)));
    card.addView(textLine(getString(R.string.release_item_stable_screen)));
    card.addView(textLine(getString(R.string.release_item_traffic)));
    card.addView(textLine(getString(R.string.release_item_tun_fd)));
    card.addView(textLine(getString(R.string.release_item_bank_apps)));
    card.addView(textLine(getString(R.string.release_item_trial_reinstall)));
    card.addView(textLine(getString(R.string.release_item_security_hardening)));
    card.addView(textLine(getString(R.string.release_item_billing)));
    card.addView(textLine(getString(R.string.release_item_payment_history_cleanup)));
    card.addView(textLine(getString(R.string.release_item_session_recovery)));
    card.addView(textLine(getString(R.string.release_item_qr_transfer)));
    card.addView(textLine(getString(R.string.release_item_sticky_status)));
    card.addView(textLine(getString(R.string.release_item_locales)));
    card.addView(textLine(getString(R.string.release_item_auto_reconnect)));
    card.addView(textLine(getString(R.string.release_item_widget)));
    card.addView(textLine(getString(R.string.release_item_client_id)));
    card.addView(textLine(getString(R.string.release_item_device_identity)));
    card.addView(textLine(getString(R.string.release_item_billing_lifecycle)));
    card.addView(textLine(getString(R.string.release_item_access_only_payment)));
    card.addView(textLine(getString(R.string.release_item_balance_ready)));
    card.addView(textLine(getString(R.string.release_item_region_health)));
    card.addView(textLine(getString(R.string.release_item_app_updates)));
    card.addView(textLine(getString(R.string.release_item_xray_update)));
    contentLayout.addView(card, matchWrap());
    Button back = secondaryButton(getString(R.string.release_back));
    back.setOnClickListener(view -> renderSupport());
    contentLayout.addView(back, matchWrap());
  }

  private void createTransferInvite() {
    // Asks the server for a transfer invite, stores its QR payload, formatted expiry and device
    // counters, then redraws the help screen to show the QR.
    runAsync(getString(R.string.status_transfer_qr_prepare), () -> {
      String token = requireToken();
      JSONObject invite = api().createTransferInvite(token);
      sendTelemetryBestEffort(token, "transfer_qr_created", null, null);
      runOnMain(() -> {
        lastTransferQrPayload = invite.optString("qrPayload", "");
        lastTransferQrExpiresAt = formatLifecycleDate(invite.optString("expiresAt", getString(R.string.placeholder_dash)));
        // The limit is kept at 1 or more and the count at 0 or more, whatever the server sends.
        lastTransferDeviceLimit = Math.max(1, invite.optInt("deviceLimit", lastTransferDeviceLimit));
        lastTransferActiveDeviceCount = Math.max(0, invite.optInt("activeDeviceCount", lastTransferActiveDeviceCount));
        setStickyStatus(R.string.status_transfer_qr_ready);
        renderSupport();
      });
    });
  }

  private void scanTransferQr() {
    // Without camera permission, the request is made and this method returns;
    // onRequestPermissionsResult calls it again after a grant.
    if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
      return;
    }
    try {
      Intent intent = new Intent(this, QrCaptureActivity.class)
        .putExtra(QrCaptureActivity.EXTRA_PROMPT, getString(R.string.transfer_qr_scan_prompt));
      startActivityForResult(intent, QR_SCAN_REQUEST);
    } catch (Exception exception) {
      setStickyStatus(R.string.error_camera_open_failed);
    }
  }

  private void handleTransferQrResult(String rawContents) {
    // Referral codes are checked first, then transfer tokens; a payload that is neither ends in an
    // invalid-QR status.
    if (rawContents == null || rawContents.trim().isEmpty()) {
      setStickyStatus(R.string.status_transfer_qr_cancelled);
      return;
    }
    String referralCode = parseReferralCodeFromQr(rawContents);
    if (referralCode != null) {
      pendingReferralCode = referralCode;
      // The referral claim performs a network call, so it runs off the main thread.
      executorService.execute(() -> {
        try {
          // requireToken can throw here, while claimPendingReferralIfNeeded reports its own
          // failures.
          claimPendingReferralIfNeeded(requireToken());
        } catch (Exception exception) {
          runOnMain(() -> setStickyStatus(R.string.error_generic, exception.getMessage()));
        }
      });
      return;
    }
    String token = parseTransferTokenFromQr(rawContents);
    if (token == null) {
      setStickyStatus(R.string.error_transfer_qr_invalid);
      return;
    }
    claimTransferInvite(token);
  }

  /**
   * Accepts either a bare token of 32 to 128 letters, digits, underscores or hyphens, or a URI
   * whose token query parameter has that form; anything else gives null.
   */
  private String parseTransferTokenFromQr(String qrPayload) {
    String safePayload = qrPayload == null ? "" : qrPayload.trim();
    if (safePayload.matches("^[A-Za-z0-9_-]{32,128}$")) {
      return safePayload;
    }
    try {
      Uri uri = Uri.parse(safePayload);
      // getQueryParameter throws for opaque, non-hierarchical URIs; the catch turns that into
      // null.
      String token = uri.getQueryParameter("token");
      if (token != null && token.trim().matches("^[A-Za-z0-9_-]{32,128}$")) {
        return token.trim();
      }
    } catch (Exception ignored) {
    }
    return null;
  }

  /**
   * A JSON payload counts only when its type is fendeza_referral. JSON of any other type falls
   * through to the URI check, where Uri.parse does not yield the fendeza referral scheme and host,
   * so null is returned. Codes are upper-cased so that matching with case folding and storage
   * agree.
   */
  private String parseReferralCodeFromQr(String qrPayload) {
    String safePayload = qrPayload == null ? "" : qrPayload.trim();
    try {
      // Text that starts with a brace but is not valid JSON throws into the catch, and null is
      // returned without trying the URI check.
      if (safePayload.startsWith("{")) {
        JSONObject payload = new JSONObject(safePayload);
        if ("fendeza_referral".equalsIgnoreCase(payload.optString("type", ""))) {
          String referralCode = payload.optString("referralCode", "");
          // Example: sftl-abc123 matches case-insensitively and is returned as SFTL-ABC123, while
          // a code with fewer than 6 characters after the prefix gives null.
          return referralCode.trim().matches("(?i)^SFTL-[A-Z0-9]{6,16}$")
            ? referralCode.trim().toUpperCase(Locale.US)
            : null;
        }
      }
      Uri uri = Uri.parse(safePayload);
      if ("fendeza".equalsIgnoreCase(uri.getScheme()) && "referral".equalsIgnoreCase(uri.getHost())) {
        String referralCode = uri.getQueryParameter("code");
        return referralCode != null && referralCode.trim().matches("(?i)^SFTL-[A-Z0-9]{6,16}$")
          ? referralCode.trim().toUpperCase(Locale.US)
          : null;
      }
    } catch (Exception ignored) {
    }
    return null;
  }

  private void claimTransferInvite(String token) {
    // Claims the invite with this device's identity; the token in the response replaces the stored
    // session token.
    runAsync(getString(R.string.status_transfer_qr_claiming), () -> {
      JSONObject response = api().claimTransferInvite(
        token,
        deviceUuid,
        deviceStableHash,
        "0.3.5",
        deviceInfo
      );
      sessionStore.save(response.getString("token"), response.optString("tokenExpiresAt", ""));
      sendTelemetryBestEffort(response.getString("token"), "transfer_qr_claimed", null, null);
      runOnMain(() -> {
        lastTransferQrPayload = null;
        lastTransferQrExpiresAt = null;
        // The device-count message is used only when both counters are positive.
        int activeDeviceCount = response.optInt("activeDeviceCount", 0);
        int deviceLimit = response.optInt("deviceLimit", 0);
        if (activeDeviceCount > 0 && deviceLimit > 0) {
          setStickyStatus(R.string.status_transfer_qr_claimed_devices, activeDeviceCount, deviceLimit);
        } else {
          setStickyStatus(R.string.status_transfer_qr_claimed);
        }
        // The shell is rebuilt for the new session and state reloads without a busy status, so the
        // sticky claim message stays visible.
        renderAppShell();
        loadMobileState(false);
      });
    });
  }

  private void confirmTransferInvite(String token, JSONObject state) {
    // Asks before claiming a transfer token that came from a deep link; the dialog cannot be
    // dismissed except by its buttons, and cancel carries on with the normal post-load rendering.
    new AlertDialog.Builder(this)
      .setTitle(R.string.transfer_title)
      .setPositiveButton(android.R.string.ok, (dialog, which) -> claimTransferInvite(token))
      .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
        renderScreenAfterMobileState(state);
        showPendingAppUpdateNotice();
      })
      .setCancelable(false)
      .show();
  }

  private String consumePendingTransferToken() {
    // Returns the token at most once: the field is cleared even when the token is blank.
    String token = pendingTransferToken;
    pendingTransferToken = null;
    return token == null || token.trim().isEmpty() ? null : token.trim();
  }

  /**
   * Both callers run this on the worker thread; it makes a blocking claim and posts its results to
   * the main thread.
   */
  private void claimPendingReferralIfNeeded(String token) {
    String referralCode = pendingReferralCode;
    if (referralCode == null || referralCode.trim().isEmpty()) {
      return;
    }

    try {
      api().claimReferral(token, referralCode.trim(), deviceUuid, deviceStableHash, deviceInfo);
      pendingReferralCode = null;
      runOnMain(() -> setStickyStatus(R.string.status_referral_applied));
    } catch (ApiException exception) {
      // A 409 response clears the code so it is not sent again; any other failure keeps it, and
      // the next state load retries the claim.
      if (exception.getStatusCode() == 409) {
        pendingReferralCode = null;
      }
      runOnMain(() -> handleApiException(exception));
    } catch (Exception exception) {
      runOnMain(() -> setStickyStatus(R.string.error_generic, exception.getMessage()));
    }
  }

  private void loginWithTransferPassword() {
    // Validates locally first (a valid email and a password of at least 8 characters), then logs
    // in and saves the returned session token before reloading everything.
    String email = loginEmailInput.getText().toString().trim();
    String password = loginPasswordInput.getText().toString();
    String validationError = validateCredentials(email, password);
    if (validationError != null) {
      setStickyStatus(validationError);
      return;
    }
    runAsync(getString(R.string.status_transfer_running), () -> {
      JSONObject login = api().login(email, password, deviceUuid);
      sessionStore.save(login.getString("token"), login.optString("tokenExpiresAt", ""));
      sendTelemetryBestEffort(login.getString("token"), "transfer_login_succeeded", null, null);
      runOnMain(() -> {
        renderAppShell();
        loadMobileState();
      });
    });
  }

  private void attachTransferEmail() {
    // The transfer password is generated on the device, registered on the server together with the
    // email, and the pair is then shown on the help screen.
    String email = transferEmailInput.getText().toString().trim();
    if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
      setStickyStatus(R.string.validation_email);
      return;
    }
    String password = generateTransferPassword();
    runAsync(getString(R.string.status_transfer_prepare), () -> {
      String token = requireToken();
      api().attachTransferEmail(token, email, password);
      // The telemetry event carries the email in its payload.
      sendTelemetryBestEffort(token, "transfer_email_attached", null, new JSONObject().put("email", email));
      runOnMain(() -> {
        lastTransferEmail = email;
        lastTransferPassword = password;
        setStickyStatus(R.string.status_transfer_password_created);
        renderSupport();
      });
    });
  }

  private void logout() {
    // Ends the server session when a token exists, ignoring any failure, then clears the local
    // session, stops the tunnel and starts a fresh bootstrap.
    runAsync(getString(R.string.status_logout), () -> {
      String token = sessionStore.getToken();
      if (token != null) {
        try {
          api().logout(token);
        } catch (Exception ignored) {
        }
      }
      sessionStore.clear();
      disconnectVpn();
      runOnMain(this::renderInitialState);
    });
  }

  private void loadMobileState() {
    // The default reload shows the busy status.
    loadMobileState(true);
  }

  private void loadMobileState(boolean showStatus) {
    // Loads the account state and billing, where a failure of either aborts the load, then the
    // optional network snapshot and release info, claims any pending referral, derives the device
    // counters and finally renders on the main thread.
    ThrowingRunnable task = () -> {
      String token = requireToken();
      JSONObject state = api().me(token, deviceStableHash);
      JSONObject billing = api().billingSummary(token, deviceStableHash);
      lastMobileState = state;
      lastBillingSummary = billing;
      lastLocations = JsonText.array(state, "locations");
      try {
        lastNetworkSnapshot = api().networkSnapshot(token);
        JSONArray snapshotRegions = JsonText.array(lastNetworkSnapshot, "regions");
        // Snapshot regions replace the state's locations only when the snapshot has at least one
        // region, and their latencies are probed before they are shown.
        if (snapshotRegions.length() > 0) {
          lastLocations = snapshotRegions;
          measureRegionLatencies(snapshotRegions);
        }
      } catch (Exception ignored) {
      }
      try {
        // A failure here keeps the previous release info.
        lastAppRelease = api().appRelease(token, 26, "0.3.5", "26.5.3");
      } catch (Exception ignored) {
      }
      claimPendingReferralIfNeeded(token);
      String pendingTransferToken = consumePendingTransferToken();
      JSONObject user = JsonText.object(state, "user");
      selectedRegionCode = JsonText.string(user, "preferredRegionCode", "GLOBAL");
      JSONObject subscription = JsonText.object(JsonText.object(state, "runtime"), "subscription");
      // A positive deviceLimitOverride wins, then deviceLimit; zero or missing values leave the
      // cached limit unchanged.
      int deviceLimitOverride = subscription == null ? 0 : subscription.optInt("deviceLimitOverride", 0);
      if (deviceLimitOverride <= 0 && subscription != null) {
        deviceLimitOverride = subscription.optInt("deviceLimit", 0);
      }
      if (deviceLimitOverride > 0) {
        lastTransferDeviceLimit = deviceLimitOverride;
      }
      // Counts active and pending runtime devices and treats a non-object entry or a missing
      // status as active; for example, statuses active, revoked and pending give 2.
      JSONArray runtimeDevices = JsonText.array(JsonText.object(state, "runtime"), "devices");
      int activeDevices = 0;
      for (int i = 0; i < runtimeDevices.length(); i += 1) {
        JSONObject item = runtimeDevices.optJSONObject(i);
        String status = item == null ? "active" : item.optString("status", "active");
        if ("active".equalsIgnoreCase(status) || "pending".equalsIgnoreCase(status)) {
          activeDevices += 1;
        }
      }
      lastTransferActiveDeviceCount = activeDevices;
      runOnMain(() -> {
        // A pending transfer token replaces the normal rendering with a confirmation dialog.
        if (pendingTransferToken != null) {
          confirmTransferInvite(pendingTransferToken, state);
        } else {
          renderScreenAfterMobileState(state);
          showPendingAppUpdateNotice();
        }
      });
    };
    // The quiet path repeats runAsync's error handling but shows no busy text, so a sticky message
    // set by the caller is not replaced.
    if (showStatus) {
      runAsync(getString(R.string.status_update_data), task);
    } else {
      executorService.execute(() -> {
        try {
          task.run();
        } catch (ApiException exception) {
          runOnMain(() -> handleApiException(exception));
        } catch (Exception exception) {
          runOnMain(() -> setStickyStatus(R.string.error_generic, exception.getMessage()));
        }
      });
    }
  }

  private void setPreferredRegion(String regionCode) {
    // Saves the region on the server, then reloads state quietly; the reload redraws the VPN
    // screen unless a different start screen is pending.
    runAsync(getString(R.string.status_save_region), () -> {
      JSONObject user = api().setPreferredRegion(requireToken(), regionCode);
      selectedRegionCode = user.optString("preferredRegionCode", "GLOBAL");
      runOnMain(() -> {
        setStickyStatus(R.string.status_region_saved, localizedRegionDisplayName(selectedRegionCode, user.optString("preferredRegionDisplayName", selectedRegionCode)));
        loadMobileState(false);
      });
    });
  }

  private void claimTrial() {
    // Claims the trial with this device's identity and reloads state quietly after a sticky
    // success message.
    runAsync(getString(R.string.status_trial_activating), () -> {
      String token = requireToken();
      api().claimTrial(token, deviceUuid, deviceStableHash);
      runOnMain(() -> {
        setStickyStatus(R.string.status_trial_activated);
        loadMobileState(false);
      });
    });
  }

  private void createOrder(String skuCode) {
    // Creates an order for the plan and opens the returned checkout; the order id comes from the
    // nested order object and may be empty.
    if (skuCode == null || skuCode.trim().isEmpty()) {
      setStickyStatus(R.string.error_payment_period_unavailable);
      return;
    }
    runAsync(getString(R.string.status_period_activating), () -> {
      String token = requireToken();
      JSONObject result = api().createOrder(token, skuCode, deviceStableHash, deviceInfo);
      sendTelemetryBestEffort(token, "payment_order_created", null, new JSONObject().put("skuCode", skuCode));
      // checkoutUrl falls back to paymentLink; an empty result makes openCheckout show an error
      // and reload state.
      String checkoutUrl = result.optString("checkoutUrl", result.optString("paymentLink", ""));
      JSONObject order = JsonText.object(result, "order");
      String paymentOrderId = JsonText.string(order, "orderId", "");
      runOnMain(() -> openCheckout(checkoutUrl, paymentOrderId));
    });
  }

  private void revokeDevice(String deviceId) {
    // Blank ids are ignored; after a revoke, the devices screen reloads.
    if (deviceId == null || deviceId.trim().isEmpty()) return;
    runAsync(getString(R.string.status_revoke_device), () -> {
      api().revokeDevice(requireToken(), deviceId);
      runOnMain(() -> {
        setStickyStatus(R.string.status_device_revoked);
        renderDevices();
      });
    });
  }

  private void openCheckout(String checkoutUrl, String orderId) {
    if (checkoutUrl == null || checkoutUrl.trim().isEmpty()) {
      setStickyStatus(R.string.error_order_no_checkout);
      loadMobileState(false);
      return;
    }
    // The trimmed order id is kept for onActivityResult, and the checkout opens in
    // PaymentActivity, which returns a result.
    pendingPaymentOrderId = orderId == null || orderId.trim().isEmpty() ? null : orderId.trim();
    Intent intent = PaymentActivity.createIntent(this, checkoutUrl.trim());
    startActivityForResult(intent, PAYMENT_REQUEST);
  }

  private void refreshPaymentOrder(String orderId) {
    runAsync(getString(R.string.status_payment_check), () -> {
      String token = requireToken();
      JSONObject result = api().refreshOrder(token, orderId);
      // A missing status counts as pending; once the server has answered, the stored order id is
      // cleared, so a later return from checkout does not re-check this order.
      String paymentStatus = result.optString("paymentStatus", "pending");
      pendingPaymentOrderId = null;
      runOnMain(() -> {
        if ("paid".equalsIgnoreCase(paymentStatus)) {
          setStickyStatus(R.string.status_payment_confirmed);
        } else if ("failed".equalsIgnoreCase(paymentStatus)) {
          setStickyStatus(R.string.status_payment_not_finished);
        } else {
          setStickyStatus(R.string.status_payment_pending);
        }
        loadMobileState(false);
      });
    });
  }

  private void openSupport() {
    // The support URL comes from the state metadata and passes through safeSupportUri before it is
    // opened.
    JSONObject meta = JsonText.object(lastMobileState, "meta");
    JSONObject support = JsonText.object(meta, "support");
    String url = JsonText.string(support, "url", "https://t.me/SupportDeskExample");
    startActivity(new Intent(Intent.ACTION_VIEW, safeSupportUri(url)));
  }

  /**
   * Picks the first id that is available: a 64-character lowercase hex device hash, then the
   * server's supportIdentity id, billing externalPlayerId, the user's supportId, and finally the
   * user id from user or runtime.user with a prefix; a dash when none exists.
   */
  private String getClientSupportId() {
    if (deviceStableHash != null && deviceStableHash.trim().matches("^[a-f0-9]{64}$")) {
      return "android-device:" + deviceStableHash.trim();
    }
    JSONObject supportIdentity = JsonText.object(lastMobileState, "supportIdentity");
    String supportId = JsonText.string(supportIdentity, "supportId", "").trim();
    if (!supportId.isEmpty()) {
      return supportId;
    }
    JSONObject billing = JsonText.object(lastMobileState, "billing");
    String externalPlayerId = JsonText.string(billing, "externalPlayerId", "").trim();
    if (!externalPlayerId.isEmpty()) {
      return externalPlayerId;
    }
    JSONObject user = JsonText.object(lastMobileState, "user");
    supportId = JsonText.string(user, "supportId", "").trim();
    if (!supportId.isEmpty()) {
      return supportId;
    }
    String userId = JsonText.string(user, "id", "").trim();
    if (userId.isEmpty()) {
      userId = JsonText.string(JsonText.object(JsonText.object(lastMobileState, "runtime"), "user"), "id", "").trim();
    }
    return userId.isEmpty() ? getString(R.string.placeholder_dash) : "control-plane:" + userId;
  }

  private String getBillingCustomerId() {
    // Prefers the supportIdentity billing customer id, then billing.customerId; an empty result
    // hides the line on the help screen.
    JSONObject supportIdentity = JsonText.object(lastMobileState, "supportIdentity");
    String billingCustomerId = JsonText.string(supportIdentity, "billingCustomerId", "").trim();
    if (!billingCustomerId.isEmpty()) {
      return billingCustomerId;
    }
    JSONObject billing = JsonText.object(lastMobileState, "billing");
    return JsonText.string(billing, "customerId", "").trim();
  }

  private void copyClientId(String clientId) {
    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
    // Without a clipboard service, nothing is copied and no status is shown.
    if (clipboard == null) return;
    clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.client_identity_title), clientId));
    setStickyStatus(R.string.status_client_id_copied);
  }

  private String generateTransferPassword() {
    StringBuilder password = new StringBuilder();
    // Each of the 12 characters is drawn from the 57-character alphabet with SecureRandom.
    for (int i = 0; i < 12; i += 1) {
      password.append(TRANSFER_PASSWORD_ALPHABET.charAt(secureRandom.nextInt(TRANSFER_PASSWORD_ALPHABET.length())));
    }
    return password.toString();
  }

  private boolean isActiveSubscription(JSONObject subscription) {
    if (subscription == null) {
      return false;
    }
    // True for an active status in either letter case unless expiresAt equals the dash placeholder
    // text; an empty expiresAt still counts as active.
    String status = subscription.optString("status", "");
    if (!"ACTIVE".equalsIgnoreCase(status) && !"active".equalsIgnoreCase(status)) {
      return false;
    }
    String expiresAt = subscription.optString("expiresAt", "");
    return expiresAt.trim().isEmpty() || !getString(R.string.placeholder_dash).equals(expiresAt.trim());
  }

  private String displayUsername(String userName) {
    String safeName = userName == null ? "" : userName.trim();
    // Names that match the generated per-device account pattern, and blank names, show the
    // this-phone label instead.
    if (safeName.matches("(?i)^android-[0-9a-f]{32}@mobile\\.safitel\\.internal$")) {
      return getString(R.string.user_this_phone);
    }
    return safeName.isEmpty() ? getString(R.string.user_this_phone) : safeName;
  }

  private String paymentStatusLabel(String status) {
    // Maps payment statuses to three labels; any status not listed reads as pending.
    String normalized = status == null ? "" : status.trim().toLowerCase(Locale.US);
    if ("paid".equals(normalized) || "confirmed".equals(normalized) || "completed".equals(normalized)) {
      return getString(R.string.payment_status_paid);
    }
    if ("failed".equals(normalized) || "cancelled".equals(normalized) || "canceled".equals(normalized) || "expired".equals(normalized)) {
      return getString(R.string.payment_status_failed);
    }
    return getString(R.string.payment_status_pending);
  }

  private String historyTypeLabel(String type) {
    // Unknown or missing types get the top-up label.
    String normalized = type == null ? "" : type.trim().toLowerCase(Locale.US);
    if ("daily_charge".equals(normalized)) {
      return getString(R.string.history_type_daily_charge);
    }
    if ("bonus_days".equals(normalized)) {
      return getString(R.string.history_type_bonus_days);
    }
    if ("service_event".equals(normalized)) {
      return getString(R.string.history_type_service_event);
    }
    return getString(R.string.history_type_topup);
  }

  private String deviceStatusLabel(String status) {
    String normalized = status == null ? "" : status.trim().toLowerCase(Locale.US);
    // Pending devices are shown as active and every other status as disabled.
    if ("active".equals(normalized) || "pending".equals(normalized)) {
      return getString(R.string.device_status_active);
    }
    return getString(R.string.device_status_disabled);
  }

  private String localizedRegionDisplayName(String regionCode, String displayName) {
    String safeCode = regionCode == null ? "" : regionCode.trim();
    String safeName = displayName == null ? "" : displayName.trim();
    // The GLOBAL code, or the server's own auto-selection name, shows as the localized auto label;
    // otherwise the display name is used, or the code when the name is blank.
    if ("GLOBAL".equalsIgnoreCase(safeCode) || "Автовыбор".equalsIgnoreCase(safeName)) {
      return getString(R.string.region_auto);
    }
    return safeName.isEmpty() ? safeCode : safeName;
  }

  private String regionDisplayNameWithFlag(String regionCode, String displayName) {
    String localizedName = localizedRegionDisplayName(regionCode, displayName);
    return regionFlag(regionCode, localizedName) + " " + localizedName;
  }

  private String regionFlag(String regionCode, String displayName) {
    String safeCode = regionCode == null ? "" : regionCode.trim().toUpperCase(Locale.US);
    String safeName = displayName == null ? "" : displayName.trim().toLowerCase(Locale.US);
    // GLOBAL or the localized auto name gets a globe; the listed two- and three-letter country
    // codes get their flag, and any other code falls back to the globe.
    if ("GLOBAL".equals(safeCode) || safeName.equals(getString(R.string.region_auto).toLowerCase(Locale.US))) {
      return "🌐";
    }
    switch (safeCode) {
      case "DE":
      case "DEU":
        return "🇩🇪";
      case "NL":
      case "NLD":
        return "🇳🇱";
      case "FI":
      case "FIN":
        return "🇫🇮";
      case "FR":
      case "FRA":
        return "🇫🇷";
      case "GB":
      case "UK":
      case "GBR":
        return "🇬🇧";
      case "IT":
      case "ITA":
        return "🇮🇹";
      case "ES":
      case "ESP":
        return "🇪🇸";
      case "PL":
      case "POL":
        return "🇵🇱";
      case "CZ":
      case "CZE":
        return "🇨🇿";
      case "SE":
      case "SWE":
        return "🇸🇪";
      case "NO":
      case "NOR":
        return "🇳🇴";
      case "TR":
      case "TUR":
        return "🇹🇷";
      case "US":
      case "USA":
        return "🇺🇸";
      case "KZ":
      case "KAZ":
        return "🇰🇿";
      case "GE":
      case "GEO":
        return "🇬🇪";
      case "AM":
      case "ARM":
        return "🇦🇲";
      case "AE":
      case "ARE":
        return "🇦🇪";
      case "LV":
      case "LVA":
        return "🇱🇻";
      case "LT":
      case "LTU":
        return "🇱🇹";
      case "EE":
      case "EST":
        return "🇪🇪";
      case "CH":
      case "CHE":
        return "🇨🇭";
      case "RU":
      case "RUS":
        return "🇷🇺";
      default:
        return "🌐";
    }
  }

  private String localizedApiErrorCode(String code) {
    // Returns null for unknown codes so formatApiError can fall back to the server message or the
    // status code.
    String safeCode = code == null ? "" : code.trim().toLowerCase(Locale.US);
    switch (safeCode) {
      case "platega_not_configured":
        return getString(R.string.api_error_platega_not_configured);
      case "subscription_required":
        return getString(R.string.api_error_subscription_required);
      case "billing_balance_required":
        return getString(R.string.api_error_billing_balance_required);
      case "mobile_session_invalid":
        return getString(R.string.api_error_mobile_session_invalid);
      case "plan_not_found":
        return getString(R.string.api_error_plan_not_found);
      case "payment_session_not_found":
        return getString(R.string.api_error_payment_session_not_found);
      case "trial_unavailable":
        return getString(R.string.api_error_trial_unavailable);
      case "trial_already_used":
        return getString(R.string.api_error_trial_already_used);
      case "device_not_found":
        return getString(R.string.api_error_device_not_found);
      case "device_limit_reached":
        return getString(R.string.api_error_device_limit_reached);
      case "referral_not_found":
        return getString(R.string.api_error_referral_not_found);
      case "referral_already_used":
        return getString(R.string.api_error_referral_already_used);
      case "referral_self_claim":
        return getString(R.string.api_error_referral_self_claim);
      case "transfer_invite_not_found":
        return getString(R.string.api_error_transfer_invite_not_found);
      case "transfer_invite_expired":
        return getString(R.string.api_error_transfer_invite_expired);
      case "transfer_invite_used":
        return getString(R.string.api_error_transfer_invite_used);
      case "transfer_invite_claim_failed":
      case "transfer_invite_busy":
        return getString(R.string.api_error_transfer_invite_busy);
      case "runtime_config_not_ready":
      case "runtime_identity_not_ready":
        return getString(R.string.api_error_runtime_not_ready);
      default:
        return null;
    }
  }

  private void connectVpn() {
    // A connect started by the user resets the reconnect budget and marks protection as wanted
    // before fetching a config.
    setProtectionDesired(true);
    resetAutoReconnectSupervisor();
    connectVpnWithFreshConfig(false);
  }

  private void connectVpnWithFreshConfig(boolean autoReconnect) {
    // Registers the device, issues a session for the selected region and hands its config to the
    // permission step; a missing config throws and ends as an error status.
    runAsync(getString(autoReconnect ? R.string.status_auto_reconnect_running : R.string.status_vpn_prepare), () -> {
      String token = requireToken();
      api().registerDevice(token, deviceUuid, deviceStableHash, "0.3.5", deviceInfo);
      JSONObject session = api().issueSession(token, deviceUuid, deviceStableHash, selectedRegionCode, "0.3.5", deviceInfo);
      sendTelemetryBestEffort(token, autoReconnect ? "vpn_auto_reconnect_requested" : "vpn_connect_requested", null, null);
      JSONObject config = JsonText.object(session, "config");
      if (config == null) {
        throw new IllegalStateException(getString(R.string.error_runtime_config_missing));
      }
      runOnMain(() -> requestVpnPermissionAndStart(config.toString()));
    });
  }

  private void requestVpnPermissionAndStart(String runtimeConfig) {
    // VpnService.prepare returns null once the user has granted VPN consent, so the service starts
    // at once; otherwise the consent activity runs first.
    Intent permissionIntent = VpnService.prepare(this);
    if (permissionIntent != null) {
      pendingRuntimeConfig = runtimeConfig;
      startActivityForResult(permissionIntent, VPN_PERMISSION_REQUEST);
    } else {
      startVpnService(runtimeConfig);
    }
  }

  private void startVpnService(String runtimeConfig) {
    // Traffic baselines are reset to the current counters before each start, so the supervisor
    // measures growth from this connection on.
    resetTrafficSupervisor();
    Intent intent = new Intent(this, FendezaVpnService.class)
      .setAction(FendezaVpnService.ACTION_CONNECT)
      .putExtra(FendezaVpnService.EXTRA_RUNTIME_CONFIG, runtimeConfig);
    startForegroundService(intent);
  }

  private void disconnectVpn() {
    // Marks the tunnel as off locally before the service confirms, so the indicator switches at
    // once.
    setProtectionDesired(false);
    resetAutoReconnectSupervisor();
    vpnConnected = false;
    updateProtectionIndicator();
    Intent intent = new Intent(this, FendezaVpnService.class).setAction(FendezaVpnService.ACTION_DISCONNECT);
    startService(intent);
  }

  private void setProtectionDesired(boolean desired) {
    // Persisted so that onCreate can read the value back after a restart.
    protectionDesired = desired;
    AppSettings.setProtectionDesired(this, desired);
  }

  private void updateProtectionIndicator() {
    if (protectionIndicatorView == null) {
      return;
    }
    // Green when connected and red otherwise; the receiver and the connect and disconnect paths
    // call this.
    GradientDrawable indicator = new GradientDrawable();
    indicator.setShape(GradientDrawable.OVAL);
    indicator.setColor(vpnConnected ? 0xff45e68a : 0xffff4d5e);
    indicator.setStroke(dp(2), vpnConnected ? 0xccb9ffd1 : 0xccffc1c8);
    protectionIndicatorView.setBackground(indicator);
    protectionIndicatorView.setContentDescription(getString(vpnConnected ? R.string.vpn_now_on : R.string.vpn_now_off));
    protectionIndicatorView.setElevation(dp(4));
  }

  private void resetAutoReconnectSupervisor() {
    // Cancels any pending reconnect and zeroes the attempt count, which allows three fresh
    // attempts.
    autoReconnectScheduled = false;
    autoReconnectAttempts = 0;
    mainHandler.removeCallbacks(autoReconnectRunnable);
    resetTrafficSupervisor();
  }

  private void resetTrafficSupervisor() {
    connectedSinceAtMs = 0;
    lastTrafficProgressAtMs = 0;
    // The snapshots take the current counters, so later growth is measured from this point.
    lastTrafficRxSnapshot = trafficRxBytes;
    lastTrafficTxSnapshot = trafficTxBytes;
    trafficProgressObserved = false;
  }

  private void updateConnectionSupervisor(String state, boolean trafficChanged) {
    // Drives stall detection from broadcasts: the first connected event stamps the start time,
    // each traffic event compares the counters with the previous snapshot, and a disconnected
    // event resets everything.
    long now = System.currentTimeMillis();
    if (VpnEvents.STATE_CONNECTED.equals(state)) {
      if (connectedSinceAtMs == 0) {
        connectedSinceAtMs = now;
        lastTrafficProgressAtMs = now;
        lastTrafficRxSnapshot = trafficRxBytes;
        lastTrafficTxSnapshot = trafficTxBytes;
        trafficProgressObserved = false;
      }
      if (trafficChanged) {
        // Growth in either direction counts as progress.
        boolean progressed = trafficRxBytes > lastTrafficRxSnapshot || trafficTxBytes > lastTrafficTxSnapshot;
        lastTrafficRxSnapshot = trafficRxBytes;
        lastTrafficTxSnapshot = trafficTxBytes;
        if (progressed) {
          lastTrafficProgressAtMs = now;
          trafficProgressObserved = true;
          // Real traffic proves the tunnel works, so the retry budget, any pending reconnect and
          // its status text are dropped here. Other banners stay.
          if (autoReconnectAttempts > 0 || autoReconnectScheduled) {
            setStatus("");
          }
          autoReconnectAttempts = 0;
          autoReconnectScheduled = false;
          mainHandler.removeCallbacks(autoReconnectRunnable);
        } else if (isTrafficStalled(now)) {
          scheduleAutoReconnect("traffic_stalled");
        }
      }
      // Connecting and error events leave the supervisor state as it is.
      return;
    }
    if (VpnEvents.STATE_DISCONNECTED.equals(state)) {
      resetTrafficSupervisor();
    }
  }

  private boolean isTrafficStalled(long now) {
    // A stall needs all of these: protection wanted, a connected tunnel, at least one earlier
    // growth, the grace period since connect and the threshold since the last growth.
    return protectionDesired
      && vpnConnected
      && trafficProgressObserved
      && connectedSinceAtMs > 0
      && now - connectedSinceAtMs >= TRAFFIC_STALL_GRACE_MS
      && now - lastTrafficProgressAtMs >= TRAFFIC_STALL_THRESHOLD_MS;
  }

  private boolean scheduleAutoReconnect(String reason) {
    // Returns true only when a new reconnect was posted; it returns false when protection is off,
    // a reconnect is already pending or the attempt limit is reached.
    if (!protectionDesired || autoReconnectScheduled) {
      return false;
    }
    // At the limit, a sticky failure is shown and the blocking telemetry call runs on the worker
    // thread.
    if (autoReconnectAttempts >= AUTO_RECONNECT_MAX_ATTEMPTS) {
      autoReconnectScheduled = false;
      setStickyStatus(R.string.status_auto_reconnect_failed);
      executorService.execute(() -> {
        try {
          sendTelemetryBestEffort(requireToken(), "vpn_auto_reconnect_limit_reached", null, new JSONObject().put("reason", reason));
        } catch (Exception ignored) {
        }
      });
      return false;
    }
    autoReconnectAttempts += 1;
    autoReconnectScheduled = true;
    // Example: the second attempt waits min(30 s, 3 s × 2) = 6 s.
    long delay = Math.min(
      AUTO_RECONNECT_MAX_DELAY_MS,
      AUTO_RECONNECT_BASE_DELAY_MS * autoReconnectAttempts
    );
    setStickyStatus(R.string.status_auto_reconnect_scheduled, autoReconnectAttempts, AUTO_RECONNECT_MAX_ATTEMPTS);
    // Removing first keeps at most one reconnect posted.
    mainHandler.removeCallbacks(autoReconnectRunnable);
    mainHandler.postDelayed(autoReconnectRunnable, delay);
    return true;
  }

  private void executeAutoReconnect() {
    // Runs on the main thread when the delay ends; the reconnect is skipped if protection was
    // turned off meanwhile or the tunnel is connected and moving traffic again. Attempts are not
    // reset here, so repeated failures still reach the limit.
    autoReconnectScheduled = false;
    if (!protectionDesired) {
      return;
    }
    if (vpnConnected && !isTrafficStalled(System.currentTimeMillis())) {
      setStatus("");
      return;
    }
    connectVpnWithFreshConfig(true);
  }

  private ApiClient api() {
    // A new client is made for every call, so a changed base URL takes effect at once.
    return new ApiClient(loadBaseUrl());
  }

  private String requireToken() throws Exception {
    String token = readStoredTokenQuietly();
    if (token == null || token.trim().isEmpty()) {
      // The thrown message is the localized log-in-again text, which runAsync shows through the
      // generic error status.
      throw new IllegalStateException(getString(R.string.error_login_again));
    }
    return token;
  }

  private void sendTelemetryBestEffort(String token, String eventType, Integer latencyMs, JSONObject payload) {
    try {
      // Blocking call; every caller invokes it from the worker thread.
      api().telemetry(token, deviceUuid, eventType, latencyMs, payload);
    } catch (Exception ignored) {
      // Telemetry must not break user-facing flows.
    }
  }

  private void runAsync(String busyStatus, ThrowingRunnable task) {
    // Shows the busy text and runs the task on the worker; API errors go through
    // handleApiException, and any other failure becomes a sticky error carrying the exception
    // message.
    setStatus(busyStatus);
    executorService.execute(() -> {
      try {
        task.run();
        // This clear is posted after the task's own main-thread work and compares the text when it
        // runs, so a message the task sets is not removed by it.
        clearStatusIfMatches(busyStatus);
      } catch (ApiException exception) {
        runOnMain(() -> handleApiException(exception));
      } catch (Exception exception) {
        runOnMain(() -> setStickyStatus(R.string.error_generic, exception.getMessage()));
      }
    });
  }

  private void handleApiException(ApiException exception) {
    // A session-invalid 401 wipes the local session and the cached state and reruns the bootstrap;
    // any other API error becomes a sticky message.
    if (isRecoverableMobileSessionError(exception)) {
      sessionStore.clear();
      lastMobileState = null;
      lastLocations = new JSONArray();
      pendingPaymentOrderId = null;
      setStatus(R.string.status_session_refreshing);
      renderInitialState();
      return;
    }
    setStickyStatus(formatApiError(exception));
  }

  private boolean isRecoverableMobileSessionError(ApiException exception) {
    // Only a 401 whose JSON body has the error mobile_session_invalid, in any letter case, is
    // recoverable; unparsable bodies are not.
    if (exception.getStatusCode() != 401) {
      return false;
    }
    String code = "";
    try {
      JSONObject payload = new JSONObject(exception.getResponseBody() == null ? "" : exception.getResponseBody());
      code = payload.optString("error", "");
    } catch (Exception ignored) {
    }
    return "mobile_session_invalid".equalsIgnoreCase(code);
  }

  private String formatApiError(ApiException exception) {
    // Tries, in order, a localized error code, the server message (rewritten when it holds
    // validation JSON) and the raw code; a non-JSON body may still be validation JSON. Otherwise
    // the HTTP status picks the text: for example, 503 gives the temporary server error, and 409
    // gives the code text with HTTP 409.
    String body = exception.getResponseBody();
    try {
      JSONObject payload = new JSONObject(body == null ? "" : body);
      String code = payload.optString("error", "");
      if (!code.trim().isEmpty()) {
        String localized = localizedApiErrorCode(code);
        if (localized != null) {
          return localized;
        }
      }
      String message = payload.optString("message", "");
      if (!message.trim().isEmpty()) {
        String validationMessage = formatValidationJson(message);
        return validationMessage == null ? message : validationMessage;
      }
      if (!code.trim().isEmpty()) {
        return getString(R.string.error_server_code, code);
      }
    } catch (Exception ignored) {
      String validationMessage = formatValidationJson(body);
      if (validationMessage != null) {
        return validationMessage;
      }
    }
    if (exception.getStatusCode() == 404) {
      return getString(R.string.error_service_unavailable_update_backend);
    }
    if (exception.getStatusCode() == 401) {
      return getString(R.string.error_invalid_email_or_password);
    }
    if (exception.getStatusCode() >= 500) {
      return getString(R.string.error_server_temporary);
    }
    return getString(R.string.error_server_code, "HTTP " + exception.getStatusCode());
  }

  private String validateCredentials(String email, String password) {
    // Returns one combined message when both email and password are bad, otherwise the single
    // problem, or null when both pass.
    boolean invalidEmail = email.trim().isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches();
    boolean shortPassword = password == null || password.length() < 8;
    if (invalidEmail && shortPassword) {
      return getString(R.string.validation_email_password);
    }
    if (invalidEmail) {
      return getString(R.string.validation_email);
    }
    if (shortPassword) {
      return getString(R.string.validation_password_length);
    }
    return null;
  }

  private String formatValidationJson(String body) {
    // Accepts a bare JSON array of issues, or an object holding an issues or validation array; any
    // other shape or unparsable text gives null.
    if (body == null || body.trim().isEmpty()) {
      return null;
    }
    String trimmed = body.trim();
    try {
      JSONArray issues;
      if (trimmed.startsWith("[")) {
        issues = new JSONArray(trimmed);
      } else {
        JSONObject object = new JSONObject(trimmed);
        issues = object.optJSONArray("issues");
        if (issues == null) {
          issues = object.optJSONArray("validation");
        }
      }
      return issues == null ? null : formatValidationIssues(issues);
    } catch (Exception ignored) {
      return null;
    }
  }

  private String formatValidationIssues(JSONArray issues) {
    // The last element of an issue's path, when there is one, names the field in place of its
    // validation value; for example, path [body, email] flags an email issue. Issues that name no
    // known field give the generic check-data text.
    boolean emailIssue = false;
    boolean passwordIssue = false;
    for (int i = 0; i < issues.length(); i += 1) {
      JSONObject issue = issues.optJSONObject(i);
      if (issue == null) continue;
      String validation = issue.optString("validation", "");
      JSONArray path = issue.optJSONArray("path");
      if (path != null && path.length() > 0) {
        validation = path.optString(path.length() - 1, validation);
      }
      if ("email".equalsIgnoreCase(validation)) {
        emailIssue = true;
      }
      if ("password".equalsIgnoreCase(validation)) {
        passwordIssue = true;
      }
    }
    if (emailIssue && passwordIssue) {
      return getString(R.string.validation_email_password);
    }
    if (emailIssue) {
      return getString(R.string.validation_email);
    }
    if (passwordIssue) {
      return getString(R.string.validation_password_length);
    }
    return getString(R.string.validation_check_data);
  }

  private String formatMoneyRub(double amount) {
    // Formats through the money_rub resource with the amount as a double.
    return getString(R.string.money_rub, amount);
  }

  private String formatMoneyMinor(long amountMinor, String currency) {
    // Minor units are divided by 100: 12345 with RUB uses the ruble resource for 123.45, while
    // another currency gives 123.45 followed by the code, using the device locale's decimal mark.
    // Long.MIN_VALUE marks a missing amount and shows a dash.
    if (amountMinor == Long.MIN_VALUE) {
      return getString(R.string.placeholder_dash);
    }
    String safeCurrency = currency == null ? "" : currency.trim();
    if (!"RUB".equalsIgnoreCase(safeCurrency)) {
      return String.format(Locale.getDefault(), "%.2f %s", amountMinor / 100.0, currency == null ? "" : currency);
    }
    return formatMoneyRub(amountMinor / 100.0);
  }

  private long billingBalanceMinor(JSONObject billing) {
    // Looks for balanceMinor at the top level, then in account, billing, lifecycle.accountBalance
    // and accountBalance; Long.MIN_VALUE means none was found.
    long direct = optLongValue(billing, "balanceMinor");
    if (direct != Long.MIN_VALUE) {
      return direct;
    }
    long account = optLongValue(JsonText.object(billing, "account"), "balanceMinor");
    if (account != Long.MIN_VALUE) {
      return account;
    }
    long billingBalance = optLongValue(JsonText.object(billing, "billing"), "balanceMinor");
    if (billingBalance != Long.MIN_VALUE) {
      return billingBalance;
    }
    long lifecycleAccount = optLongValue(JsonText.object(JsonText.object(billing, "lifecycle"), "accountBalance"), "balanceMinor");
    if (lifecycleAccount != Long.MIN_VALUE) {
      return lifecycleAccount;
    }
    return optLongValue(JsonText.object(billing, "accountBalance"), "balanceMinor");
  }

  private int accountRemainingDaysEstimate(JSONObject billing) {
    // account.remainingDaysEstimate wins and is clamped to 0 or more; otherwise lifecycle.account
    // is used with -1 as not found, so callers treat any negative value as no estimate.
    int direct = optIntValue(JsonText.object(billing, "account"), "remainingDaysEstimate", Integer.MIN_VALUE);
    if (direct != Integer.MIN_VALUE) {
      return Math.max(0, direct);
    }
    return Math.max(-1, optIntValue(JsonText.object(JsonText.object(billing, "lifecycle"), "account"), "remainingDaysEstimate", -1));
  }

  private String billingCurrency(JSONObject billing) {
    // Same search order as billingBalanceMinor, defaulting to RUB when no currency is found.
    String direct = JsonText.string(billing, "currency", "").trim();
    if (!direct.isEmpty()) {
      return direct;
    }
    String account = JsonText.string(JsonText.object(billing, "account"), "currency", "").trim();
    if (!account.isEmpty()) {
      return account;
    }
    String billingCurrency = JsonText.string(JsonText.object(billing, "billing"), "currency", "").trim();
    if (!billingCurrency.isEmpty()) {
      return billingCurrency;
    }
    String lifecycleAccount = JsonText.string(JsonText.object(JsonText.object(billing, "lifecycle"), "accountBalance"), "currency", "").trim();
    if (!lifecycleAccount.isEmpty()) {
      return lifecycleAccount;
    }
    String accountBalance = JsonText.string(JsonText.object(billing, "accountBalance"), "currency", "").trim();
    return accountBalance.isEmpty() ? "RUB" : accountBalance;
  }

  private JSONObject lifecycleSubscription(JSONObject billing) {
    // Prefers lifecycle.subscription and falls back to a top-level subscription; the result may be
    // null.
    JSONObject lifecycle = JsonText.object(billing, "lifecycle");
    JSONObject subscription = JsonText.object(lifecycle, "subscription");
    return subscription == null ? JsonText.object(billing, "subscription") : subscription;
  }

  private long lifecycleDailyPriceMinor(JSONObject billing) {
    return optLongValue(lifecycleSubscription(billing), "dailyPriceMinor");
  }

  private int billingActiveDeviceCount(JSONObject billing, int fallback) {
    // Prefers devices.activeCount, then the lifecycle subscription's activeDeviceCount, then a
    // top-level count or the fallback; negative values become 0.
    int fromDevices = optIntValue(JsonText.object(billing, "devices"), "activeCount", Integer.MIN_VALUE);
    if (fromDevices != Integer.MIN_VALUE) {
      return Math.max(0, fromDevices);
    }
    int fromSubscription = optIntValue(lifecycleSubscription(billing), "activeDeviceCount", Integer.MIN_VALUE);
    if (fromSubscription != Integer.MIN_VALUE) {
      return Math.max(0, fromSubscription);
    }
    return Math.max(0, optIntValue(billing, "activeDeviceCount", fallback));
  }

  private int billingDeviceLimit(JSONObject billing, int fallback) {
    // Same order with devices.limit and deviceLimit; every result is at least 1.
    int fromDevices = optIntValue(JsonText.object(billing, "devices"), "limit", Integer.MIN_VALUE);
    if (fromDevices != Integer.MIN_VALUE) {
      return Math.max(1, fromDevices);
    }
    int fromSubscription = optIntValue(lifecycleSubscription(billing), "deviceLimit", Integer.MIN_VALUE);
    if (fromSubscription != Integer.MIN_VALUE) {
      return Math.max(1, fromSubscription);
    }
    return Math.max(1, optIntValue(billing, "deviceLimit", fallback));
  }

  private long optLongValue(JSONObject source, String key) {
    // Numbers are truncated to long, and strings are parsed after trimming; missing, null or
    // unparsable values give Long.MIN_VALUE.
    if (source == null || !source.has(key) || source.isNull(key)) {
      return Long.MIN_VALUE;
    }
    Object value = source.opt(key);
    if (value instanceof Number) {
      return ((Number) value).longValue();
    }
    try {
      return Long.parseLong(String.valueOf(value).trim());
    } catch (Exception ignored) {
      return Long.MIN_VALUE;
    }
  }

  private int optIntValue(JSONObject source, String key, int fallback) {
    // Works like optLongValue but returns the caller's fallback; a numeric 2.9 becomes 2.
    if (source == null || !source.has(key) || source.isNull(key)) {
      return fallback;
    }
    Object value = source.opt(key);
    if (value instanceof Number) {
      return ((Number) value).intValue();
    }
    try {
      return Integer.parseInt(String.valueOf(value).trim());
    } catch (Exception ignored) {
      return fallback;
    }
  }

  private String currentDeviceModelLabel() {
    // Joins manufacturer, model and OS version from deviceInfo, skipping blanks, as in
    // manufacturer model · Android 14; the result is just Android when all are empty.
    String manufacturer = JsonText.string(deviceInfo, "manufacturer", "").trim();
    String model = JsonText.string(deviceInfo, "model", "").trim();
    String osVersion = JsonText.string(deviceInfo, "osVersion", "").trim();
    StringBuilder label = new StringBuilder();
    if (!manufacturer.isEmpty()) {
      label.append(manufacturer);
    }
    if (!model.isEmpty()) {
      if (label.length() > 0) {
        label.append(' ');
      }
      label.append(model);
    }
    if (!osVersion.isEmpty()) {
      if (label.length() > 0) {
        label.append(" · ");
      }
      label.append("Android ").append(osVersion);
    }
    return label.length() == 0 ? "Android" : label.toString();
  }

  private String formatLifecycleDate(String value) {
    // Parses ISO-8601 instants and shows them in Moscow time with an MSK suffix, so 09:00 UTC
    // shows as 12:00 MSK; blank, null or dash gives a dash, and unparsable text is returned as it
    // is.
    String safeValue = value == null ? "" : value.trim();
    if (safeValue.isEmpty() || "null".equalsIgnoreCase(safeValue) || getString(R.string.placeholder_dash).equals(safeValue)) {
      return getString(R.string.placeholder_dash);
    }
    try {
      Instant instant = Instant.parse(safeValue);
      String formatted = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm", Locale.getDefault())
        .withZone(DISPLAY_TIME_ZONE)
        .format(instant);
      return formatted + " MSK";
    } catch (Exception ignored) {
      return safeValue;
    }
  }

  private boolean isLifecycleSubscriptionActive(JSONObject subscription) {
    // Only the status active counts, in any letter case.
    return subscription != null && "active".equalsIgnoreCase(subscription.optString("status", ""));
  }

  private boolean isLifecycleSubscriptionReady(JSONObject subscription) {
    if (subscription == null) {
      return false;
    }
    String status = subscription.optString("status", "");
    // Both ready and balance_ready count as ready, in any letter case.
    return "ready".equalsIgnoreCase(status) || "balance_ready".equalsIgnoreCase(status);
  }

  private String lifecycleStatusLabel(String status) {
    // Unknown statuses, including an empty one, show as disabled.
    String normalized = status == null ? "" : status.trim().toLowerCase(Locale.US);
    if ("active".equals(normalized)) {
      return getString(R.string.service_status_active);
    }
    if ("ready".equals(normalized) || "balance_ready".equals(normalized)) {
      return getString(R.string.service_status_ready);
    }
    if ("insufficient_funds".equals(normalized)) {
      return getString(R.string.service_status_insufficient_funds);
    }
    return getString(R.string.service_status_disabled);
  }

  private String formatPlanPeriod(int periodDays, double periodMonths) {
    // A positive periodDays wins; otherwise months become days at 30 per month, with at least 1
    // day. Whole multiples of 30 read as months: 60 days gives 2 months, and 1.5 months gives 45
    // days.
    int days = periodDays > 0 ? periodDays : Math.max(1, Math.round((float) (periodMonths * 30.0)));
    if (days % 30 == 0) {
      int months = days / 30;
      return getResources().getQuantityString(R.plurals.plan_period_months, months, months);
    }
    return getResources().getQuantityString(R.plurals.plan_period_days, days, days);
  }

  private String formatTrafficBytes(long bytes) {
    // Divides by 1024 until the value is under 1024 or the unit reaches TB: 500 gives 500 B and
    // 1536 gives 1.5 KB; negative counts show as 0 B.
    double value = Math.max(0, bytes);
    String[] units = {"B", "KB", "MB", "GB", "TB"};
    int unitIndex = 0;
    while (value >= 1024.0 && unitIndex < units.length - 1) {
      value /= 1024.0;
      unitIndex++;
    }
    if (unitIndex == 0) {
      return String.format(Locale.getDefault(), "%.0f %s", value, units[unitIndex]);
    }
    return String.format(Locale.getDefault(), "%.1f %s", value, units[unitIndex]);
  }

  private String regionStatusDot(String status) {
    String normalized = status == null ? "" : status.trim().toLowerCase(Locale.US);
    if ("healthy".equals(normalized)) return "●";
    if ("degraded".equals(normalized)) return "●";
    if ("unavailable".equals(normalized)) return "●";
    return "●";
  }

  private String regionStatusLabel(String status) {
    // Unknown statuses get the unknown label.
    String normalized = status == null ? "" : status.trim().toLowerCase(Locale.US);
    if ("healthy".equals(normalized)) return getString(R.string.region_status_healthy);
    if ("degraded".equals(normalized)) return getString(R.string.region_status_degraded);
    if ("unavailable".equals(normalized)) return getString(R.string.region_status_unavailable);
    return getString(R.string.region_status_unknown);
  }

  private String regionLatencyLabel(JSONObject item) {
    // A zero or missing latency adds nothing; otherwise a separator and the millisecond text are
    // appended.
    int latencyMs = item == null ? 0 : item.optInt("latencyMs", 0);
    if (latencyMs <= 0) return "";
    return " · " + getString(R.string.region_latency_ms, latencyMs);
  }

  private void startNetworkSnapshotPolling() {
    // Starts polling once, and only when a token is stored; the first refresh comes after one full
    // interval.
    if (networkSnapshotPollingEnabled || sessionStore == null) return;
    String token = readStoredTokenQuietly();
    if (token == null || token.trim().isEmpty()) return;
    networkSnapshotPollingEnabled = true;
    mainHandler.removeCallbacks(networkSnapshotRunnable);
    mainHandler.postDelayed(networkSnapshotRunnable, NETWORK_SNAPSHOT_REFRESH_MS);
  }

  private void stopNetworkSnapshotPolling() {
    // Called on pause and when the token is gone.
    networkSnapshotPollingEnabled = false;
    mainHandler.removeCallbacks(networkSnapshotRunnable);
  }

  private void refreshNetworkSnapshot(boolean reschedule) {
    // Fetches the snapshot on the worker and probes region latencies there, then updates the cache
    // on the main thread and redraws the servers screen if it is shown; a failure still schedules
    // the next attempt.
    String token = sessionStore == null ? null : readStoredTokenQuietly();
    if (token == null || token.trim().isEmpty()) {
      stopNetworkSnapshotPolling();
      return;
    }
    executorService.execute(() -> {
      try {
        JSONObject snapshot = api().networkSnapshot(token);
        JSONArray regions = JsonText.array(snapshot, "regions");
        measureRegionLatencies(regions);
        runOnMain(() -> {
          lastNetworkSnapshot = snapshot;
          // An empty region list keeps the previous locations.
          if (regions.length() > 0) {
            lastLocations = regions;
          }
          if ("servers".equals(currentScreen)) {
            renderServers();
          }
          scheduleNextNetworkSnapshot(reschedule);
        });
      } catch (Exception ignored) {
        runOnMain(() -> scheduleNextNetworkSnapshot(reschedule));
      }
    });
  }

  private void scheduleNextNetworkSnapshot(boolean reschedule) {
    // Nothing is re-posted once polling has stopped, so a fetch that finishes after onPause does
    // not restart the cycle.
    if (!reschedule || !networkSnapshotPollingEnabled) return;
    mainHandler.removeCallbacks(networkSnapshotRunnable);
    mainHandler.postDelayed(networkSnapshotRunnable, NETWORK_SNAPSHOT_REFRESH_MS);
  }

  private String readStoredTokenQuietly() {
    // Any store error counts as no token.
    try {
      return sessionStore == null ? null : sessionStore.getToken();
    } catch (Exception ignored) {
      return null;
    }
  }

  private void measureRegionLatencies(JSONArray regions) {
    // Probes each region's probeHost on port 443 unless the host names its own port, and writes
    // latencyMs into the same JSON objects that regionLatencyLabel later reads; probes run one
    // after another, each taking up to the connect timeout.
    for (int i = 0; i < regions.length(); i += 1) {
      JSONObject region = regions.optJSONObject(i);
      if (region == null) continue;
      String host = region.optString("probeHost", "").trim();
      if (host.isEmpty() || "null".equalsIgnoreCase(host)) continue;
      int latencyMs = measureTcpLatency(host, 443);
      if (latencyMs > 0) {
        try {
          region.put("latencyMs", latencyMs);
        } catch (Exception ignored) {
        }
      }
    }
  }

  private int measureTcpLatency(String host, int port) {
    String safeHost = host == null ? "" : host.trim();
    if (safeHost.isEmpty()) return 0;
    // A host with exactly one colon after its first character is split into host and port, so
    // node:8443 probes port 8443; IPv6 text with several colons is kept whole, and an unparsable
    // port keeps the given one.
    if (safeHost.indexOf(':') > 0 && safeHost.indexOf(':') == safeHost.lastIndexOf(':')) {
      String[] parts = safeHost.split(":", 2);
      safeHost = parts[0];
      try {
        port = Integer.parseInt(parts[1]);
      } catch (Exception ignored) {
      }
    }
    long startedAt = System.currentTimeMillis();
    try (Socket socket = new Socket()) {
      socket.connect(new InetSocketAddress(safeHost, port), NETWORK_LATENCY_TIMEOUT_MS);
      // Success gives at least 1 ms, so callers can use 0 to mean failure.
      return Math.max(1, (int) (System.currentTimeMillis() - startedAt));
    } catch (Exception ignored) {
      return 0;
    }
  }

  private void addAppUpdateCardIfNeeded() {
    // Adds an update card only when the release payload has both update and latest and
    // update.isAvailable is true; the title depends on isRequired.
    JSONObject release = lastAppRelease;
    JSONObject update = JsonText.object(release, "update");
    JSONObject latest = JsonText.object(release, "latest");
    if (update == null || latest == null || !update.optBoolean("isAvailable", false)) {
      return;
    }
    boolean required = update.optBoolean("isRequired", false);
    LinearLayout card = cardContainer();
    card.addView(sectionTitle(getString(required ? R.string.app_update_required_title : R.string.app_update_available_title)));
    card.addView(textLine(getString(
      R.string.app_update_version_line,
      "0.3.5",
      latest.optString("versionName", getString(R.string.placeholder_dash))
    )));
    card.addView(textLine(getString(
      R.string.app_update_xray_line,
      "26.5.3",
      latest.optString("xrayCoreVersion", getString(R.string.placeholder_dash))
    )));
    JSONArray notes = localizedReleaseNotes(latest);
    for (int i = 0; i < notes.length(); i += 1) {
      String note = notes.optString(i, "").trim();
      if (!note.isEmpty()) {
        card.addView(textLine("• " + note));
      }
    }
    Button updateButton = primaryButton(getString(R.string.button_update_app));
    updateButton.setOnClickListener(view -> openAppUpdate(latest));
    card.addView(updateButton, matchWrap());
    contentLayout.addView(card, matchWrap());
  }

  private JSONArray localizedReleaseNotes(JSONObject latest) {
    // Picks the notes for the device language, then Russian, then English, and otherwise an empty
    // list.
    JSONObject notes = JsonText.object(latest, "releaseNotes");
    if (notes == null) {
      return new JSONArray();
    }
    String language = Locale.getDefault().getLanguage();
    JSONArray selected = notes.optJSONArray(language);
    if (selected != null) {
      return selected;
    }
    selected = notes.optJSONArray("ru");
    return selected == null ? (notes.optJSONArray("en") == null ? new JSONArray() : notes.optJSONArray("en")) : selected;
  }

  private void openAppUpdate(JSONObject latest) {
    // Opens the APK URL in a browsable activity; a missing URL or no matching handler gives a
    // sticky error.
    String url = JsonText.string(latest, "apkUrl", "").trim();
    if (url.isEmpty()) {
      setStickyStatus(R.string.error_app_update_url_missing);
      return;
    }
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    intent.addCategory(Intent.CATEGORY_BROWSABLE);
    try {
      startActivity(intent);
    } catch (Exception exception) {
      setStickyStatus(R.string.error_generic, exception.getMessage());
    }
  }

  private void updateTrafficLine() {
    // Updates only the text of the line drawn by the last renderVpn, and does nothing when another
    // screen is shown.
    TextView view = trafficLineView;
    if (view == null) {
      return;
    }
    view.setText(getString(
      R.string.label_traffic,
      formatTrafficBytes(trafficRxBytes),
      formatTrafficBytes(trafficTxBytes)
    ));
  }

  private Bitmap createQrBitmap(String content, int sizePx) {
    // Draws the ZXing bit matrix pixel by pixel at no less than 180 dp; an encoding failure
    // returns a 1×1 bitmap, so callers need no null check.
    int safeSize = Math.max(dp(180), sizePx);
    try {
      BitMatrix matrix = new MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, safeSize, safeSize);
      Bitmap bitmap = Bitmap.createBitmap(safeSize, safeSize, Bitmap.Config.ARGB_8888);
      for (int y = 0; y < safeSize; y += 1) {
        for (int x = 0; x < safeSize; x += 1) {
          bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
        }
      }
      return bitmap;
    } catch (Exception exception) {
      return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    }
  }

  private void runOnMain(Runnable task) {
    // Always posts, even when called on the main thread, so the task runs after the current
    // message finishes.
    mainHandler.post(task);
  }

  private void showPendingAppUpdateNotice() {
    // Shown at most once, after the first completed state load.
    String versionName = pendingAppUpdateNoticeVersion;
    if (versionName == null || versionName.trim().isEmpty()) {
      return;
    }
    String safeVersion = versionName.trim();
    pendingAppUpdateNoticeVersion = null;
    setStickyStatus(R.string.status_app_updated, safeVersion);
  }

  private void setStatus(String text) {
    setStatus(text, false);
  }

  private void setStickyStatus(String text) {
    setStatus(text, true);
  }

  private void setStatus(String text, boolean sticky) {
    // A sticky call with text locks the banner, and any non-sticky call, including an empty one,
    // unlocks it; empty text hides the banner.
    runOnMain(() -> {
      String safeText = text == null ? "" : text.trim();
      statusLocked = sticky && !safeText.isEmpty();
      statusView.setText(safeText);
      statusView.setVisibility(safeText.isEmpty() ? View.INVISIBLE : View.VISIBLE);
    });
  }

  private void setStatus(int resId, Object... args) {
    // Formats a string resource and shows it as a non-sticky status.
    setStatus(getString(resId, args));
  }

  private void setStickyStatus(int resId, Object... args) {
    setStickyStatus(getString(resId, args));
  }

  private void clearStatus() {
    // Hides the banner unless a sticky message is locked in.
    runOnMain(() -> {
      if (statusLocked) {
        return;
      }
      statusView.setText("");
      statusView.setVisibility(View.INVISIBLE);
    });
  }

  private void clearStatusIfMatches(String expectedText) {
    runOnMain(() -> {
      if (statusLocked) {
        return;
      }
      CharSequence current = statusView.getText();
      String currentText = current == null ? "" : current.toString();
      // Compares against the trimmed expected text, matching how setStatus stores text.
      String expected = expectedText == null ? "" : expectedText.trim();
      if (currentText.equals(expected)) {
        statusView.setText("");
        statusView.setVisibility(View.INVISIBLE);
      }
    });
  }

  private void applySystemInsets() {
    // Side and top insets go to the root padding, while the bottom inset goes to the scrolling
    // content's padding, so the last items can scroll above the navigation bar or keyboard; from
    // API 30 the keyboard inset is included.
    rootLayout.setOnApplyWindowInsetsListener((view, insets) -> {
      int left;
      int top;
      int right;
      int bottom;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        Insets systemInsets = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
        left = systemInsets.left;
        top = systemInsets.top;
        right = systemInsets.right;
        bottom = systemInsets.bottom;
      } else {
        left = insets.getSystemWindowInsetLeft();
        top = insets.getSystemWindowInsetTop();
        right = insets.getSystemWindowInsetRight();
        bottom = insets.getSystemWindowInsetBottom();
      }
      view.setPadding(dp(18) + left, dp(18) + top, dp(18) + right, dp(18));
      contentLayout.setPadding(0, dp(14), 0, dp(96) + bottom);
      return insets;
    });
    rootLayout.requestApplyInsets();
  }

  private void replaceContentAfterToolbar() {
    // Keeps the first toolbarChildCount children (the tab row) and removes every view after them.
    while (contentLayout.getChildCount() > toolbarChildCount) {
      contentLayout.removeViewAt(toolbarChildCount);
    }
  }

  /**
   * Filled green-to-gold gradient button with bold white text and no forced capitals.
   */
  private Button primaryButton(String text) {
    Button button = new Button(this);
    button.setText(text);
    button.setAllCaps(false);
    button.setTextColor(Color.WHITE);
    button.setTextSize(15);
    button.setTypeface(Typeface.DEFAULT_BOLD);
    button.setPadding(dp(14), dp(12), dp(14), dp(12));
    button.setBackground(gradientBackground(0xff159764, 0xff23c58b, 0xffe3c75d, dp(8)));
    return button;
  }

  /**
   * Translucent outlined button used for less prominent actions; serverButton builds on it.
   */
  private Button secondaryButton(String text) {
    Button button = new Button(this);
    button.setText(text);
    button.setAllCaps(false);
    button.setTextColor(0xffeaf7ef);
    button.setTextSize(14);
    button.setPadding(dp(14), dp(11), dp(14), dp(11));
    button.setBackground(roundedBackground(0x33253a34, 0x664ea87f, dp(8)));
    return button;
  }

  private Button serverButton(String text, String health, boolean selected) {
    // Keeps the secondary styling but replaces the background with a health color and turns the
    // text white when selected.
    Button button = secondaryButton(text);
    button.setGravity(Gravity.CENTER);
    button.setBackground(serverButtonBackground(health, selected));
    button.setTextColor(selected ? Color.WHITE : 0xffeaf7ef);
    return button;
  }

  private Button bigActionButton(String text) {
    // Both the TextView and the View minimum heights are set to 76 dp.
    Button button = primaryButton(text);
    button.setTextSize(22);
    button.setMinHeight(dp(76));
    button.setMinimumHeight(dp(76));
    return button;
  }

  private void addTabButton(
    LinearLayout parent,
    int iconRes,
    int contentDescriptionRes,
    String tag,
    View.OnClickListener listener
  ) {
    // Each tab takes an equal share of the width; the first four get a 1 mm right margin and the
    // fifth none. The tag is what updateTabState compares with currentScreen.
    boolean selected = tag.equals(currentScreen);
    ImageButton button = new ImageButton(this);
    button.setTag(tag);
    button.setImageResource(iconRes);
    button.setContentDescription(getString(contentDescriptionRes));
    button.setScaleType(ImageView.ScaleType.CENTER);
    button.setPadding(dp(13), dp(13), dp(13), dp(13));
    button.setBackground(tabBackground(selected));
    button.setColorFilter(selected ? Color.WHITE : 0xffb7c9c0);
    button.setOnClickListener(listener);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(58), 1);
    if (parent.getChildCount() < 4) {
      params.setMargins(0, 0, mm(1f), 0);
    }
    parent.addView(button, params);
  }

  private void updateTabState() {
    // Screens without a tab, such as devices and referral, leave every tab unselected.
    if (tabsLayout == null) {
      return;
    }
    for (int i = 0; i < tabsLayout.getChildCount(); i += 1) {
      View child = tabsLayout.getChildAt(i);
      if (!(child instanceof ImageButton)) {
        continue;
      }
      boolean selected = currentScreen.equals(String.valueOf(child.getTag()));
      child.setBackground(tabBackground(selected));
      ((ImageButton) child).setColorFilter(selected ? Color.WHITE : 0xffb7c9c0);
      ((ImageButton) child).setSelected(selected);
    }
  }

  private GradientDrawable tabBackground(boolean selected) {
    // The selected tab gets a brighter fill and a 2 dp stroke instead of 1 dp.
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(selected ? 0x664bd19a : 0x33253a34);
    drawable.setCornerRadius(dp(8));
    drawable.setStroke(dp(selected ? 2 : 1), selected ? 0xff89e8b5 : 0x664ea87f);
    return drawable;
  }

  private TextView sectionTitle(String text) {
    TextView title = new TextView(this);
    title.setText(text);
    title.setTextSize(22);
    title.setTypeface(Typeface.DEFAULT_BOLD);
    title.setTextColor(Color.WHITE);
    title.setPadding(0, dp(10), 0, dp(8));
    return title;
  }

  private TextView textLine(String text) {
    TextView line = new TextView(this);
    line.setText(text);
    line.setTextSize(15);
    line.setTextColor(0xffd7e7de);
    line.setPadding(0, dp(5), 0, dp(5));
    return line;
  }

  private TextView versionLink() {
    // Tapping the version line opens the release notes screen.
    TextView link = textLine(getString(R.string.release_link, "0.3.5"));
    link.setGravity(Gravity.CENTER);
    link.setTextColor(0xff89e8b5);
    link.setTypeface(Typeface.DEFAULT_BOLD);
    link.setPadding(0, dp(18), 0, dp(4));
    link.setOnClickListener(view -> renderReleaseNotes());
    return link;
  }

  private LinearLayout cardContainer() {
    // Vertical rounded card used to group related lines and buttons.
    LinearLayout card = new LinearLayout(this);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setPadding(dp(16), dp(12), dp(16), dp(16));
    card.setBackground(roundedBackground(0x66303a35, 0x8878d6a6, dp(8)));
    return card;
  }

  private void styleInput(EditText input, String hint) {
    // Single-line dark input with a light hint color.
    input.setHint(hint);
    input.setSingleLine(true);
    input.setTextColor(Color.WHITE);
    input.setHintTextColor(0xff8eb2a3);
    input.setPadding(dp(14), dp(10), dp(14), dp(10));
    input.setBackground(roundedBackground(0x77101920, 0x5564f2b9, dp(8)));
  }

  private GradientDrawable gradientBackground(int start, int middle, int end, int radius) {
    // Three-stop gradient from top-left to bottom-right; a radius of 0 gives square corners.
    GradientDrawable drawable = new GradientDrawable(
      GradientDrawable.Orientation.TL_BR,
      new int[]{start, middle, end}
    );
    drawable.setCornerRadius(radius);
    return drawable;
  }

  private GradientDrawable roundedBackground(int color, int strokeColor, int radius) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(radius);
    drawable.setStroke(dp(1), strokeColor);
    return drawable;
  }

  private GradientDrawable serverButtonBackground(String health, boolean selected) {
    // Colors follow the health status; an unknown health ignores the selection flag.
    String normalized = health == null ? "" : health.trim().toLowerCase(Locale.US);
    int color;
    int stroke;
    if ("healthy".equals(normalized)) {
      color = selected ? 0x6651d890 : 0x3335b779;
      stroke = selected ? 0xff89e8b5 : 0x8845e68a;
    } else if ("degraded".equals(normalized)) {
      color = selected ? 0x668b6e22 : 0x334f421e;
      stroke = selected ? 0xffffcf73 : 0x88e3c75d;
    } else if ("unavailable".equals(normalized)) {
      color = selected ? 0x666a2631 : 0x333a1a20;
      stroke = selected ? 0xffff8f9e : 0x88ff4d5e;
    } else {
      color = 0x33253a34;
      stroke = 0x664ea87f;
    }
    return roundedBackground(color, stroke, dp(8));
  }

  private LinearLayout.LayoutParams matchWrap() {
    // Full width and wrapped height, with 5 dp of margin above and below.
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.WRAP_CONTENT
    );
    params.setMargins(0, dp(5), 0, dp(5));
    return params;
  }

  private int dp(int value) {
    // Rounds dp to pixels: 18 dp at density 2.75 gives 50 px.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  private int mm(float millimeters) {
    // Uses the horizontal dpi, or density × 160 when none is reported: 1 mm at 420 dpi is about
    // 16.5 and rounds to 17 px, and the result is never below 1.
    float xdpi = getResources().getDisplayMetrics().xdpi;
    float dpi = xdpi > 0f ? xdpi : getResources().getDisplayMetrics().density * 160f;
    return Math.max(1, Math.round(millimeters * dpi / 25.4f));
  }

  private String loadBaseUrl() {
    // Read on every API call through api().
    return AppSettings.loadBaseUrl(this);
  }

  private void registerVpnReceiver() {
    // Only senders holding the internal state permission can reach the receiver; from API 33 it is
    // also registered as not exported.
    IntentFilter filter = new IntentFilter(VpnEvents.ACTION_STATE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(vpnStateReceiver, filter, VpnEvents.PERMISSION_INTERNAL_STATE, null, Context.RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(vpnStateReceiver, filter, VpnEvents.PERMISSION_INTERNAL_STATE, null);
    }
  }

  private Uri safeSupportUri(String value) {
    // Accepts tg URIs and https URIs on the two Telegram hosts checked below; anything else, or a
    // blank value, falls back to the built-in support URI.
    Uri fallback = Uri.parse("https://t.me/SupportDeskExample");
    if (value == null || value.trim().isEmpty()) {
      return fallback;
    }
    Uri candidate = Uri.parse(value.trim());
    String scheme = candidate.getScheme() == null ? "" : candidate.getScheme().toLowerCase(Locale.US);
    String host = candidate.getHost() == null ? "" : candidate.getHost().toLowerCase(Locale.US);
    if ("tg".equals(scheme)) {
      return candidate;
    }
    if ("https".equals(scheme) && ("t.me".equals(host) || "telegram.me".equals(host))) {
      return candidate;
    }
    return fallback;
  }

  private void requestNotificationPermissionIfNeeded() {
    // Asks at most once while the preference is kept: the flag is set before the request, so later
    // launches do not ask again even after a refusal.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      return;
    }
    if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
      return;
    }
    SharedPreferences prefs = AppSettings.preferences(this);
    if (prefs.getBoolean("notifications_permission_requested", false)) {
      return;
    }
    prefs.edit().putBoolean("notifications_permission_requested", true).apply();
    requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_PERMISSION_REQUEST);
  }

  private void captureLaunchIntent(Intent intent) {
    // Reads referral and transfer deep links with the fendeza scheme into one-shot pending fields,
    // and the start screen and widget flag from extras; every intent resets the widget flag, and
    // an invalid start screen leaves the earlier request in place.
    if (intent == null) {
      return;
    }
    Uri data = intent.getData();
    if (data != null && "fendeza".equalsIgnoreCase(data.getScheme()) && "referral".equalsIgnoreCase(data.getHost())) {
      String referralCode = data.getQueryParameter("code");
      if (referralCode != null && !referralCode.trim().isEmpty()) {
        pendingReferralCode = referralCode.trim().toUpperCase(Locale.US);
      }
    }
    if (data != null && "fendeza".equalsIgnoreCase(data.getScheme()) && "transfer".equalsIgnoreCase(data.getHost())) {
      // The whole deep link goes to the parser, which reads its token query parameter.
      String token = parseTransferTokenFromQr(data.toString());
      if (token != null) {
        pendingTransferToken = token;
      }
    }
    String initialScreen = intent.getStringExtra(EXTRA_INITIAL_SCREEN);
    if (SCREEN_PAYMENT.equals(initialScreen) || SCREEN_VPN.equals(initialScreen)) {
      requestedInitialScreen = initialScreen;
    }
    requestedWidgetConnect = intent.getBooleanExtra(EXTRA_WIDGET_CONNECT, false);
  }

  private void renderScreenAfterMobileState(JSONObject state) {
    // A widget connect request starts the tunnel when activeSubscription is active and otherwise
    // opens payment; a payment request is served once and then reset to VPN, so later reloads
    // return to the VPN screen.
    if (requestedWidgetConnect) {
      requestedWidgetConnect = false;
      JSONObject active = JsonText.object(state, "activeSubscription");
      if (isActiveSubscription(active)) {
        requestedInitialScreen = SCREEN_VPN;
        renderVpn();
        connectVpn();
        return;
      }
      requestedInitialScreen = SCREEN_PAYMENT;
    }
    if (SCREEN_PAYMENT.equals(requestedInitialScreen)) {
      requestedInitialScreen = SCREEN_VPN;
      renderPayment();
      return;
    }
    renderVpn();
  }

  /**
   * Lets background tasks throw checked exceptions, which runAsync and the quiet path of
   * loadMobileState catch.
   */
  private interface ThrowingRunnable {
    void run() throws Exception;
  }
}
