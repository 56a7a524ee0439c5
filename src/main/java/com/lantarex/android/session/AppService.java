/*
 * Abstract Android service that publishes itself through a static instance when it is created,
 * builds the app object via createApp, and fires foregroundSignal. An intent carrying the end
 * action stops it. Binding is not offered, and subclasses supply the notification shown while it
 * runs in the foreground.
 */
package com.lantarex.android.session;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lantarex.android.observer.ActionSignal;

public abstract class AppService<ThinApplication extends ClientApplication> extends Service {
    /**
     * Set in onCreate and never cleared in this class, so getInstance returns null only before the
     * first onCreate.
     */
    protected static AppService instance;
    protected ThinApplication app;
    public static final ActionSignal foregroundSignal = new ActionSignal();

    protected abstract ThinApplication createApp();

    protected abstract Notification createNotification();

    @Override // android.app.Service
    public void onCreate() {
        super.onCreate();
        // Assigned before createApp, so getInstance already returns this service while the app is
        // being built.
        instance = this;
        this.app = createApp();
        foregroundSignal.fire();
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ("com.lantarex.android.utility.ACTION_END".equals(intent.getAction())) {
            stopSelf();
        }
        // START_NOT_STICKY: the system does not restart the service after killing its
        // process.
        return START_NOT_STICKY;
    }

    @Override // android.app.Service
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static AppService getInstance() {
        return instance;
    }

    public ThinApplication getApp() {
        return this.app;
    }

    public void startForegroundNotification() {
        // The fixed id is the one passed to startForeground. stopForegroundNotification passes
        // true, so the notification is removed when the service leaves the foreground.
        startForeground(354685, createNotification());
    }

    public void stopForegroundNotification() {
        stopForeground(true);
    }
}
