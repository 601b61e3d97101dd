// Stand-in for Android's VPN device, which Robolectric lacks: records the settings, hands out a
// file as the tun interface and protects every socket.
package com.norrovex.cordova.plugin.norrovexVPN;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.util.StringJoiner;

/**
 * Records builder settings as text, keeps the last protected socket, and backs establish with a
 * temporary file.
 */
@Implements(VpnService.class)
public class ShadowVpnDevice extends ShadowVpnService {
    public volatile DatagramSocket protectedSocket;

    @Implementation
    protected boolean protect(DatagramSocket socket) {
        protectedSocket = socket;
        // Always succeeds, unlike Android, which can return false.
        return true;
    }

    @Implements(VpnService.Builder.class)
    public static class ShadowBuilder {
        @RealObject
        private VpnService.Builder builder;
        public final StringJoiner configuration = new StringJoiner(", ");
        public ParcelFileDescriptor established;

        private VpnService.Builder record(String setting) {
            configuration.add(setting);
            return builder;
        }

        @Implementation
        protected VpnService.Builder setSession(String session) {
            return record("session " + session);
        }

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) {
            return record("address " + address + "/" + prefixLength);
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) {
            return record("route " + address + "/" + prefixLength);
        }

        @Implementation
        protected VpnService.Builder addDisallowedApplication(String packageName)
                throws PackageManager.NameNotFoundException {
            RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(packageName, 0);
            return record("disallowed " + packageName);
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            // Never null here; Android returns null when unprepared.
            File tun = File.createTempFile("tun", null);
            tun.deleteOnExit();
            return established = ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }
}
