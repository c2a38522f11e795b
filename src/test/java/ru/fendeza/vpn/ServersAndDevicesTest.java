/*
 * Checks the Servers tab against the stub's three fixed regions, and the Devices screen after a
 * second device joins the account through a transfer invite.
 */
package ru.fendeza.vpn;

import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.fendeza.vpn.api.ApiClient;
import ru.fendeza.vpn.security.SecureSessionStore;
import ru.fendeza.vpn.stubs.MobileApiStub;

@RunWith(RobolectricTestRunner.class)
public class ServersAndDevicesTest {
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
    public void serversShowHealthAndMeasuredLatencyAndChoosingOneSavesIt() {
        MainActivity activity = AppHarness.launch();
        AppHarness.tapTab(activity, "Servers");
        String screen = AppHarness.screenText(activity);
        // Germany and the Netherlands have nodes, so the stub gives them a probeHost to measure.
        // Finland has 0 nodes and a null probeHost, so its row ends without a latency.
        assertTrue(screen, screen.matches("(?s).*● 🇩🇪 Germany · 2 · healthy · \\d+ ms.*"));
        assertTrue(screen, screen.matches("(?s).*● 🇳🇱 Netherlands · 1 · degraded · \\d+ ms.*"));
        assertTrue(screen, screen.matches("(?s).*● 🇫🇮 Finland · 0 · unavailable(\n.*)?"));

        // Taps the whole Germany row as shown, measured latency included.
        String germany = screen.replaceAll("(?s).*(● 🇩🇪 Germany[^\n]*).*", "$1");
        AppHarness.tap(activity, germany);
        AppHarness.waitForText(activity, "Region saved: Germany");
        AppHarness.waitForText(activity, "Region: 🇩🇪 Germany");
    }

    @Test
    public void devicesListThisPhoneAndOthersAndAnotherCanBeRevoked() throws Exception {
        MainActivity activity = AppHarness.launch();
        ApiClient api = new ApiClient(server.baseUrl());
        JSONObject invite = api.createTransferInvite(new SecureSessionStore(activity).getToken());
        String inviteToken = invite.getString("qrPayload").replaceAll(".*token=", "");
        // Claiming binds tablet-device to the app's account as its second active device, against
        // the stub's limit of three.
        api.claimTransferInvite(inviteToken, "tablet-device", null, "0.3.4", null);

        AppHarness.tap(activity, "Devices");
        AppHarness.waitForText(activity, "Other device");
        String screen = AppHarness.screenText(activity);
        assertTrue(screen, screen.contains("Devices: 2 of 3"));
        assertTrue(screen, screen.contains("This phone"));
        assertTrue(screen, screen.contains("android · app 0.3.4"));

        AppHarness.tap(activity, "Revoke device");
        AppHarness.waitForText(activity, "Status: disabled");
        // Revoking sets the status to revoked, and only active devices are counted, so 2 becomes
        // 1.
        assertTrue(AppHarness.screenText(activity).contains("Devices: 1 of 3"));
        assertTrue("revoked".equals(server.deviceStatus("tablet-device")));
    }
}
