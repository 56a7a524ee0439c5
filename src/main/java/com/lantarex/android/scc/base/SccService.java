/*
 * Service that creates the session manager as its application object and supplies the notification
 * shown while a session runs. createApp builds an SccSessionManager on the application context,
 * and createNotification builds a notification that opens MainActivity when tapped.
 */
package com.lantarex.android.scc.base;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.lantarex.android.session.AppService;
import com.lantarex.android.session.ClientApplication;
import com.lantarex.android.scc.ui.activities.MainActivity;
import com.lantarex.thinclient.android.R;

public class SccService
	extends AppService
{
	
	@Override
	protected ClientApplication createApp()
	{
		return new SccSessionManager(getApplicationContext());
	}
	
	@Override
	protected Notification createNotification()
	{
		Intent notificationIntent = new Intent(getApplicationContext(),
		                                       MainActivity.class);
		// FLAG_IMMUTABLE keeps the intent fixed; FLAG_UPDATE_CURRENT reuses an existing
		// PendingIntent with request code 0 and updates its extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(
		       getApplicationContext(), 0, notificationIntent,
		       PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		// Android 8 and later show a notification only in a channel.
		if (Build.VERSION.SDK_INT >= 26) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
			       new NotificationChannel("session", getString(R.string.msg_session_started), NotificationManager.IMPORTANCE_LOW));
		}
		// The channel id "session" must match the channel created above, or Android 8 and later
		// drop the notification.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "session");
		// Not ongoing and auto-cancelled, so the user can swipe it away and a tap clears it.
		builder.setOngoing(false)
		       .setSmallIcon(R.drawable.ic_scc_notification)
		       .setContentTitle(getString(R.string.msg_session_started))
		       .setContentText(getString(R.string.msg_device_monitored))
		       .setContentIntent(pendingIntent)
		       .setColor(getResources().getColor(R.color.orange))
		       .setAutoCancel(true);
		return builder.build();
	}
	
}
