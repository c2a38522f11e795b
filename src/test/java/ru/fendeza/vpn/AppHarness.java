package ru.fendeza.vpn;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.fendeza.vpn.stubs.AndroidKeyStoreStub;
import ru.fendeza.vpn.stubs.MobileApiStub;

/** Starts the app against the mobile API stand-in and reads and taps its screen. */
final class AppHarness {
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
        return activity;
    }

    /** Runs the main looper while the app's worker thread and the stand-in do their part. */
    static void idleUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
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

    private static Activity lastActivity;

    static void waitForText(Activity activity, String text) {
        lastActivity = activity;
        idleUntil(() -> screenText(activity).contains(text));
    }

    /** Waits for the busy banner to clear, so the worker has finished its queue. */
    static void settle(Activity activity) {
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

    /** Taps a tab by its content description (VPN, Servers, Payment, History, Help). */
    static void tapTab(Activity activity, String description) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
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
