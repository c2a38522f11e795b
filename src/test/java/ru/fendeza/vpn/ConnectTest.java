package ru.fendeza.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

import ru.fendeza.vpn.security.SecureSessionStore;
import ru.fendeza.vpn.stubs.MobileApiStub;
import ru.fendeza.vpn.stubs.PhoneSystemStandIn;
import ru.fendeza.vpn.stubs.VpnTunnelStandIn;
import ru.fendeza.vpn.vpn.VpnConnectionStateStore;
import ru.fendeza.vpn.vpn.VpnEvents;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VpnTunnelStandIn.class)
public class ConnectTest {
    private MobileApiStub server;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.startServer();
        AppHarness.system = new PhoneSystemStandIn(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        if (AppHarness.system.vpnService() != null) {
            AppHarness.system.vpnService().onDestroy();
        }
        AppHarness.system = null;
        server.close();
    }

    @Test
    public void withASubscriptionProtectionTurnsOnAfterConsentAndOffAgain() throws Exception {
        MainActivity activity = subscribedApp();
        AppHarness.tap(activity, "Turn on VPN");
        Intent consent = AppHarness.vpnConsentRequest(activity);
        ShadowVpnService.setPrepareResult(null);
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);

        AppHarness.waitForText(activity, "Turn off VPN");
        assertTrue(AppHarness.screenText(activity).contains("VPN is on"));
        assertEquals(0xff45e68a, indicatorColor(activity));
        assertTrue(VpnTunnelStandIn.settings.contains("address 10.255.0.2/32"));
        assertTrue(VpnTunnelStandIn.settings.contains("disallowed ru.fendeza.vpn"));
        View trafficLine = trafficLine(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(trafficLine == trafficLine(activity) && trafficLine.isShown());

        // Traffic that flows keeps a result banner: the service's counter ticks, with growing bytes.
        AppHarness.tapTab(activity, "Servers");
        AppHarness.tap(activity, AppHarness.screenText(activity).replaceAll("(?s).*(● 🇩🇪 Germany[^\n]*).*", "$1"));
        AppHarness.waitForText(activity, "Region saved: Germany");
        for (long bytes = 1024; bytes <= 2048; bytes += 1024) {
            activity.sendBroadcast(new Intent(VpnEvents.ACTION_STATE).setPackage(activity.getPackageName())
                    .putExtra(VpnEvents.EXTRA_STATE, VpnEvents.STATE_CONNECTED).putExtra(VpnEvents.EXTRA_RX_BYTES, bytes),
                    VpnEvents.PERMISSION_INTERNAL_STATE);
            AppHarness.settle(activity);
        }
        assertTrue(AppHarness.screenText(activity).contains("Region saved: Germany"));
        AppHarness.tapTab(activity, "VPN");

        AppHarness.tap(activity, "Turn off VPN");
        assertEquals(0xffff4d5e, indicatorColor(activity));
        AppHarness.waitForText(activity, "Turn on VPN");
        assertTrue(AppHarness.screenText(activity).contains("VPN is off"));
    }

    @Test
    public void withoutASubscriptionTheButtonOffersPaymentAndTheSessionIsRefused() throws Exception {
        MainActivity unpaid = AppHarness.launch();
        AppHarness.tap(unpaid, "Pay for access");
        AppHarness.waitForText(unpaid, "1 month · 199.00 ₽");

        MainActivity lapsed = subscribedApp();
        server.endSubscriptions();
        AppHarness.tap(lapsed, "Turn on VPN");
        AppHarness.waitForText(lapsed, "Pay for access to turn on protection.");
        assertEquals(null, AppHarness.system.vpnService());
    }

    @Test
    public void anEngineThatKeepsExitingIsRetriedThreeTimesThenTheFailureStays() throws Exception {
        MainActivity activity = subscribedApp();
        ShadowVpnService.setPrepareResult(null);
        server.issueUnusableConfigs();
        AppHarness.tap(activity, "Turn on VPN");

        for (int attempt = 1; attempt <= 3; attempt += 1) {
            AppHarness.waitForText(activity, "Reconnecting, attempt " + attempt + " of 3");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3L * attempt));
        }
        AppHarness.waitForText(activity, "Could not turn on VPN: The engine stopped (code 23): Failed to start: the config has no outbounds");
        assertEquals(4, Collections.frequency(server.requests(), "POST /v1/mobile/session/issue"));
        AppHarness.idleUntil(() -> AppHarness.system.vpnService() == null);
        assertEquals(VpnEvents.STATE_ERROR, VpnConnectionStateStore.getState(activity));
    }

    private MainActivity subscribedApp() throws Exception {
        MainActivity activity = AppHarness.launch();
        server.activateSubscription(new SecureSessionStore(activity).getToken(), 30);
        AppHarness.tap(activity, "Refresh data");
        AppHarness.waitForText(activity, "Turn on VPN");
        AppHarness.settle(activity);
        return activity;
    }

    private static int indicatorColor(Activity activity) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, "VPN is", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return ((GradientDrawable) found.get(0).getBackground()).getColor().getDefaultColor();
    }

    private static View trafficLine(Activity activity) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, "Traffic: ↓ 0 B ↑ 0 B", View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }
}
