/*
 * Shared base for the app's activities. In onCreate it takes the application from the running
 * AppService. When there is no service, a login activity starts it and any other activity is sent
 * back to login. Each activity owns EnvironmentListener objects made through createLifecycle, and
 * all of them are disposed in onDestroy. The main one is initialized or handed to onLifecycleReady
 * on resume, and paused in onPause. Static signals and currentActivity let other code follow which
 * activity is in the foreground.
 */
package com.lantarex.android.ui.base;

import android.content.Intent;
import android.os.Bundle;

import com.lantarex.android.observer.EnvironmentListener;
import com.lantarex.android.observer.SingleSignal;
import com.lantarex.android.session.AppService;
import com.lantarex.android.session.ClientApplication;
import com.lantarex.android.util.Logger;

import java.util.LinkedList;

/**
 * Base type for all Activity classes.
 */
public abstract class BaseActivity<ThinApplication extends ClientApplication> extends android.support.v7.app.AppCompatActivity {
    protected ThinApplication application;

    /**
     * Factory for providing lifecycles. Upon destruction all created lifecycles are disposed.
     */
    private final LinkedList<EnvironmentListener> lifecycles = new LinkedList<>();

    /**
     * A lifecycle that lives with the activity.
     */
    private final EnvironmentListener lifecycle;

    /**
     * Emits each activity as it resumes, after its lifecycle has been handled; pausedActivities
     * below emits on each pause.
     */
    public static SingleSignal<BaseActivity> resumedActivities = new SingleSignal<>();

    public static SingleSignal<BaseActivity> pausedActivities = new SingleSignal<>();

    /**
     * Set on resume and cleared on pause, so it is non-null only while some BaseActivity is
     * between onResume and onPause.
     */
    private static BaseActivity currentActivity;

    public static boolean hasCurrentActivity() {
        return currentActivity != null;
    }

    public BaseActivity() {
        super();
        // Created through createLifecycle so it joins the list disposed in onDestroy; field
        // initializers run before this line, so that list already exists.
        lifecycle = createLifecycle();
    }

    /**
     * Create an environment listener that is disassociated from other listeners.
     *
     * @return environment listener
     */
    public EnvironmentListener createLifecycle() {
        EnvironmentListener lifecycle = new EnvironmentListener();
        lifecycles.add(lifecycle);
        return lifecycle;
    }

    public ThinApplication getThinApplication() {
        return application;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A null service instance means there is no application to take yet.
        if (AppService.getInstance() != null) {
            application = (ThinApplication)AppService.getInstance().getApp();
        } else {
            if (this instanceof BaseLoginActivity) {
                ((BaseLoginActivity)this).startBackgroundService();
            } else {
                Logger.logError(this, "Tried to resume a killed process, resetting application.");
                Intent intent = new Intent(this, getLoginClass());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        currentActivity = this;
        // When the lifecycle is not ready, initialize is called and onLifecycleReady is skipped
        // for this resume.
        if (lifecycle.isReady()) {
            onLifecycleReady(lifecycle);
        } else {
            lifecycle.initialize();
        }
        resumedActivities.emitSingle(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        currentActivity = null;
        lifecycle.pause();
        pausedActivities.emitSingle(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (EnvironmentListener lifecycle : lifecycles) {
            lifecycle.dispose();
        }
    }

    /**
     * Called every time the activity is resumed as long as it leaves the lifecycle usable.
     *
     * @param lifecycle lifecycle
     */
    protected abstract void onLifecycleReady(EnvironmentListener lifecycle);

    protected abstract Class<? extends BaseLoginActivity> getLoginClass();
}
