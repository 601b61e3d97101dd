/*
 * Exposes one Cordova action, "start", which asks Android for VPN consent when needed and then
 * launches NorrovexVPNService with the host app's package name. execute stores the callback so
 * that onActivityResult, which runs after the consent screen closes, can report the outcome to the
 * same JavaScript caller. Request code 0 ties the two calls together.
 */
package com.norrovex.cordova.plugin.norrovexVPN;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class NorrovexVPN extends CordovaPlugin {

    /**
     * Set by execute before the consent screen opens and read by onActivityResult, so a second
     * start call made before the result arrives replaces the callback that receives the answer.
     */
    public CallbackContext callbackContext;
    /**
     * What the consent screen returns when the user accepts.
     */
    public final int RESULT_OK = Activity.RESULT_OK;

    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("start")) {
            this.callbackContext = callbackContext;
            // prepare returns null when consent was already given, so the service starts at once;
            // otherwise the returned intent opens the system consent dialog.
            Intent intent = VpnService.prepare(cordova.getActivity().getApplicationContext());
            if (intent != null) {
                cordova.startActivityForResult(this, intent, 0);
            } else {
                Intent serviceIntent = new Intent(cordova.getActivity(), NorrovexVPNService.class);
                // The service reads this extra to keep this app's own traffic outside the VPN.
                serviceIntent.putExtra("packageName", cordova.getActivity().getPackageName());
                cordova.getActivity().startService(serviceIntent);
                this.callbackContext.success("OK");
            }
            return true;
        } else {
            callbackContext.error("Unknown function");
            return false;
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent i) {
        switch (requestCode) {
            case 0:
                // Any result other than RESULT_OK, including the user dismissing the dialog,
                // reports an error and leaves the service unstarted.
                if (resultCode == RESULT_OK) {
                    Intent serviceIntent = new Intent(cordova.getActivity(), NorrovexVPNService.class);
                    serviceIntent.putExtra("packageName", cordova.getActivity().getPackageName());
                    cordova.getActivity().startService(serviceIntent);
                    callbackContext.success("OK");
                } else {
                    callbackContext.error("Permissions not granted to use NorrovexVPN");
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, i);
                callbackContext.error("Unknown request code");
        }
    }

}
