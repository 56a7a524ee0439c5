package com.lantarex.android.ui.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.lantarex.android.session.ClientApplication;
import com.lantarex.android.observer.EnvironmentListener;

import java.util.LinkedList;

/**
 * Base type for all Fragment classes.
 */
public abstract class BaseFragment<ThinApplication extends ClientApplication, ThinActivity extends BaseActivity> extends Fragment {
    /**
     * activity is set in onCreate(Bundle) and application in onActivityCreated(Bundle). application stays null until
     * onActivityCreated(Bundle) runs, and is null whenever the activity found no service.
     */
    protected ThinActivity activity;

    protected ThinApplication application;

    /**
     * Factory for providing lifecycles. Upon destruction all created lifecycles are disposed.
     */
    private final LinkedList<EnvironmentListener> lifecycles = new LinkedList<>();

    /**
     * When activity is created this is set to true.
     */
    private boolean activityCreated = false;

    /**
     * A lifecycle that lives with the fragment.
     */
    private final EnvironmentListener lifecycle;

    public BaseFragment() {
        super();
        // Goes through createLifecycle so it is disposed with the others in onDestroy().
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

    /**
     * Sets the MenuItem to enabled or disabled state as well as sets opacity of the icon.
     * @param item The MenuItem
     * @param enabled true to enable, false to disable
     */
    protected void setMenuItemEnabled(MenuItem item, boolean enabled) {
        // Alpha 255 is opaque and 127 is about half. The item must have an icon.
        if (enabled) {
            item.setEnabled(true);
            item.getIcon().setAlpha(255);
        } else {
            item.setEnabled(false);
            item.getIcon().setAlpha(127);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (ThinActivity)getActivity();
    }

    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);
        activityCreated = true;
        application = (ThinApplication) activity.getThinApplication();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onLifecycleReady is only called here when the lifecycle is already ready; otherwise the
        // lifecycle is initialized instead.
        if (lifecycle.isReady()) {
            onLifecycleReady(lifecycle);
        } else {
            lifecycle.initialize();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        lifecycle.pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        for (EnvironmentListener lifecycle : lifecycles) {
            lifecycle.dispose();
        }
    }

    /**
     * Called every time the fragment is resumed as long as it leaves the lifecycle usable.
     *
     * @param lifecycle lifecycle
     */
    protected abstract void onLifecycleReady(EnvironmentListener lifecycle);
}
