/*
 * Drives the app's payment flows under Robolectric against a fresh MobileApiStub for each test:
 * ordering a plan and returning from checkout, sending bank links out of the checkout page, and
 * claiming the trial. The stub never marks an order paid or allows a trial by itself. Each test
 * therefore changes that state with a direct call on the stub, at the point where the app should
 * next see the change.
 */
package ru.fendeza.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.fendeza.vpn.stubs.MobileApiStub;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    private MobileApiStub server;

    @Before
    public void setUp() throws Exception {
        // A new server for each test, so orders, accounts and the trial switch never carry over;
        // tearDown closes it.
        server = AppHarness.startServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void orderOpensTheCheckoutAndItsResultIsCheckedOnReturn() throws Exception {
        MainActivity activity = AppHarness.launch();
        AppHarness.tap(activity, "Pay for access");
        AppHarness.waitForText(activity, "1 month · 199.00 ₽");
        assertTrue(AppHarness.screenText(activity).contains("3 months · 549.00 ₽"));

        AppHarness.tap(activity, "1 month · 199.00 ₽");
        Intent checkout = AppHarness.startedForResult(activity, PaymentActivity.class);
        // The stub lists orders in the order they were created, and only one exists at this point,
        // so index 0 is the order the tap just made.
        String orderId = server.orderIds().get(0);

        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, checkout).setup().get();
        WebView page = findWebView(payment);
        // The checkout page is the stub's own /checkout/{orderId} HTML, so this URL shows the app
        // loaded the order's checkoutUrl.
        assertEquals(server.baseUrl() + "/checkout/" + orderId, shadowOf(page).getLastLoadedUrl());
        AppHarness.tap(payment, "Done");
        assertTrue(payment.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(payment).getResultCode());

        // Robolectric does not link the two activities, so the test hands MainActivity the
        // RESULT_OK that checkout returned; the order is still pending in the stub, hence the
        // pending message.
        shadowOf(activity).receiveResult(checkout, Activity.RESULT_OK, null);
        AppHarness.waitForText(activity, "The payment is still pending.");

        AppHarness.tapTab(activity, "Payment");
        // The stub's plans answer carries activePayment for a pending order that has not passed
        // its 30-minute expiry, which is what this screen reflects.
        AppHarness.waitForText(activity, "Payment in progress");
        AppHarness.tap(activity, "Continue payment");
        Intent again = AppHarness.startedForResult(activity, PaymentActivity.class);
        assertEquals(checkout.getExtras().toString(), again.getExtras().toString());
        PaymentActivity backedOut = Robolectric.buildActivity(PaymentActivity.class, again).setup().get();
        // Paid before the user backs out, so the RESULT_CANCELED return below must still lead to a
        // check that finds the order paid.
        server.markOrderPaid(orderId);
        backedOut.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(backedOut).getResultCode());
        shadowOf(activity).receiveResult(again, Activity.RESULT_CANCELED, null);
        AppHarness.waitForText(activity, "Payment confirmed.");
        AppHarness.tapTab(activity, "VPN");
        AppHarness.waitForText(activity, "Access is active");
        AppHarness.tapTab(activity, "History");
        // markOrderPaid added a topup of 19900 minor units to the ledger, shown as 199.00 ₽.
        AppHarness.waitForText(activity, "· 199.00 ₽ · Top-up");
    }

    @Test
    public void bankLinksOpenOutsideTheCheckoutPage() {
        // The URL names no existing order; this test only calls openOutside and never reads the
        // page.
        Intent intent = PaymentActivity.createIntent(RuntimeEnvironment.getApplication(), server.baseUrl() + "/checkout/x");
        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();

        assertFalse(payment.openOutside(Uri.parse("https://pay.example/step")));
        assertTrue(payment.openOutside(Uri.parse("bankapp://pay?id=1")));
        assertEquals("bankapp://pay?id=1", shadowOf(payment).getNextStartedActivity().getDataString());
        // With this on, Robolectric throws ActivityNotFoundException for an intent no activity
        // resolves, as on a phone without a bank app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        payment.openOutside(Uri.parse("bankapp://pay?id=2"));
        assertTrue(AppHarness.screenText(payment).contains("No app can open this payment link."));
    }

    @Test
    public void theTrialIsRefusedWithItsMessageUntilTheStandInAllowsIt() {
        MainActivity activity = AppHarness.launch();
        AppHarness.tapTab(activity, "Payment");
        AppHarness.waitForText(activity, "Try for free");
        AppHarness.tap(activity, "Try for free");
        AppHarness.waitForText(activity, "The trial is not available.");

        // claimTrial sets trialUsed only after both checks pass, so the refused tap above did not
        // spend the trial.
        server.allowTrial();
        AppHarness.tap(activity, "Try for free");
        AppHarness.waitForText(activity, "Trial activated.");
        AppHarness.waitForText(activity, "Access is active");
    }

    /**
     * Looks only one level below the activity's root layout, so a WebView nested deeper fails the
     * test with an AssertionError.
     */
    private static WebView findWebView(Activity activity) {
        android.view.ViewGroup root = (android.view.ViewGroup) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < root.getChildCount(); i += 1) {
            if (root.getChildAt(i) instanceof WebView) {
                return (WebView) root.getChildAt(i);
            }
        }
        throw new AssertionError("no WebView");
    }
}
