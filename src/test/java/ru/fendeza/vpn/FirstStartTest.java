package ru.fendeza.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.fendeza.vpn.security.SecureSessionStore;
import ru.fendeza.vpn.stubs.MobileApiStub;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {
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
    public void firstStartBootstrapsKeepsTheTokenEncryptedAndShowsTheVpnScreen() throws Exception {
        MainActivity activity = AppHarness.launch();
        String screen = AppHarness.screenText(activity);

        assertTrue(screen, screen.contains("No access"));
        assertTrue(screen, screen.contains("Balance: 0.00 ₽"));
        assertTrue(screen, screen.contains("Devices: 1 of 3"));
        assertTrue(screen, screen.contains("Pay for access"));
        assertTrue(screen, screen.contains("Update available"));
        assertTrue(screen, screen.contains("App: 0.3.5 → 0.3.6"));

        String token = new SecureSessionStore(activity).getToken();
        assertNotNull(token);
        SharedPreferences stored = activity.getSharedPreferences("fendeza_secure_session", Context.MODE_PRIVATE);
        assertFalse(String.valueOf(stored.getAll()).contains(token));
        assertTrue(server.telemetryEvents().contains("device_bootstrap_succeeded"));
    }

    @Test
    public void theUpdatedAppNoticeShowsOnceAfterAnUpdateAndNotOnAFirstInstall() {
        MainActivity firstInstall = AppHarness.launch();
        assertFalse(AppHarness.screenText(firstInstall).contains("The app was updated"));

        AppSettings.preferences(firstInstall).edit().putLong("last_version_code", 25).commit();
        MainActivity updated = AppHarness.launch();
        assertTrue(AppHarness.screenText(updated).contains("The app was updated to 0.3.5."));
        MainActivity later = AppHarness.launch();
        assertFalse(AppHarness.screenText(later).contains("The app was updated"));
    }

    @Test
    public void notificationPermissionIsAskedOnce() {
        MainActivity first = AppHarness.launch();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(first).getLastRequestedPermission().requestedPermissions[0]);
        MainActivity second = AppHarness.launch();
        assertNull(shadowOf(second).getLastRequestedPermission());
    }

    @Test
    public void theNetworkSnapshotIsRefreshedEveryMinuteOnlyWhileTheAppIsInFront() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AppHarness.waitForText(controller.get(), "Balance:");
        AppHarness.settle(controller.get());
        int before = snapshotRequests();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        AppHarness.idleUntil(() -> snapshotRequests() == before + 1);
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(180));
        AppHarness.settle(controller.get());
        assertEquals(before + 1, snapshotRequests());
    }

    private int snapshotRequests() {
        return Collections.frequency(server.requests(), "GET /v1/mobile/network/snapshot");
    }
}
