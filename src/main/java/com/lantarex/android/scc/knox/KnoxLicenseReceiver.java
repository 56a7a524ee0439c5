package com.lantarex.android.scc.knox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import base.android.agent.util.Logger;
import base.android.agent.util.signal.Signal;

import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;

/**
 * Helper class for activating a Knox license
 */
public class KnoxLicenseReceiver extends BroadcastReceiver {
    /**
     * Static and shared: both the broadcast receiver and the timeout thread in activate write to
     * it.
     */
    public static Signal<Boolean> licenseResult = new Signal<>();

    public static void activate(Context context, String licenseKey) {
        KnoxEnterpriseLicenseManager licenseManager = KnoxEnterpriseLicenseManager.getInstance(context);
        licenseManager.activateLicense(licenseKey);

        // Report failure if no status has been delivered after a timeout
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    Logger.error(KnoxLicenseReceiver.class, e);
                }

                // Runs after the 10000 ms sleep whether or not a status arrived, and also after an
                // interrupted sleep.
                licenseResult.set(false);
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
                // The default of 1 makes a broadcast without an error code count as failure.
                int errorCode = intent.getIntExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE", 1);
                int type = intent.getIntExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_RESULT_TYPE", 1);

                Logger.info(this, "KLM Status = " + status + ", Error Code = " + errorCode + ", Result Type = " + type);
                // Only an error code of exactly 0 reports success. The status string is only
                // logged.
                licenseResult.set(errorCode == 0);
            }
        }
    }
}
