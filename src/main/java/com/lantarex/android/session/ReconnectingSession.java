/*
 * Session that tries to restore a lost connection instead of ending at once. onStart listens on
 * connectionEnded and ignores an orderly end. On a loss, it either ends the session immediately
 * when canReconnect is false, or starts one background thread that calls reconnect repeatedly
 * within a time window. Success fires reconnectedSignal. If the loop gives up without a
 * connection, endedSignal and then stopSignal fire.
 */
package com.lantarex.android.session;

import android.content.Context;
import android.os.SystemClock;

import com.lantarex.android.appliance.connect.ConnectParams;
import com.lantarex.android.environment.EnvironmentWatcher;
import com.lantarex.android.command.CommandSender;
import com.lantarex.android.command.FileCommandHandler;
import com.lantarex.android.observer.ActionSignal;
import com.lantarex.android.observer.EnvironmentListener;
import com.lantarex.android.observer.SingleSlot;
import com.lantarex.android.util.Logger;

public abstract class ReconnectingSession<AppEnvironment extends EnvironmentWatcher> extends ServerSession<AppEnvironment> {
    protected CommandSender dataChannel;
    protected FileCommandHandler eventChannel;
    /**
     * Non-null only while a retry loop exists; the thread clears it on exit, and isReconnecting
     * also checks isAlive.
     */
    private Thread reconnectThread;
    public final ActionSignal connectionLostSignal = new ActionSignal();
    public final ActionSignal reconnectedSignal = new ActionSignal();
    public final ActionSignal endedSignal = new ActionSignal();

    protected abstract boolean canReconnect();

    protected abstract void reconnect() throws Exception;

    public ReconnectingSession(Context context, ConnectParams connectionParams) {
        super(context, connectionParams);
    }

    public CommandSender getDataChannel() {
        return this.dataChannel;
    }

    public boolean isReconnecting() {
        return this.reconnectThread != null && this.reconnectThread.isAlive();
    }

    @Override
    protected void createChannels() {
        // Called from the ServerSession constructor, before this class's field initializers run.
        // It needs only protocol, which the superclass has already initialized.
        this.dataChannel = new CommandSender(this.protocol);
        this.eventChannel = new FileCommandHandler(this.protocol);
    }

    @Override
    protected void onStart(EnvironmentListener listenerContext) {
        // Registered under shutdownListeners, which onConnectionEnded disposes only on an orderly
        // end, so the handler survives losses and can react to later ones.
        this.connectionEnded.emitTo(this.shutdownListeners, new SingleSlot<Boolean>() {
            @Override
            public void handle(Boolean connectionLost) {
                if (!connectionLost.booleanValue()) {
                    return;
                }
                if (!ReconnectingSession.this.canReconnect()) {
                    Logger.logDebug("ReconnectThread", "Unable to reconnect.");
                    ReconnectingSession.this.endedSignal.fire();
                    ReconnectingSession.this.stopSignal.fire();
                    return;
                }
                // A loss reported while a retry thread is still alive is ignored, so only one loop
                // runs.
                if (ReconnectingSession.this.reconnectThread != null && ReconnectingSession.this.reconnectThread.isAlive()) {
                    return;
                }
                ReconnectingSession.this.connectionLostSignal.fire();
                ReconnectingSession.this.reconnectThread = new Thread("ReconnectThread") {
                    @Override // java.lang.Thread, java.lang.Runnable
                    public void run() {
                        // Retry every 3 seconds for up to 30 seconds.
                        long startTime = System.currentTimeMillis();
                        // canReconnect and the time limit are checked before each sleep. If every
                        // attempt fails at once, checks at about 0, 3, ..., 27 seconds let through
                        // ten attempts, and the last one finishes after the 30-second mark.
                        while (ReconnectingSession.this.canReconnect() && System.currentTimeMillis() - startTime < 30000) {
                            SystemClock.sleep(3000L);
                            try {
                                Logger.logInfo("ReconnectThread", "Attempting to reconnect.");
                                ReconnectingSession.this.reconnect();
                                ReconnectingSession.this.reconnectedSignal.fire();
                                break;
                            } catch (Exception e) {
                                Logger.logInfo(getName(), e);
                                // Each failure overwrites status with the latest error message, so
                                // after giving up getStatus reports the last failure.
                                ReconnectingSession.this.status = ReconnectingSession.this.createErrorStatus(e.getMessage());
                            }
                        }
                        // Decided by the socket state, not by why the loop exited, so a loop cut
                        // short by canReconnect turning false also ends the session unless a
                        // connection exists.
                        if (!ReconnectingSession.this.isConnected()) {
                            ReconnectingSession.this.endedSignal.fire();
                            ReconnectingSession.this.stopSignal.fire();
                        }
                        ReconnectingSession.this.reconnectThread = null;
                    }
                };
                ReconnectingSession.this.reconnectThread.start();
            }
        });
    }
}
