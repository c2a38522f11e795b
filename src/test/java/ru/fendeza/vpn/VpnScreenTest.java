/*
 * Checks, through refreshes against MobileApiStub, what the VPN screen shows for subscription and
 * release data, and how it recovers a lost session.
 */
package ru.fendeza.vpn;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.fendeza.vpn.security.SecureSessionStore;
import ru.fendeza.vpn.stubs.MobileApiStub;

@RunWith(RobolectricTestRunner.class)
public class VpnScreenTest {
    private MobileApiStub server;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.startServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void refreshShowsAnActiveSubscriptionAndNoUpdateCardForTheCurrentRelease() throws Exception {
        MainActivity activity = AppHarness.launch();
        server.activateSubscription(new SecureSessionStore(activity).getToken(), 30);
        // The stub reports an update only when latestVersionCode is above the versionCode the app
        // sends; 26 is the current release, so no update card should appear.
        server.setLatestRelease(26, "0.3.5");

        AppHarness.tap(activity, "Refresh data");
        AppHarness.waitForText(activity, "Access is active");
        AppHarness.settle(activity);
        String screen = AppHarness.screenText(activity);
        assertTrue(screen, screen.contains("Service: active"));
        assertTrue(screen, screen.contains("Tariff: Standard"));
        // billingSummary gives 199 × 100 / 30 = 663 minor units a day by integer division, shown
        // as 6.63 ₽.
        assertTrue(screen, screen.contains("Daily charge: 6.63 ₽"));
        // Thirty days from activation, less the time since then, truncated by toDays gives 29.
        assertTrue(screen, screen.contains("Days left: 29"));
        assertTrue(screen, screen.matches("(?s).*Paid until: \\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d MSK.*"));
        assertTrue(screen, screen.contains("VPN is off"));
        assertTrue(screen, screen.contains("Turn on VPN"));
        assertFalse(screen, screen.contains("Update available"));
    }

    @Test
    public void aForgottenSessionSilentlyBootstrapsANewOne() throws Exception {
        MainActivity activity = AppHarness.launch();
        String oldToken = new SecureSessionStore(activity).getToken();
        // Clears every token, so the app's next authenticated request gets 401
        // mobile_session_invalid.
        server.forgetSessions();

        AppHarness.tap(activity, "Refresh data");
        // The second bootstrap is the recovery: the device is already known, so the stub returns
        // the same account with a new token.
        AppHarness.idleUntil(() -> server.requests().stream().filter("POST /v1/mobile/auth/device"::equals).count() == 2);
        AppHarness.waitForText(activity, "Balance:");
        AppHarness.settle(activity);
        assertNotEquals(oldToken, new SecureSessionStore(activity).getToken());
        String screen = AppHarness.screenText(activity);
        // No session error may reach the screen.
        assertFalse(screen, screen.contains("session"));
        assertTrue(screen, screen.contains("Pay for access"));
    }
}
