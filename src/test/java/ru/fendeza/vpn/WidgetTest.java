/*
 * Drives the home-screen widget through Robolectric's ShadowAppWidgetManager, tapping its button
 * and reading its texts while VpnTunnelStandIn shadows the tunnel. The tests cover connecting and
 * disconnecting with a subscription, opening the payment screen without one, and opening the app
 * to ask for VPN consent.
 */
package ru.fendeza.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowVpnService;

import ru.fendeza.vpn.security.SecureSessionStore;
import ru.fendeza.vpn.stubs.MobileApiStub;
import ru.fendeza.vpn.stubs.PhoneSystemStandIn;
import ru.fendeza.vpn.stubs.VpnTunnelStandIn;
import ru.fendeza.vpn.vpn.VpnConnectionStateStore;
import ru.fendeza.vpn.widget.FendezaWidgetProvider;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VpnTunnelStandIn.class)
public class WidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MobileApiStub server;
    private ShadowAppWidgetManager widgets;
    private int widgetId;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.startServer();
        AppHarness.system = new PhoneSystemStandIn(app);
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Creates one instance of FendezaWidgetProvider with its layout, whose id the helpers
        // below use to find its views.
        widgetId = widgets.createWidget(FendezaWidgetProvider.class, R.layout.fendeza_widget);
    }

    @After
    public void tearDown() {
        // Destroys a VPN service still running so no tunnel outlives the test; system is then
        // cleared because it is static on AppHarness.
        if (AppHarness.system.vpnService() != null) {
            AppHarness.system.vpnService().onDestroy();
        }
        AppHarness.system = null;
        server.close();
    }

    @Test
    public void theToggleConnectsWithASubscriptionAndDisconnectsWhenOn() throws Exception {
        assertEquals("Protection is off", widgetText(R.id.fendezaWidgetStatus));
        MainActivity activity = AppHarness.launch();
        server.activateSubscription(new SecureSessionStore(activity).getToken(), 30);
        // A null prepare result means VpnService.prepare reports consent already given, so the tap
        // can connect without asking.
        ShadowVpnService.setPrepareResult(null);

        tapWidget();
        AppHarness.idleUntil(() -> "Protection is on".equals(widgetText(R.id.fendezaWidgetStatus)));
        assertEquals("Turn off", widgetText(R.id.fendezaWidgetButton));
        // The connected state is also kept in VpnConnectionStateStore, not only in the widget's
        // text.
        assertTrue(VpnConnectionStateStore.isConnected(app));

        tapWidget();
        AppHarness.idleUntil(() -> "Protection is off".equals(widgetText(R.id.fendezaWidgetStatus)));
        AppHarness.idleUntil(() -> AppHarness.system.vpnService() == null);
    }

    @Test
    public void withoutASubscriptionTheToggleOpensThePaymentScreen() {
        AppHarness.launch();
        ShadowVpnService.setPrepareResult(null);
        tapWidget();
        Intent open = openedApp();
        // Without a subscription the widget opens MainActivity on the payment screen instead of
        // connecting.
        assertEquals("payment", open.getStringExtra(MainActivity.EXTRA_INITIAL_SCREEN));
        assertEquals("Open the app", widgetText(R.id.fendezaWidgetStatus));
        assertEquals("Payment required", VpnConnectionStateStore.getMessage(app));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        AppHarness.waitForText(activity, "1 month · 199.00 ₽");
    }

    @Test
    public void withoutConsentTheToggleOpensTheAppWhichAsksAndConnects() throws Exception {
        MainActivity first = AppHarness.launch();
        server.activateSubscription(new SecureSessionStore(first).getToken(), 30);
        // No setPrepareResult(null) yet, so Robolectric's default prepare result applies and the
        // widget leaves consent to the app.
        tapWidget();
        Intent open = openedApp();
        assertTrue(open.getBooleanExtra(MainActivity.EXTRA_WIDGET_CONNECT, false));
        assertEquals("Open the app", widgetText(R.id.fendezaWidgetStatus));
        assertEquals("Allow VPN in the app", VpnConnectionStateStore.getMessage(app));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        Intent consent = AppHarness.vpnConsentRequest(activity);
        ShadowVpnService.setPrepareResult(null);
        // Making prepare return null before answering RESULT_OK lets the app connect after
        // consent.
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        AppHarness.waitForText(activity, "Turn off VPN");
        // The widget follows a connection made in the app, not only its own taps.
        assertEquals("Protection is on", widgetText(R.id.fendezaWidgetStatus));
    }

    private void tapWidget() {
        widgets.getViewFor(widgetId).findViewById(R.id.fendezaWidgetButton).performClick();
    }

    private String widgetText(int id) {
        View view = widgets.getViewFor(widgetId).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    /** The app as the widget opens it, passing over other starts. */
    private Intent openedApp() {
        // A one-element array lets the lambda hand the found intent back out.
        Intent[] found = new Intent[1];
        AppHarness.idleUntil(() -> {
            // Each poll empties the whole queue of started activities. found[0] is left null when
            // none matched, and false makes idleUntil try again.
            while ((found[0] = shadowOf(app).getNextStartedActivity()) != null) {
                if (found[0].hasExtra(MainActivity.EXTRA_INITIAL_SCREEN)) {
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
}
