/*
 * Drives MainActivity under Robolectric from console commands. Each loop runs settle, which
 * advances the paused main looper by the wall-clock time that has passed, hands service starts to
 * PhoneSystemStandIn and follows any activities the app started, until the described screen text
 * stops changing. printScreen then numbers the visible views so that tap and type can address them
 * by position. The screens deque holds one ActivityController per activity, with the root at the
 * bottom, and prompt holds the one pending system prompt.
 */
package ru.fendeza.vpn.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVpnService;

import ru.fendeza.vpn.AppSettings;
import ru.fendeza.vpn.MainActivity;
import ru.fendeza.vpn.QrCaptureActivity;
import ru.fendeza.vpn.R;
import ru.fendeza.vpn.widget.FendezaWidgetProvider;

/**
 * Stand-in for the phone itself (its screen, a finger and the system around the app): starts the
 * mobile API stand-in, points the app at it and runs MainActivity under Robolectric as the
 * launcher would. It prints the current screen and reads commands from standard input; between
 * commands the main looper runs on the real clock and the app's worker does its part. It does the
 * phone's part and no more: no command passes a check that the app or the server makes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VpnTunnelStandIn.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneConsole {
    private static final String HELP = "Commands: tap N | type N TEXT | back | allow | deny | qr TEXT | link URI"
            + " | widget add | widget | widget tap | screenshot FILE | help | quit";

    private static final String PERMISSIONS_REQUEST = "android.content.pm.action.REQUEST_PERMISSIONS";
    private static final String PERMISSIONS_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String PERMISSIONS_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Deque<Screen> screens = new ArrayDeque<>();
    private final List<View> numbered = new ArrayList<>();
    private PhoneSystemStandIn system;
    private MobileApiStub server;
    private Prompt prompt;
    private int widgetId = -1;
    private long clock = System.currentTimeMillis();

    public static void main(String[] args) {
        Result result = new JUnitCore().run(PhoneConsole.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        AndroidKeyStoreStub.install();
        server = new MobileApiStub();
        AppSettings.preferences(app).edit().putString(AppSettings.KEY_API_BASE_URL, server.baseUrl()).commit();
        system = new PhoneSystemStandIn(app);
        System.out.println("Fendeza VPN on the phone console; the mobile API stand-in listens at " + server.baseUrl());
        System.out.println(HELP);
        screens.push(new Screen(Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup(), null, null));
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        try {
            while (true) {
                settle();
                printScreen();
                System.out.print("> ");
                System.out.flush();
                String line = input.readLine();
                if (line == null || line.trim().equals("quit")) {
                    break;
                }
                try {
                    if (!command(line.trim())) {
                        break;
                    }
                } catch (Exception exception) {
                    System.out.println("! " + exception);
                }
            }
        } finally {
            if (system.vpnService() != null) {
                system.vpnService().onDestroy();
            }
            server.close();
        }
        System.exit(0);
    }

    /** Returns false when the phone leaves the app. */
    private boolean command(String line) throws Exception {
        String[] words = line.split("\\s+", 3);
        Activity top = screens.peek().activity();
        switch (words[0]) {
            case "":
                return true;
            case "help":
                System.out.println(HELP);
                return true;
            case "tap":
                view(words[1]).performClick();
                return true;
            case "type":
                ((EditText) view(words[1])).setText(words.length > 2 ? words[2] : "");
                return true;
            case "allow":
            case "deny":
                answerPrompt("allow".equals(words[0]));
                return true;
            case "back":
                if (screens.size() == 1) {
                    System.out.println("(the phone leaves the app)");
                    return false;
                }
                // Back on the root screen leaves without calling onBackPressed, so the app never
                // sees that press, unlike a real device.
                top.onBackPressed();
                return true;
            case "qr":
                String text = line.substring(2).trim();
                if (!(top instanceof QrCaptureActivity) || !QrCameraStandIn.showQrCode((QrCaptureActivity) top, text)) {
                    System.out.println("(no camera is open)");
                }
                return true;
            case "link":
                openLink(Uri.parse(words[1]));
                return true;
            case "widget":
                widget(words.length > 1 ? words[1] : "");
                return true;
            case "screenshot":
                screenshot(top, words[1]);
                return true;
            default:
                System.out.println("? " + HELP);
                return true;
        }
    }

    private View view(String number) {
        int index = Integer.parseInt(number) - 1;
        if (index < 0 || index >= numbered.size()) {
            throw new IllegalArgumentException("no item " + number);
        }
        return numbered.get(index);
    }

    /** Runs the phone on the real clock until the screen stops changing. */
    private void settle() {
        long deadline = System.currentTimeMillis() + 15_000;
        String last = null;
        long stableSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < deadline) {
            long now = System.currentTimeMillis();
            // The main looper only runs inside settle, so work posted to it waits while the
            // console waits for input. Each pass idles the looper by the real time since the last
            // pass, counted from clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - clock)));
            clock = now;
            system.deliverServiceStarts();
            system.stopIfStopped();
            followActivities();
            String text = screenText();
            if (!text.equals(last)) {
                last = text;
                stableSince = now;
            } else if (now - stableSince > (text.contains("…") ? 3000 : 700)) {
                return;
            }
            sleep(50);
        }
    }

    /** Handles what the app started: its own activities, system prompts and other apps. */
    private void followActivities() {
        Screen top = screens.peek();
        if (top.activity().isFinishing() && top.parent != null) {
            screens.pop();
            ShadowActivity shadow = shadowOf(top.activity());
            top.controller.pause().stop().destroy();
            shadowOf(top.parent).receiveResult(top.request, shadow.getResultCode(), shadow.getResultIntent());
            return;
        }
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(top.activity()).getNextStartedActivityForResult()) != null) {
            Intent intent = started.intent;
            String target = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
            if (PERMISSIONS_REQUEST.equals(intent.getAction())
                    || (started.requestCode == 2101 && intent.getComponent() == null && intent.getData() == null)) {
                prompt = new Prompt(top.activity(), intent);
            } else if (target.equals(MainActivity.class.getName())) {
                openMain(intent);
            } else if (target.startsWith(app.getPackageName() + ".")) {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) classOf(target);
                screens.push(new Screen(Robolectric.buildActivity(type, intent).setup(), top.activity(), intent));
                return;
            } else {
                // No other app runs here: the intent is only printed, and nothing comes back to
                // the activity.
                System.out.println("(the phone opens " + intent.getDataString() + " in another app)");
            }
        }
        Intent fromWidget;
        while ((fromWidget = shadowOf(app).getNextStartedActivity()) != null) {
            if (fromWidget.getComponent() != null && MainActivity.class.getName().equals(fromWidget.getComponent().getClassName())
                    && (fromWidget.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
                System.out.println("(the widget opens the app)");
                openMain(fromWidget);
            }
        }
    }

    /** MainActivity is singleTop: an intent for it reaches the running one when it is on top. */
    private void openMain(Intent intent) {
        while (screens.size() > 1) {
            // Screens above the root are destroyed here without handing their result to the
            // parent, unlike the finish path in followActivities.
            screens.pop().controller.pause().stop().destroy();
        }
        screens.peek().controller.newIntent(intent);
    }

    private void openLink(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri).setClass(app, MainActivity.class);
        if ("fendeza".equals(uri.getScheme())) {
            // Only this scheme check decides whether a link reaches the app; the app's declared
            // intent filters play no part.
            openMain(intent);
        } else {
            System.out.println("(the app does not open " + uri + ")");
        }
    }

    private void answerPrompt(boolean allow) {
        if (prompt == null) {
            System.out.println("(no system prompt is open)");
            return;
        }
        Prompt answered = prompt;
        prompt = null;
        String[] names = answered.permissions();
        if (names == null) {
            if (allow) {
                // After consent, clearing the prepare result makes later VpnService.prepare calls
                // return null, as a device does once the user has agreed.
                ShadowVpnService.setPrepareResult(null);
            }
            shadowOf(answered.activity).receiveResult(answered.request, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
            return;
        }
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i += 1) {
            if (allow) {
                // Allow grants every requested permission at once, and deny revokes nothing that
                // was already granted.
                shadowOf(app).grantPermissions(names[i]);
            }
            results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // The system answers a permission request as an activity result that the activity unpacks.
        shadowOf(answered.activity).receiveResult(answered.request, Activity.RESULT_OK, new Intent()
                .putExtra(PERMISSIONS_NAMES, names)
                .putExtra(PERMISSIONS_RESULTS, results));
    }

    private void widget(String action) {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        if ("add".equals(action) && widgetId < 0) {
            widgetId = shadowOf(manager).createWidget(FendezaWidgetProvider.class, R.layout.fendeza_widget);
        }
        if (widgetId < 0) {
            System.out.println("(no widget on the home screen: widget add)");
            return;
        }
        View widget = shadowOf(manager).getViewFor(widgetId);
        if ("tap".equals(action)) {
            widget.findViewById(R.id.fendezaWidgetButton).performClick();
            return;
        }
        System.out.println("== Home screen widget ==");
        System.out.println("  " + ((TextView) widget.findViewById(R.id.fendezaWidgetTitle)).getText());
        System.out.println("  " + ((TextView) widget.findViewById(R.id.fendezaWidgetStatus)).getText());
        System.out.println("  [" + ((TextView) widget.findViewById(R.id.fendezaWidgetButton)).getText() + "] (widget tap)");
    }

    private void screenshot(Activity activity, String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream output = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("(saved " + file + ")");
    }

    private void printScreen() {
        numbered.clear();
        Activity activity = screens.peek().activity();
        System.out.println();
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        List<String> lines = new ArrayList<>();
        describe(activity.getWindow().getDecorView(), lines);
        lines.forEach(System.out::println);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            List<String> buttons = new ArrayList<>();
            // Only the latest AlertDialog gets numbers, and only its positive and negative
            // buttons; a neutral button or list items cannot be tapped.
            numberButton(dialog.getButton(AlertDialog.BUTTON_POSITIVE), buttons);
            numberButton(dialog.getButton(AlertDialog.BUTTON_NEGATIVE), buttons);
            System.out.println("== Dialog: " + shadowOf(dialog).getTitle() + " ==");
            buttons.forEach(System.out::println);
        }
        if (prompt != null) {
            System.out.println("== System prompt: " + prompt.describe() + " (allow | deny) ==");
        }
    }

    private void describe(View view, List<String> lines) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof EditText) {
            numbered.add(view);
            EditText input = (EditText) view;
            lines.add("  [" + numbered.size() + "] <" + input.getHint() + "> " + input.getText());
        } else if (view instanceof Button || (view instanceof TextView && view.hasOnClickListeners())) {
            numberButton(view, lines);
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) {
                lines.add("  " + text.toString().replace("\n", "\n  "));
            }
        } else if (view instanceof ImageView && view.getContentDescription() != null) {
            if (view.hasOnClickListeners()) {
                numberButton(view, lines);
            } else {
                lines.add("  (picture: " + view.getContentDescription() + ")");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i += 1) {
                describe(group.getChildAt(i), lines);
            }
        }
    }

    private void numberButton(View view, List<String> lines) {
        numbered.add(view);
        CharSequence label = view instanceof TextView ? ((TextView) view).getText() : "tab " + view.getContentDescription();
        lines.add("  [" + numbered.size() + "] " + label);
    }

    /** The screen as text, to see when it settles; printScreen numbers the views afresh after. */
    private String screenText() {
        List<String> lines = new ArrayList<>();
        describe(screens.peek().activity().getWindow().getDecorView(), lines);
        return String.join("\n", lines);
    }

    private static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    private static Class<?> classOf(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Activity parent;
        final Intent request;

        Screen(ActivityController<? extends Activity> controller, Activity parent, Intent request) {
            this.controller = controller;
            this.parent = parent;
            this.request = request;
        }

        Activity activity() {
            return controller.get();
        }
    }

    /** A system prompt: VPN consent, or a permission request (which names its permissions). */
    private static final class Prompt {
        final Activity activity;
        final Intent request;

        Prompt(Activity activity, Intent request) {
            this.activity = activity;
            this.request = request;
        }

        String[] permissions() {
            return request.getStringArrayExtra(PERMISSIONS_NAMES);
        }

        String describe() {
            if (permissions() == null) {
                return "Fendeza VPN wants to set up a VPN connection that lets it monitor network traffic";
            }
            String name = permissions()[0];
            if (Manifest.permission.CAMERA.equals(name)) {
                return "Allow Fendeza VPN to take pictures and record video?";
            }
            if (Manifest.permission.POST_NOTIFICATIONS.equals(name)) {
                return "Allow Fendeza VPN to send you notifications?";
            }
            return "Allow Fendeza VPN: " + name + "?";
        }
    }
}
