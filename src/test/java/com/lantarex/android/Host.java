package com.lantarex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.lantarex.android.session.AppService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Does what Android does around the app under Robolectric: creates the services and activities it
 * starts, stops and destroys the activities it leaves or finishes, and answers an activity request
 * for a screen outside the app (the screen-capture consent) as cancelled; other screens outside the
 * app are only noted.
 */
public class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
    /** What the app opened outside itself, such as a browser for a URL. */
    public final List<Intent> outside = new ArrayList<Intent>();

    public Activity launch(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        boolean clear = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
        for (ActivityController<? extends Activity> below : new ArrayList<ActivityController<? extends Activity>>(stack)) {
            if (clear || below.get().isFinishing()) {
                below.pause().stop().destroy();
                stack.remove(below);
            } else if (!below.get().isChangingConfigurations() && below == top()) {
                below.pause().stop();
            }
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        stack.add(controller);
        return controller.get();
    }

    /**
     * Runs the main looper once and hands on what the app started since.
     */
    public Activity step() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            if (AppService.getInstance() == null) {
                Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(AppService.class), service).create().startCommand(0, 1);
            }
        }
        for (ActivityController<? extends Activity> controller : new ArrayList<ActivityController<? extends Activity>>(stack)) {
            ShadowActivity activity = shadowOf(controller.get());
            ShadowActivity.IntentForResult request = activity.getNextStartedActivityForResult();
            if (request != null && request.requestCode >= 0 && !ours(request.intent)) {
                activity.receiveResult(request.intent, Activity.RESULT_CANCELED, null);
            }
        }
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (ours(next)) {
                launch(next);
            } else {
                outside.add(next);
                System.out.println("opens outside the app: " + next);
            }
        }
        ActivityController<? extends Activity> top = top();
        if (top != null && top.get().isFinishing()) {
            top.pause().stop().destroy();
            stack.remove(top);
            if (top() != null) {
                top().restart().resume();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return top() == null ? null : top().get();
    }

    private boolean ours(Intent intent) {
        return intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName());
    }

    private ActivityController<? extends Activity> top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }
}
