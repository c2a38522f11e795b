/*
 * Tests the referral screen and claiming a code by QR scan and by deep link, using an account made
 * for a second phone in setUp. Both claims go to MobileApiStub, which allows one claim per account
 * and answers 409 to a repeat.
 */
package ru.fendeza.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.fendeza.vpn.api.ApiClient;
import ru.fendeza.vpn.stubs.MobileApiStub;

@RunWith(RobolectricTestRunner.class)
public class ReferralTest {
    private MobileApiStub server;
    private JSONObject friendReferral;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.startServer();
        // Bootstraps an unknown device UUID straight through the API, so the stub makes a separate
        // account whose code the app's own account can claim.
        ApiClient friendPhone = new ApiClient(server.baseUrl());
        String friendToken = friendPhone.bootstrapDevice("friend-phone", null, "0.3.5", null).getString("token");
        friendReferral = friendPhone.referralMe(friendToken);
        // Makes camera permission checks succeed in both tests.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void referralScreenShowsCodeLinkAndQrAndScanningAFriendsQrClaimsIt() throws Exception {
        MainActivity activity = AppHarness.launch();
        AppHarness.tap(activity, "Invite a friend");
        AppHarness.waitForText(activity, "Code: SFTL-");
        String screen = AppHarness.screenText(activity);
        // newAccount builds codes as SFTL- followed by eight letters or digits, so \w+ captures
        // the whole code.
        String code = screen.replaceAll("(?s).*Code: (SFTL-\\w+).*", "$1");
        assertTrue(screen, screen.contains("Link: fendeza://referral?code=" + code));
        assertEquals(code, new JSONObject(AppHarness.shownQrText(activity, "Referral QR code")).getString("referralCode"));

        AppHarness.tap(activity, "Scan a friend's QR");
        AppHarness.scanQr(activity, friendReferral.getString("qrPayload"));
        AppHarness.waitForText(activity, "Referral code applied.");

        AppHarness.tap(activity, "Scan a friend's QR");
        AppHarness.scanQr(activity, friendReferral.getString("qrPayload"));
        // The second claim finds referredBy already set and gets the stub's 409
        // referral_already_used.
        AppHarness.waitForText(activity, "A referral code was already applied.");
    }

    @Test
    public void aReferralLinkIsClaimedOnTheNextRefresh() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(friendReferral.getString("deepLink")));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        AppHarness.waitForText(activity, "Referral code applied.");
        AppHarness.tapTab(activity, "History");
        // A successful claim adds a bonus_days item to both accounts' ledgers, which History
        // lists.
        AppHarness.waitForText(activity, "Bonus days");
    }
}
