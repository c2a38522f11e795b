package ru.fendeza.vpn;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import ru.fendeza.vpn.stubs.AndroidKeyStoreStub;
import ru.fendeza.vpn.stubs.MobileApiStub;
import ru.fendeza.vpn.stubs.PhoneSystemStandIn;
import ru.fendeza.vpn.stubs.QrCameraStandIn;

/** Starts the app against the mobile API stand-in and reads and taps its screen. */
final class AppHarness {
    /** The phone's system side, for tests that run the VPN service. */
    static PhoneSystemStandIn system;

    private AppHarness() {}

    static MobileApiStub startServer() throws Exception {
        AndroidKeyStoreStub.install();
        MobileApiStub server = new MobileApiStub();
        AppSettings.preferences(RuntimeEnvironment.getApplication()).edit()
                .putString(AppSettings.KEY_API_BASE_URL, server.baseUrl())
                .commit();
        return server;
    }

    /** Launches MainActivity and waits until the VPN screen shows the stand-in's data. */
    static MainActivity launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        waitForText(activity, "Balance:");
        settle(activity);
        return activity;
    }

    /** Another phone: the same app with none of this one's identity or session. */
    static MainActivity newPhone(Intent launch) {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("fendeza_device_identity", Context.MODE_PRIVATE).edit().clear().commit();
        app.getSharedPreferences("fendeza_secure_session", Context.MODE_PRIVATE).edit().clear().commit();
        MainActivity phone = Robolectric.buildActivity(MainActivity.class, launch.setClass(app, MainActivity.class)).setup().get();
        waitForText(phone, "Balance:");
        settle(phone);
        return phone;
    }

    /** Runs the main looper while the app's worker thread and the stand-in do their part. */
    static void idleUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (system != null) {
                system.deliverServiceStarts();
                system.stopIfStopped();
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException exception) {
                throw new AssertionError(exception);
            }
        }
        fail("timed out; the screen shows: " + screenText(null));
    }

    /** Waits until the activity starts the given one for a result, passing over other starts. */
    static Intent startedForResult(Activity activity, Class<? extends Activity> target) {
        return startedForResult(activity, next -> next.intent.getComponent() != null
                && target.getName().equals(next.intent.getComponent().getClassName()));
    }

    /** Waits until the activity asks for VPN consent, the system prompt that VpnService.prepare gives. */
    static Intent vpnConsentRequest(Activity activity) {
        return startedForResult(activity, next -> next.requestCode == 2101);
    }

    private static Intent startedForResult(Activity activity, Predicate<ShadowActivity.IntentForResult> wanted) {
        Intent[] found = new Intent[1];
        idleUntil(() -> {
            ShadowActivity.IntentForResult next;
            while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
                if (wanted.test(next)) {
                    found[0] = next.intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Reads the QR code that the image with this description shows, as a phone's camera would. */
    static String shownQrText(Activity activity, String description) throws Exception {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) found.get(0)).getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }

    /** Opens the QR scanner that the activity started and shows the camera a code with this text. */
    static void scanQr(Activity activity, String text) throws Exception {
        Intent scan = startedForResult(activity, QrCaptureActivity.class);
        QrCaptureActivity scanner = Robolectric.buildActivity(QrCaptureActivity.class, scan).setup().get();
        QrCameraStandIn.showQrCode(scanner, text);
        shadowOf(activity).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    private static Activity lastActivity;

    static void waitForText(Activity activity, String text) {
        lastActivity = activity;
        idleUntil(() -> screenText(activity).contains(text));
    }

    /** Waits for the busy banner to clear, so the worker has finished its queue. */
    static void settle(Activity activity) {
        lastActivity = activity;
        idleUntil(() -> !screenText(activity).contains("…"));
    }

    static String screenText(Activity activity) {
        Activity target = activity == null ? lastActivity : activity;
        if (target == null) {
            return "";
        }
        List<String> lines = new ArrayList<>();
        collect(target.getWindow().getDecorView(), lines);
        return String.join("\n", lines);
    }

    static void tap(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) {
            fail("no \"" + text + "\" on the screen:\n" + screenText(activity));
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the input that shows this hint. */
    static void type(Activity activity, String hint, String text) {
        EditText input = findInput(activity.getWindow().getDecorView(), hint);
        if (input == null) {
            fail("no input " + hint);
        }
        input.setText(text);
    }

    private static EditText findInput(View view, String hint) {
        if (view instanceof EditText && hint.contentEquals(((EditText) view).getHint())) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i += 1) {
                EditText found = findInput(((ViewGroup) view).getChildAt(i), hint);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps a tab by its content description (VPN, Servers, Payment, History, Help). */
    static void tapTab(Activity activity, String description) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.removeIf(view -> !description.contentEquals(view.getContentDescription()));
        if (found.isEmpty()) {
            fail("no tab " + description);
        }
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isClickable()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i += 1) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void collect(View view, List<String> lines) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                lines.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i += 1) {
                collect(group.getChildAt(i), lines);
            }
        }
    }
}
