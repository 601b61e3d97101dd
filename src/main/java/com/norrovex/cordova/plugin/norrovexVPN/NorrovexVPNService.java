/*
 * Runs a VPN on a background thread that routes all IPv4 traffic into a local interface, while
 * keeping the calling app and the downloads provider outside it. onStartCommand allows at most one
 * live worker. The worker builds and establishes the interface and opens a protected datagram
 * channel. It then sleeps in 300 ms steps until onDestroy interrupts it, after which its finally
 * block closes the interface and the channel.
 */
package com.norrovex.cordova.plugin.norrovexVPN;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.DatagramChannel;

public class NorrovexVPNService extends VpnService {

    /**
     * Held as a field, so every worker adds its exclusions to this same Builder.
     */
    Builder builder = new Builder();
    private Thread mThread;
    private ParcelFileDescriptor mInterface;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start that arrives while the worker is alive changes nothing, so only one interface is
        // open at a time.
        if (mThread != null && mThread.isAlive()) {
            return START_STICKY;
        }
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // intent is null when the system restarts a sticky service, so the service's own
                // package name is used in that case.
                String packageName = intent != null ? intent.getStringExtra("packageName") : getPackageName();
                DatagramChannel tunnel = null;
                try {
                    String[] packageNameList = new String[]{packageName};
                    PackageManager pm = getPackageManager();
                    for (String packName : packageNameList) {
                        try {
                            // Only exclude packages that are actually installed
                            pm.getPackageInfo(packName, 0);
                            builder.addDisallowedApplication(packName);
                            // Added only when the given package is installed; if that package is
                            // missing, the downloads provider stays inside the VPN as well.
                            builder.addDisallowedApplication("com.android.providers.downloads");
                        } catch (PackageManager.NameNotFoundException ex) {
                            Log.d("app not found", packName);
                        }
                    }

                    mInterface = builder.setSession("NorrovexVPNService")
                            .addAddress("12.16.18.26", 28)
                            .addRoute("0.0.0.0", 0)
                            .establish();

                    FileInputStream in = new FileInputStream(mInterface.getFileDescriptor());
                    FileOutputStream out = new FileOutputStream(mInterface.getFileDescriptor());
                    tunnel = DatagramChannel.open();
                    // protect keeps this channel's socket from being routed back into the VPN.
                    protect(tunnel.socket());
                    tunnel.configureBlocking(false);


                    while (true) {
                        if (!Thread.interrupted()) {
                            // An interrupt during sleep throws InterruptedException, which the
                            // catch below handles, so the finally block still closes everything.
                            Thread.sleep(300);
                        } else {
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (mInterface != null) {
                            mInterface.close();
                            mInterface = null;
                        }
                        if (tunnel != null) {
                            tunnel.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, "NorrovexVPNServiceRunnable");
        mThread.start();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mThread != null) {
            // Interrupting ends the worker's sleep loop, and its finally block then releases the
            // interface.
            mThread.interrupt();
        }
        super.onDestroy();
    }

}
