/*
 * Tests moving an account to another phone with an email and a transfer password, and the checks
 * on those fields in the app and in MobileApiStub. The second test also shows which bad input
 * never reaches the server and which does.
 */
package ru.fendeza.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.fendeza.vpn.security.DeviceIdentity;
import ru.fendeza.vpn.stubs.MobileApiStub;

@RunWith(RobolectricTestRunner.class)
public class TransferEmailTest {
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
    public void anAttachedEmailsPasswordLogsAnotherPhoneIntoTheAccount() {
        MainActivity oldPhone = AppHarness.launch();
        AppHarness.tapTab(oldPhone, "Help");
        AppHarness.type(oldPhone, "Email for transfer", "owner@mail.example");
        AppHarness.tap(oldPhone, "Create transfer password");
        AppHarness.waitForText(oldPhone, "Transfer password created.");
        String screen = AppHarness.screenText(oldPhone);
        // Twelve characters from letters and digits without I, O, l, 0 and 1.
        assertTrue(screen, screen.matches("(?s).*Email: owner@mail\\.example\nPassword: [A-HJ-NP-Za-km-z2-9]{12}\n.*"));
        String password = screen.replaceAll("(?s).*\nPassword: (\\w{12})\n.*", "$1");

        MainActivity newPhone = AppHarness.newPhone(new Intent());
        AppHarness.tapTab(newPhone, "Help");
        AppHarness.type(newPhone, "Email", "owner@mail.example");
        // One extra character: the stub's login finds no account with that password hash and
        // answers 401.
        AppHarness.type(newPhone, "Transfer password", password + "x");
        AppHarness.tap(newPhone, "Log in");
        AppHarness.waitForText(newPhone, "Wrong email or password.");

        AppHarness.type(newPhone, "Transfer password", password);
        AppHarness.tap(newPhone, "Log in");
        // Polls the stub until both devices' UUIDs map to one account. Login with bindDeviceUuid
        // moves the new phone's device off its own anonymous account and drops that device's old
        // sessions.
        AppHarness.idleUntil(() -> server.accountIdOfDevice(DeviceIdentity.getOrCreateDeviceUuid(newPhone))
                .equals(server.accountIdOfDevice(DeviceIdentity.getOrCreateDeviceUuid(oldPhone))));
        AppHarness.waitForText(newPhone, "Devices: 2 of 3");
    }

    @Test
    public void invalidInputShowsValidationMessagesAndTheServersValidationBodyBecomesAFieldHint() {
        MainActivity activity = AppHarness.launch();
        AppHarness.tapTab(activity, "Help");
        AppHarness.tap(activity, "Create transfer password");
        AppHarness.waitForText(activity, "Enter a valid email.");
        AppHarness.type(activity, "Email", "not-an-email");
        AppHarness.tap(activity, "Log in");
        AppHarness.waitForText(activity, "Enter a valid email and a password of at least 8 characters.");
        AppHarness.type(activity, "Email", "owner@mail.example");
        AppHarness.type(activity, "Transfer password", "short");
        AppHarness.tap(activity, "Log in");
        AppHarness.waitForText(activity, "The password must be at least 8 characters.");
        // The three messages above come from the app's own checks, since neither route was ever
        // requested.
        assertFalse(server.requests().stream().anyMatch(request -> request.endsWith("/auth/login") || request.endsWith("/auth/transfer-email")));

        // A one-letter ending passes the app's check but not the stub's EMAIL_PATTERN, which needs
        // two or more letters after the last dot. The 400 validation body with path email then
        // becomes the field message.
        AppHarness.type(activity, "Email for transfer", "owner@mail.x");
        AppHarness.tap(activity, "Create transfer password");
        AppHarness.idleUntil(() -> server.requests().contains("POST /v1/mobile/auth/transfer-email"));
        AppHarness.waitForText(activity, "Enter a valid email.");
    }
}
