/*
 * Login screen base. When no AppService runs, it starts the service and keeps a splash image up
 * until a two-second timer has fired and the service reports it is in the foreground. The service
 * callback stores the application, adds or reattaches the login fragment and marks the service
 * ready, while the timer marks the splash finished. Whichever of the two happens second starts the
 * fade, which is skipped while the launch intent carries data. When a service already runs, the
 * splash is hidden at once, or onServerAvailable is called if a server exists.
 */
package com.lantarex.android.ui.base;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.lantarex.android.observer.EnvironmentListener;
import com.lantarex.android.observer.VoidSlot;
import com.lantarex.android.session.AppService;
import com.lantarex.android.session.ClientApplication;
import com.lantarex.android.ui.AppResources;
import com.lantarex.android.util.Logger;

import java.lang.ref.WeakReference;

/**
 * Base type for all login screen activities. This primarily exists to take care of starting the background service for login activities only.
 */
public abstract class BaseLoginActivity<ThinApplication extends ClientApplication, ThinLoginFragment extends BaseLoginFragment> extends BaseActivity<ThinApplication> {
    /**
     * The fragment for logging in.
     */
    private ThinLoginFragment loginFragment;

    /**
     * Data of the launching intent; while it is set the splash screen is not faded out.
     */
    private Uri launchData;

    private ImageView splashView;

    private Animation fadeOutAnimation;

    private boolean serviceReady;

    private boolean splashFinished;

    public BaseLoginActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        launchData = getIntent().getData();

        loginFragment = (ThinLoginFragment)getSupportFragmentManager().findFragmentByTag("login_fragment");
        // After a restore the fragment manager may already hold the tagged fragment; application
        // is still null here whenever BaseActivity.onCreate had to call startBackgroundService.
        if (loginFragment != null && application == null) {
            // Restored before the service exists: the fragment needs its application, so it waits
            // detached until ensureLoginFragment.
            getSupportFragmentManager().beginTransaction().detach(loginFragment).commitNow();
        }

        setContentView(AppResources.Layout.activity_login_base);

        splashView = (ImageView)findViewById(AppResources.Id.login_splash);

        if (AppService.getInstance() == null) {
            fadeOutAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
            fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    splashView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            SplashHandler splashHandler = new SplashHandler(this);
            // Example: if the service is ready at 1 s, onServiceReady only records it and the fade
            // starts when this message arrives at 2 s; if it is ready at 3 s, this message only
            // sets splashFinished and onServiceReady starts the fade.
            splashHandler.sendEmptyMessageDelayed(0, 2000L);

        } else if (application.getServer() != null) {
            onServerAvailable();
        } else {
            ensureLoginFragment();
            splashView.setVisibility(View.GONE);
        }
    }

    protected abstract Class<? extends AppService> getServiceClass();

    protected abstract void onServerAvailable();

    public void startBackgroundService() {
        Logger.logDebug(this, "Starting service.");

        // Subscribed before startService so the slot is already in place when the service signals;
        // its lifecycle comes from createLifecycle and is disposed with the activity.
        AppService.foregroundSignal.emitTo(createLifecycle(), new VoidSlot() {
            @Override
            public void perform() {
                application = (ThinApplication)AppService.getInstance().getApp();
                ensureLoginFragment();
                onServiceReady();
            }
        });
        this.startService(new Intent(getApplicationContext(), getServiceClass()));
    }

    public ThinLoginFragment getLoginFragment() {
        return loginFragment;
    }

    /**
     * The tag given here is the one onCreate searches for after a restore; a fragment left
     * detached there is reattached instead of replaced.
     */
    private void ensureLoginFragment() {
        if (loginFragment == null) {
            loginFragment = createLoginFragment();
            getSupportFragmentManager().beginTransaction().add(AppResources.Id.login_fragment_container, loginFragment, "login_fragment").commit();
        } else if (loginFragment.isDetached()) {
            getSupportFragmentManager().beginTransaction().attach(loginFragment).commit();
        }
    }

    protected abstract ThinLoginFragment createLoginFragment();

    @Override
    @SuppressWarnings({"unchecked"})
    protected Class<? extends BaseLoginActivity> getLoginClass() {
        return null;
    }

    @Override
    public void onLifecycleReady(EnvironmentListener lifecycle) {
    }

    private static class SplashHandler extends Handler {
        /**
         * Weak so a pending delayed message doesn't keep a finished activity reachable; if it was
         * collected the message does nothing.
         */
        private final WeakReference<BaseLoginActivity> activityRef;

        SplashHandler(BaseLoginActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            BaseLoginActivity activity = activityRef.get();
            if (activity != null) {
                activity.startSplashFade();
            }
        }
    }

    /**
     * Also called from onServiceReady once the timer has fired, so setting splashFinished again
     * changes nothing.
     */
    private void startSplashFade() {
        splashFinished = true;
        if (serviceReady && launchData == null) {
            splashView.startAnimation(fadeOutAnimation);
        }
    }

    private void onServiceReady() {
        serviceReady = true;
        if (splashFinished) {
            startSplashFade();
        }
    }
}
