package ru.fendeza.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
}
