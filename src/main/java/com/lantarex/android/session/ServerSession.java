/*
 * Owns one connection to a server. The constructor builds channels and opens a secure socket, then
 * wires a message reader and writer to the protocol dispatcher under protocolListeners. status
 * acts as the phase: null while waiting for authentication, then the result passed to
 * onAuthResult, which either starts the protocol-side work or cleans up. onConnectionEnded tears
 * the connection down and reports it through connectionEnded, and through stopSignal for an
 * orderly end. notifyWaiters wakes a thread waiting on the session's monitor.
 */
package com.lantarex.android.session;

import android.content.Context;

import com.lantarex.android.appliance.connect.ApplianceException;
import com.lantarex.android.appliance.connect.ConnectParams;
import com.lantarex.android.appliance.connect.ConnectionFactory;
import com.lantarex.android.appliance.connect.SslConfig;
import com.lantarex.android.environment.EnvironmentWatcher;
import com.lantarex.android.message.ClientEnvironment;
import com.lantarex.android.message.EnvironmentStore;
import com.lantarex.android.message.Message;
import com.lantarex.android.message.MessageReader;
import com.lantarex.android.message.MessageWriter;
import com.lantarex.android.message.MessageWriterSink;
import com.lantarex.android.observer.ActionSignal;
import com.lantarex.android.observer.EnvironmentListener;
import com.lantarex.android.observer.SingleSignal;
import com.lantarex.android.observer.SingleSlot;
import com.lantarex.android.observer.VoidSlot;
import com.lantarex.android.util.Logger;

import java.io.IOException;
import java.net.Socket;

public abstract class ServerSession<AppEnvironment extends EnvironmentWatcher> {
    protected Context context;
    protected MessageReader reader;
    protected MessageWriter writer;
    protected SslConfig status;
    protected ConnectParams connectionParams;
    public final SingleSignal<Boolean> connectionEnded = new SingleSignal<>();
    public final ActionSignal stopSignal = new ActionSignal();
    protected final EnvironmentListener protocolListeners = new EnvironmentListener();
    protected final EnvironmentListener shutdownListeners = new EnvironmentListener();
    protected final ClientEnvironment protocol = new ClientEnvironment();
    protected final EnvironmentStore eventBus = new EnvironmentStore(this.protocol);
    protected ConnectionFactory.SecureChannel socket;
    protected AppEnvironment environment;

    protected abstract AppEnvironment createEnvironment(EnvironmentStore environmentStore, EnvironmentListener environmentListener);

    protected abstract SslConfig createErrorStatus(String str);

    protected abstract void createChannels();

    protected abstract String getProtocolName();

    protected abstract void onConnect(ConnectParams connectParams) throws ServerConnector.ConnectionException;

    protected abstract void onAuthenticated();

    protected abstract void onStart(EnvironmentListener environmentListener);

    protected abstract void onRejected();

    public ServerSession(Context context, ConnectParams connectionParams) {
        this.context = context;
        // Both abstract calls run before subclass field initializers. A ConnectionException is not
        // rethrown, so the object still exists and the failure shows only as the error status.
        createChannels();
        try {
            connect(connectionParams);
        } catch (ServerConnector.ConnectionException e) {
            Logger.logWarning(this, e);
            this.status = createErrorStatus(e.getMessage());
        }
    }

    public boolean isConnected() {
        // cleanUp sets socket to null, so this turns false right after teardown even though the
        // actual close runs on another thread.
        return this.socket != null && this.socket.socket.isConnected();
    }

    public ConnectParams getConnectionParams() {
        return this.connectionParams;
    }

    public SslConfig getStatus() {
        return this.status;
    }

    public EnvironmentStore getEventBus() {
        return this.eventBus;
    }

    public AppEnvironment getEnvironment() {
        return this.environment;
    }

    protected void connect(ConnectParams connectionParams) throws ServerConnector.ConnectionException {
        if (isConnected()) {
            // An existing connection is ended first as an orderly end, which, unless status is
            // null, cleans up and fires stopSignal before the new socket opens.
            onConnectionEnded(false);
        }
        Logger.logDebug(this, "Connecting to " + connectionParams.host + ":" + connectionParams.port + " with company " + connectionParams.accessKey);
        openSocket(connectionParams.host, connectionParams.port, connectionParams.accessKey, getProtocolName());
        // Stored only after openSocket succeeds, so a failed attempt keeps the previous
        // parameters.
        this.connectionParams = connectionParams;
        this.reader = new MessageReader(this.socket.input);
        this.reader.messages.emitToWith(this.protocolListeners, new SingleSlot<Message>() {
            @Override
            public void handle(Message message) {
                // Messages of unknown type are dropped instead of being passed to the dispatcher.
                if (message.getType() == null) {
                    Logger.logWarning(this, "Dropping message due to unrecognized type.");
                    return;
                }
                ServerSession.this.protocol.dispatchMessage(message);
            }
        }, SingleSignal.getDispatcher());
        this.reader.disconnector.emitToWith(this.protocolListeners, new VoidSlot() {
            @Override
            public void perform() {
                Logger.logError("eventLostConnection", "Lost connection to appliance, cleaning up.");
                // A disconnect reported by the reader counts as a loss, which ReconnectingSession
                // uses to decide whether to retry.
                ServerSession.this.onConnectionEnded(true);
            }
        }, ActionSignal.getDispatcher());
        this.writer = new MessageWriter(this.socket.output);
        // Null marks the waiting-for-authentication phase that onConnectionEnded and onAuthResult
        // rely on.
        this.status = null;
        onConnect(connectionParams);
    }

    protected void openSocket(String host, int port, String companyCode, String protocol) throws ServerConnector.ConnectionException {
        try {
            this.socket = ConnectionFactory.openSecureChannel(this.context, true, host, port, companyCode, protocol);
        } catch (ApplianceException ex) {
            throw new ServerConnector.ConnectionException(ex);
        }
    }

    public void close() {
        onConnectionEnded(false);
    }

    public void onConnectionEnded(boolean connectionLost) {
        Logger.logDebug(this, "Connection " + (connectionLost ? "lost." : "ended."));
        // Ending before authentication only records the error and wakes waiters; no cleanup,
        // callbacks or signals run in that case.
        if (this.status == null) {
            this.status = new SslConfig(false, "Connection ended while authenticating.");
            notifyWaiters();
            return;
        }
        this.status = new SslConfig(false, "Connection ended after authenticating.");
        cleanUp();
        onRejected();
        // Fired after cleanup, so handlers see no socket. true means the link was lost; false
        // means an orderly end through close or a new connect.
        this.connectionEnded.emitSingle(Boolean.valueOf(connectionLost));
        if (!connectionLost) {
            Logger.logDebug(this, "Ending server.");
            // Only an orderly end drops the shutdown listeners and fires stopSignal, so a lost
            // connection leaves the reconnect handler registered.
            this.shutdownListeners.dispose();
            this.stopSignal.fire();
        }
    }

    protected final void cleanUp() {
        Logger.logDebug(this, "Cleaning up.");
        // Detaches the slots registered under protocolListeners in connect and startProtocol
        // before the reader and writer are stopped.
        this.protocolListeners.dispose();
        if (this.reader != null) {
            this.reader.setStopped(true);
        }
        if (this.writer != null) {
            this.writer.setStopped(true);
        }
        if (this.socket != null) {
            final Socket closingSocket = this.socket.socket;
            // The close runs on its own thread, so cleanUp does not wait for it; a failure to
            // close is only logged.
            new Thread() {
                @Override // java.lang.Thread, java.lang.Runnable
                public void run() {
                    try {
                        closingSocket.close();
                    } catch (IOException e) {
                        Logger.logWarning(this, e);
                    }
                }
            }.start();
            this.socket = null;
        }
        this.eventBus.reset();
        this.reader = null;
        this.writer = null;
    }

    protected final void onAuthResult(SslConfig status) {
        // Set before the branches, so onRejected, onAuthenticated and any woken waiter see the
        // final result.
        this.status = status;
        if (!status.success) {
            cleanUp();
            onRejected();
        } else {
            onAuthenticated();
            onStart(this.protocolListeners);
        }
        notifyWaiters();
    }

    protected final void notifyWaiters() {
        synchronized (this) {
            // notify wakes at most one thread waiting on this object, and it must be called while
            // holding the monitor, hence the synchronized block.
            notify();
        }
    }

    protected void startProtocol() {
        Logger.logDebug(this, "Starting protocol.");
        // Outgoing messages reach the writer under protocolListeners, so disposing those listeners
        // in cleanUp also cuts this route. The environment is created before populateEnvironment
        // fills the event bus.
        this.protocol.outgoingMessages.emitToWith(this.protocolListeners, new MessageWriterSink(this.writer), SingleSignal.getDispatcher());
        this.reader.start();
        this.writer.start();
        this.environment = createEnvironment(this.eventBus, this.protocolListeners);
        this.protocol.populateEnvironment(this.eventBus);
    }
}
