/*
 * Answers broadcasts from the pin component: a status response passes its host on to session
 * listeners, and a mode request is answered by starting the pinned service with "service" or
 * "user", depending on whether this package holds the surface flinger permission.
 */
package com.lantarex.android.scc.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class SccBroadcastReceiver
	extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if("com.lantarex.android.pin.PIN_STATUS_RESPONSE".equals(action))
		{
			String host = intent.getStringExtra("com.lantarex.android.pin.PIN_HOST");
			// Relays the host from the intent extra to session listeners through pinHostEvent.
			SccSessionManager.pinHostEvent.emitSingle(host);
		} else if("com.lantarex.android.pin.SCC_MODE_RESPONSE".equals(action))
		{
			PackageManager pm = context.getPackageManager();
			int perm = pm.checkPermission("android.permission.ACCESS_SURFACE_FLINGER", context.getPackageName());
			String mode = perm == PackageManager.PERMISSION_GRANTED ? "service" : "user";
			
			Intent reply = new Intent();
			// The reply is sent as a service start on the explicit component with the same action,
			// not as a broadcast.
			reply.setClassName("com.lantarex.thinpin.android", "com.lantarex.android.pin.PinnedService");
			reply.setAction("com.lantarex.android.pin.SCC_MODE_RESPONSE");
			reply.putExtra("com.lantarex.android.pin.SCC_MODE", mode);
			context.startService(reply);
		}
	}
}
