package ru.fendeza.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.fendeza.vpn.security.DeviceIdentity;
import ru.fendeza.vpn.stubs.MobileApiStub;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {
    private MobileApiStub server;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.startServer();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void helpShowsSupportIdsAndReleaseNotes() {
        MainActivity activity = AppHarness.launch();
        AppHarness.tapTab(activity, "Help");
        String clientId = "android-device:" + DeviceIdentity.getDeviceStableHash(activity);
        String screen = AppHarness.screenText(activity);
        assertTrue(screen, screen.contains("Client ID: " + clientId));
        assertTrue(screen, screen.contains("Billing ID: cus_"));

        AppHarness.tap(activity, "Support");
        assertEquals("https://t.me/fendeza_support", shadowOf(activity).getNextStartedActivity().getDataString());
        AppHarness.tap(activity, "Copy client ID");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(clientId, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        AppHarness.waitForText(activity, "Client ID copied.");

        AppHarness.tap(activity, "Version 0.3.5 · what is new");
        AppHarness.waitForText(activity, "Home screen widget.");
        AppHarness.tap(activity, "Back");
        AppHarness.waitForText(activity, "Move to a new phone");
    }

    @Test
    public void aTransferQrMovesAnotherPhoneOntoTheAccountByScanOrByLink() throws Exception {
        MainActivity oldPhone = AppHarness.launch();
        String oldDevice = DeviceIdentity.getOrCreateDeviceUuid(oldPhone);
        AppHarness.tapTab(oldPhone, "Help");
        AppHarness.tap(oldPhone, "Create transfer QR");
        AppHarness.waitForText(oldPhone, "Transfer QR is ready.");
        String payload = AppHarness.shownQrText(oldPhone, "Transfer QR code");
        assertTrue(payload, payload.matches("fendeza://transfer\\?token=[A-Za-z0-9_-]{32,128}"));

        MainActivity newPhone = AppHarness.newPhone(new Intent());
        AppHarness.tapTab(newPhone, "Help");
        AppHarness.tap(newPhone, "Scan transfer QR");
        AppHarness.scanQr(newPhone, payload);
        AppHarness.waitForText(newPhone, "This phone was moved to the account. Devices: 2 of 3.");
        String account = server.accountIdOfDevice(oldDevice);
        assertEquals(account, server.accountIdOfDevice(DeviceIdentity.getOrCreateDeviceUuid(newPhone)));

        AppHarness.tapTab(oldPhone, "Help");
        AppHarness.tap(oldPhone, "Create transfer QR");
        AppHarness.waitForText(oldPhone, "Transfer QR is ready.");
        String linkPayload = AppHarness.shownQrText(oldPhone, "Transfer QR code");
        MainActivity thirdPhone = AppHarness.newPhone(new Intent(Intent.ACTION_VIEW, Uri.parse(linkPayload)));
        AppHarness.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.waitForText(thirdPhone, "Devices: 3 of 3.");
        assertEquals(account, server.accountIdOfDevice(DeviceIdentity.getOrCreateDeviceUuid(thirdPhone)));
    }
}
