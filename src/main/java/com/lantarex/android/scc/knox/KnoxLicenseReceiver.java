/*
 * Starts Knox license activation and turns the resulting status broadcast into one true/false
 * result on licenseResult. activate clears the shared statusReceived flag, asks the license
 * manager to activate the key, then starts a thread that waits ten seconds. onReceive sets the
 * flag and emits success or failure when the status broadcast arrives. The waiting thread emits
 * false only if the flag is still unset after its wait.
 */
package com.lantarex.android.scc.knox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lantarex.android.observer.SingleSignal;
import com.lantarex.android.util.Logger;

import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;

/**
 * Helper class for activating a Knox license
 */
public class KnoxLicenseReceiver extends BroadcastReceiver {
    public static SingleSignal<Boolean> licenseResult = new SingleSignal<>();
    /**
     * Marked volatile because onReceive writes it and the timeout thread reads it.
     */
    private static volatile boolean statusReceived;

    public static void activate(Context context, String licenseKey) {
        // Cleared before activation so that a status from an earlier call does not suppress the
        // timeout for this one.
        statusReceived = false;
        KnoxEnterpriseLicenseManager licenseManager = KnoxEnterpriseLicenseManager.getInstance(context);
        licenseManager.activateLicense(licenseKey);

        // Report failure if no status has been delivered after a timeout
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An interrupt ends the wait early, but the flag check below still runs.
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    Logger.logWarning(KnoxLicenseReceiver.class, e);
                }

                if (!statusReceived) {
                    licenseResult.emitSingle(false);
                }
            }
        });

        thread.start();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS")) {
                String status = intent.getStringExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS");
                // A missing error code defaults to 1, so it counts as failure; only 0 reports
                // success.
                int errorCode = intent.getIntExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE", 1);
                int type = intent.getIntExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_RESULT_TYPE", 1);

                Logger.logInfo(this, "KLM Status = " + status + ", Error Code = " + errorCode + ", Result Type = " + type);
                statusReceived = true;
                licenseResult.emitSingle(errorCode == 0);
            }
        }
    }
}
