/*
 * Robolectric tests for the NorrovexVPN Cordova plugin and its NorrovexVPNService. The plugin is
 * driven through execute with a faked VpnService.prepare result, and the test reads back its
 * PluginResult, any consent activity it requests and the service intent it starts. The service
 * tests start NorrovexVPNService directly and read the builder settings that the ShadowVpnDevice
 * stub records. They also check that destroying the service closes the established tun descriptor.
 */
package com.norrovex.cordova.plugin.norrovexVPN;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.apache.cordova.*;
import org.json.JSONArray;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import java.io.FileDescriptor;

@RunWith(RobolectricTestRunner.class)
public class NorrovexVPNTest {

    /**
     * Expected tail of the recorded builder settings, after any disallowed entries, in the order
     * the stub joins them.
     */
    private static final String INTERFACE = "session NorrovexVPNService, address 12.16.18.26/28, route 0.0.0.0/0";
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final String app = activity.getPackageName();
    private final CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity);
    private final NorrovexVPN plugin = new NorrovexVPN();
    private final Intent consent = new Intent("consent");
    private String answer;
    private ServiceController<NorrovexVPNService> service;

    public NorrovexVPNTest() {
        // Binds the plugin to the activity-backed Cordova interface; the web view and preferences
        // are not needed here.
        plugin.privateInitialize("NorrovexVPN", cordova, null, null);
    }

    private boolean execute(String action, Intent prepareResult) throws Exception {
        // VpnService.prepare returns this intent; null means consent is already granted, and a
        // non-null intent means the plugin must ask for it.
        ShadowVpnService.setPrepareResult(prepareResult);
        return plugin.execute(action, new JSONArray(), new CallbackContext("id", null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                // Maps the status ordinal back to its enum name, so a success with message "OK"
                // reads "OK: OK".
                answer = PluginResult.Status.values()[result.getStatus()] + ": " + result.getStrMessage();
            }
        });
    }

    private void assertServiceStarted() {
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(NorrovexVPNService.class.getName(), started.getComponent().getClassName());
        assertEquals(app, started.getStringExtra("packageName"));
        assertEquals("OK: OK", answer);
    }

    @Test
    public void startWithConsentStartsTheService() throws Exception {
        assertTrue(execute("start", null));
        assertServiceStarted();
    }

    @Test
    public void startWithoutConsentAsksForIt() throws Exception {
        assertTrue(execute("start", consent));
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        // Same instance, so the plugin forwards the prepare intent unchanged.
        assertSame(consent, asked.intent);
        assertEquals(0, asked.requestCode);
        assertNull(answer);
    }

    @Test
    public void consentAnswers() throws Exception {
        execute("start", consent);
        // Cordova routes the result to the plugin that requested it, so request code 1 below still
        // reaches the plugin.
        cordova.onActivityResult(0, Activity.RESULT_OK, null);
        assertServiceStarted();
        execute("start", consent);
        cordova.onActivityResult(0, Activity.RESULT_CANCELED, null);
        assertEquals("ERROR: Permissions not granted to use NorrovexVPN", answer);
        execute("start", consent);
        cordova.onActivityResult(1, Activity.RESULT_OK, null);
        assertEquals("ERROR: Unknown request code", answer);
        // The service started after the first consent was already taken from the queue, so this
        // shows the cancelled and unknown-code cases started nothing.
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void unknownActionIsAnError() throws Exception {
        assertFalse(execute("stop", null));
        assertEquals("ERROR: Unknown function", answer);
    }

    private ShadowVpnDevice.ShadowBuilder startService(String packageName) throws Exception {
        Intent intent = packageName == null ? null : new Intent().putExtra("packageName", packageName);
        // Each call builds a fresh service and keeps it in the field, which
        // serviceStopClosesTheInterface destroys.
        service = Robolectric.buildService(NorrovexVPNService.class).create();
        service.get().onStartCommand(intent, 0, 1);
        ShadowVpnDevice device = Shadow.extract(service.get());
        // The socket is protected off the test thread, so this polls for up to 5 seconds (200 × 25
        // ms).
        for (int i = 0; i < 200 && device.protectedSocket == null; i++) {
            Thread.sleep(25);
        }
        assertNotNull(device.protectedSocket);
        return Shadow.extract(service.get().builder);
    }

    @Test
    public void serviceExcludesTheAppAndEstablishesTheInterface() throws Exception {
        // Registering the downloads provider lets the stub's package lookup succeed, so it appears
        // as a disallowed entry.
        shadowOf(activity.getPackageManager()).addPackage("com.android.providers.downloads");
        assertEquals("disallowed " + app + ", disallowed com.android.providers.downloads, " + INTERFACE,
                startService(app).configuration.toString());
    }

    @Test
    public void serviceExcludesNoMissingPackage() throws Exception {
        // null: a sticky restart brings no intent
        assertEquals("disallowed " + app + ", " + INTERFACE, startService(null).configuration.toString());
        // An uninstalled package makes the stub's lookup throw, and the expected string then has
        // no disallowed entry, not even the app's own.
        assertEquals(INTERFACE, startService("com.example.missing").configuration.toString());
    }

    @Test
    public void serviceStopClosesTheInterface() throws Exception {
        FileDescriptor tun = startService(app).established.getFileDescriptor();
        service.destroy();
        // Closing happens asynchronously after destroy, so this polls for up to 5 seconds.
        for (int i = 0; i < 200 && tun.valid(); i++) {
            Thread.sleep(25);
        }
        assertFalse(tun.valid());
    }
}
