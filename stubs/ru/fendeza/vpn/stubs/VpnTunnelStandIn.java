package ru.fendeza.vpn.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the phone's VPN device (the tun interface): a Robolectric shadow of
 * VpnService.Builder, whose String overloads fail and whose establish() returns null under
 * Robolectric. It keeps the settings the service gives and establish() returns a real descriptor,
 * a file that plays the tun device. Used by the start and the tests with @Config(shadows = …).
 */
@Implements(VpnService.Builder.class)
public class VpnTunnelStandIn {
    /** The settings of the last established tunnel. */
    public static final List<String> settings = new ArrayList<>();

    private final List<String> pending = new ArrayList<>();

    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        pending.add("address " + address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        pending.add("route " + address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        pending.add("dns " + address);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        pending.add("disallowed " + packageName);
        return builder;
    }

    /**
     * Never returns null, unlike Android without VPN consent; the descriptor is a plain temporary
     * file.
     */
    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        synchronized (settings) {
            settings.clear();
            settings.addAll(pending);
        }
        File tun = File.createTempFile("fendeza-tun", null);
        tun.deleteOnExit();
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
