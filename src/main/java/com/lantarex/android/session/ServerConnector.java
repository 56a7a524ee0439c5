/*
 * Builds a server session on a separate thread and hands it to listeners through serverHolder.
 * connect stores the parameters and starts a thread that calls createServer. The thread emits the
 * result unless cancelled is set, then clears the stored parameters and thread reference.
 */
package com.lantarex.android.session;

import android.content.Context;

import com.lantarex.android.appliance.connect.ConnectParams;
import com.lantarex.android.observer.SingleSignal;
import com.lantarex.android.util.Logger;

public abstract class ServerConnector<ClientServer extends ServerSession> {
    private Context context;
    private Thread connectThread;
    private ConnectParams connectionParams;
    public final SingleSignal<ClientServer> serverHolder = new SingleSignal<>();
    private boolean cancelled = false;

    protected abstract ClientServer createServer(Context context, ConnectParams connectParams);

    public ServerConnector(Context context) {
        this.context = context;
    }

    public void connect(ConnectParams connectParams) {
        this.connectionParams = connectParams;
        this.connectThread = new Thread("ConnectThread") {
            @Override // java.lang.Thread, java.lang.Runnable
            public void run() {
                // createServer runs on this thread, so blocking work it does, such as a session
                // constructor opening its socket, stays off the caller's thread. It uses the
                // method argument, not the field.
                ClientServer server = ServerConnector.this.createServer(ServerConnector.this.context, connectParams);
                if (!ServerConnector.this.cancelled) {
                    Logger.logDebug(this, "Emitting server.");
                    ServerConnector.this.serverHolder.emitSingle(server);
                }
                ServerConnector.this.connectionParams = null;
                ServerConnector.this.connectThread = null;
            }
        };
        this.connectThread.start();
    }

    public static class ConnectionException extends Exception {
        public ConnectionException(Throwable t) {
            // Reuses the cause's message, so callers reporting getMessage see the underlying error
            // text.
            super(t.getMessage(), t);
        }

        public ConnectionException(String message, Throwable t) {
            super(message, t);
        }
    }
}
