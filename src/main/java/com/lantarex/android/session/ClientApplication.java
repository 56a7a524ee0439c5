/*
 * Base for the client side of a server session. The constructor sets up preferences, sets up crash
 * reporting when no debugger is attached, and creates the connector. connect hands parameters to
 * the connector, which emits a server through serverHolder; the first emitted server with a
 * successful status becomes the current server and triggers onServerReady. When that server's
 * stopSignal fires, the reference is cleared. An uncaught exception first closes any connected
 * server and then calls onServerDisconnected.
 */
package com.lantarex.android.session;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Debug;

import com.lantarex.android.appliance.connect.ConnectParams;
import com.lantarex.android.crash.CrashDumpSubmitter;
import com.lantarex.android.crash.CrashHandler;
import com.lantarex.android.crash.CrashReporter;
import com.lantarex.android.observer.EnvironmentListener;
import com.lantarex.android.observer.SingleSignal;
import com.lantarex.android.observer.SingleSlot;
import com.lantarex.android.observer.VoidSlot;
import com.lantarex.android.util.Logger;
import com.lantarex.android.util.PrefUtils;

import java.io.File;

public abstract class ClientApplication<ThinServer extends ServerSession> {
    /**
     * Stays null when a debugger is attached, which is why every use checks it first.
     */
    private CrashReporter crashReporter;
    protected ThinServer server;
    protected Context context;
    private ServerConnector<ThinServer> connector;
    protected EnvironmentListener connectedCallbacks = new EnvironmentListener();
    protected EnvironmentListener disconnectedCallbacks = new EnvironmentListener();

    protected abstract ServerConnector<ThinServer> createConnector();

    protected abstract void onServerReady(ThinServer server);

    protected abstract void onServerDisconnected();

    public abstract String getProductName();

    public abstract String getProductVersion();

    public ClientApplication(Context context) {
        this.context = context;
        // createConnector, and through setupCrashReporting also getProductName and
        // getProductVersion, are called from this constructor. Subclass overrides therefore run
        // before the subclass's own field initializers.
        PrefUtils.init(context);
        if (!Debug.isDebuggerConnected()) {
            Logger.logInfo(this, "Submitting crash dump.");
            this.crashReporter = new CrashReporter();
            setupCrashReporting();
        }
        this.connector = createConnector();
    }

    public SingleSignal<ThinServer> getServerHolder() {
        return this.connector.serverHolder;
    }

    public ThinServer getServer() {
        return this.server;
    }

    public Context getContext() {
        return this.context;
    }

    public void connect(ConnectParams connectParams) {
        // The slot is registered before the connector starts its thread, so a server emitted
        // quickly is not missed.
        this.connector.serverHolder.emitTo(this.connectedCallbacks, new SingleSlot<ThinServer>() {
            @Override
            public void handle(ThinServer firstServer) {
                // The slot disconnects itself on its first call, so only the first emitted server
                // is handled.
                ClientApplication.this.connector.serverHolder.disconnectFrom(ClientApplication.this.connectedCallbacks, this);
                // A server whose status is unsuccessful is dropped here and never becomes the
                // current server.
                if (firstServer.getStatus().success) {
                    if (ClientApplication.this.crashReporter != null) {
                        ClientApplication.this.crashReporter.addParam("Company", firstServer.getConnectionParams().accessKey);
                    }
                    ClientApplication.this.onConnected(firstServer);
                }
            }
        });
        this.connector.connect(connectParams);
    }

    private void onConnected(ThinServer newServer) {
        this.server = newServer;
        onServerReady(newServer);
        // The slot disposes disconnectedCallbacks, which removes the slot itself, and clears
        // server, so getServer returns null once the session stops.
        this.server.stopSignal.connect(this.disconnectedCallbacks, new VoidSlot() {
            @Override
            public void perform() {
                ClientApplication.this.disconnectedCallbacks.dispose();
                ClientApplication.this.server = null;
            }
        });
    }

    private void setupCrashReporting() {
        this.crashReporter.addParam("OS", "Android " + Build.MODEL + " (" + Build.VERSION.RELEASE + ")");
        this.crashReporter.addParam("NSPlatform", "Android");
        this.crashReporter.addParam("NSProduct", getProductName());
        this.crashReporter.addParam("NSProductVersion", getProductVersion());
        CrashHandler crashHandler = new CrashHandler(this.crashReporter);
        crashHandler.setPreCrashAction(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                // Runs before the crash is handled: an open connection is closed, then subclasses
                // are told the server is gone.
                if (ClientApplication.this.server != null && ClientApplication.this.server.isConnected()) {
                    ClientApplication.this.server.close();
                }
                ClientApplication.this.onServerDisconnected();
            }
        });
        // The handler is installed before the storage check, so it stays active even when no dump
        // directory is found below.
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        File storageDirectory = this.context.getFilesDir();
        // External storage is tried only when internal storage is unavailable and the write
        // permission is granted.
        if (storageDirectory == null && this.context.getPackageManager().checkPermission("android.permission.WRITE_EXTERNAL_STORAGE", this.context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
            storageDirectory = this.context.getExternalFilesDir("crashes");
        }
        if (storageDirectory == null) {
            Logger.logError(this, "No writable storage is available for crashdumps, so crashdumps are disabled.");
            return;
        }
        // Dumps are written here, and the submitter is started on the same directory.
        this.crashReporter.setDumpDir(storageDirectory);
        CrashDumpSubmitter submitter = new CrashDumpSubmitter(storageDirectory);
        submitter.start();
    }
}
