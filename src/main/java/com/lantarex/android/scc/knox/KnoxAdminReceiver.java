package com.lantarex.android.scc.knox;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import com.lantarex.android.util.Logger;

/**
 * Device admin receiver for Knox that logs when it is enabled or disabled.
 */
public class KnoxAdminReceiver extends DeviceAdminReceiver {
    /**
     * Only logs the change. KnoxScreenScraper checks whether the admin is active before capturing.
     */
    @Override
    public void onDisabled(Context context, Intent intent) {
        Logger.logInfo(this, "Device admin disabled");
    }

    @Override
    public void onEnabled(Context context, Intent intent) {
        Logger.logInfo(this, "Device admin enabled");
    }
}
