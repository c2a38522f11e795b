package ru.fendeza.vpn.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import ru.fendeza.vpn.vpn.FendezaVpnService;

/**
 * Stand-in for the phone's system side that Robolectric leaves to the host: it installs the engine
 * stand-in (stubs/native/libxray.so) where the app's native libraries live, and runs the VPN
 * service as Android would: the service intents the app starts reach one service instance, which
 * is destroyed after it stops itself.
 */
public final class PhoneSystemStandIn {
    private final Application application;
    private ServiceController<FendezaVpnService> vpnService;

    public PhoneSystemStandIn(Application application) {
        this.application = application;
        application.getApplicationInfo().nativeLibraryDir = new File("stubs/native").getAbsolutePath();
    }

    /** Delivers the service starts made so far; returns true when there was one. */
    public boolean deliverServiceStarts() {
        boolean delivered = false;
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            if (intent.getComponent() == null || !FendezaVpnService.class.getName().equals(intent.getComponent().getClassName())) {
                continue;
            }
            if (vpnService == null) {
                vpnService = Robolectric.buildService(FendezaVpnService.class, intent).create();
            }
            // Every start gets flags 0 and startId 1, unlike Android, which gives each start a new
            // startId.
            vpnService.withIntent(intent).startCommand(0, 1);
            delivered = true;
            stopIfStopped();
        }
        return delivered;
    }

    /** Destroys the service once it has stopped itself, as the system does. */
    public void stopIfStopped() {
        if (vpnService != null && shadowOf(vpnService.get()).isStoppedBySelf()) {
            vpnService.destroy();
            vpnService = null;
        }
    }

    public FendezaVpnService vpnService() {
        return vpnService == null ? null : vpnService.get();
    }
}
