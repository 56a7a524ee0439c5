package com.lantarex.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lantarex.android.observer.EnvironmentListener;
import com.lantarex.android.observer.SingleSlot;
import com.lantarex.android.scc.base.SccService;
import com.lantarex.android.scc.base.SccSessionManager;
import com.lantarex.android.sccbackend.RemoteSession;
import com.lantarex.android.sccbackend.model.PromptAction;
import com.lantarex.android.session.AppService;
import com.lantarex.android.stub.Appliance;

import org.robolectric.Robolectric;

import java.net.ServerSocket;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * The stand-in support server on loopback for the tests, and the app's own way to reach it: the
 * session service's SccSessionManager connecting with a session key.
 */
public final class StandIn {
    public static final String KEY = "123456";
    private static Appliance appliance;
    private static int port;

    public static synchronized Appliance appliance() throws Exception {
        if (appliance == null) {
            try (ServerSocket free = new ServerSocket(0)) {
                port = free.getLocalPort();
            }
            appliance = Appliance.start(port, KEY, null);
        }
        return appliance;
    }

    public static int port() throws Exception {
        appliance();
        return port;
    }

    public static SccSessionManager application() {
        // A session left by an earlier test ends first, so that it sends the stand-in nothing more.
        if (AppService.getInstance() != null && AppService.getInstance().getApp().getServer() != null) {
            AppService.getInstance().getApp().getServer().close();
        }
        return (SccSessionManager) Robolectric.setupService(SccService.class).getApp();
    }

    /**
     * Connects with the key and returns the session that the application hands out, accepted or not.
     */
    public static RemoteSession connect(SccSessionManager application, String key) throws Exception {
        final RemoteSession[] session = new RemoteSession[1];
        // Signals hold their listeners weakly: this one stays referenced until the session arrives.
        EnvironmentListener listener = new EnvironmentListener();
        application.getServerHolder().emitTo(listener, new SingleSlot<RemoteSession>() {
            @Override
            public void handle(RemoteSession server) {
                session[0] = server;
            }
        });
        application.connect(new PromptAction("localhost", port(), "1", key));
        // An accepted session is also the application's own, once its slot for the same emit has run.
        idleUntil(() -> session[0] != null && (!session[0].getStatus().success || application.getServer() == session[0]), 10000);
        listener.dispose();
        return session[0];
    }

    /**
     * Runs the main looper, its clock going with real time, until the condition holds, failing
     * after the given time.
     */
    public static void idleUntil(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }
}
