/*
 * Runs a support session on top of the reconnecting base class. createChannels builds the signals,
 * state holders and command senders once, and onConnect sends the session key, then blocks until a
 * verdict sets status. onStart wires the handlers for one connection: server quits, screen-sharing
 * requests and format changes. The inner Watcher turns variables the server sets into the
 * authentication verdict, pushed URLs, the representative's presence and the exit URL, which the
 * UI reads through the public signals and getters. A quit from the server sets quitting, which
 * makes canReconnect refuse, and reconnect reuses the stored parameters and throws on a failed
 * verdict.
 */
package com.lantarex.android.sccbackend;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lantarex.android.appliance.connect.ConnectParams;
import com.lantarex.android.appliance.connect.SslConfig;
import com.lantarex.android.command.DeviceCommandSender;
import com.lantarex.android.core.model.chat.Conference;
import com.lantarex.android.command.SystemInfoHandler;
import com.lantarex.android.environment.BooleanEnvironmentState;
import com.lantarex.android.environment.EnvironmentWatcher;
import com.lantarex.android.environment.StringEnvironmentState;
import com.lantarex.android.message.ClientEnvironment;
import com.lantarex.android.message.EnvironmentStore;
import com.lantarex.android.message.FileProtocol.EnvVariable;
import com.lantarex.android.message.FileProtocol.MessageType;
import com.lantarex.android.message.FileProtocol.ScreenFormat;
import com.lantarex.android.message.MessageDispatcher;
import com.lantarex.android.message.handler.ThinCodecs;
import com.lantarex.android.message.handler.incoming.Event5;
import com.lantarex.android.message.handler.outgoing.Command3;
import com.lantarex.android.message.protocol.TimeoutMode;
import com.lantarex.android.observer.ActionSignal;
import com.lantarex.android.observer.EnvironmentListener;
import com.lantarex.android.observer.PairSlot;
import com.lantarex.android.observer.SingleSignal;
import com.lantarex.android.observer.SingleSlot;
import com.lantarex.android.sccbackend.actions.SystemInfoCollector;
import com.lantarex.android.sccbackend.model.EditableAction;
import com.lantarex.android.sccbackend.model.PromptAction;
import com.lantarex.android.sccbackend.screen.capture.ScraperBase;
import com.lantarex.android.sccbackend.screen.encoder.ScreenEncoder;
import com.lantarex.android.session.ReconnectingSession;
import com.lantarex.android.session.ServerConnector;
import com.lantarex.android.util.ArrayUtils;
import com.lantarex.android.util.ByteArray;
import com.lantarex.android.util.DeviceInfo;

import java.util.List;

/**
 * The support session: authenticates with the session key and carries the server-driven state.
 * Everything it owns is made in createChannels, which the ServerSession constructor calls before
 * this class's field initializers would run, so its fields have none.
 */
public class RemoteSession extends ReconnectingSession<RemoteSession.Watcher> {

    /**
     * Signals the UI listens to; urlSignal carries each value the Watcher sees for ENV_PUSH_URL.
     */
    public static class Events {
        public final SingleSignal<String> urlSignal = new SingleSignal<String>();
    }

    public static class ScreenSignals {
        /** A prompt: text, timeout (s), title, buttons, response id. */
        public final Event5<String, Integer, Integer, List<String>, Integer> activeDialogSignal;

        /**
         * Prompt messages get their own MessageDispatcher observing the protocol, so thinPrompt
         * messages reach activeDialogSignal, whose five codecs decode the fields in the order the
         * field comment lists them.
         */
        ScreenSignals(ClientEnvironment protocol) {
            activeDialogSignal = new Event5<String, Integer, Integer, List<String>, Integer>(protocol, MessageType.thinPrompt, new ThinCodecs.StringCodec(), new ThinCodecs.VariableIntCodec(), new ThinCodecs.VariableIntCodec(), new ThinCodecs.ArrayListCodec<String>(new ThinCodecs.StringCodec()), new ThinCodecs.VariableIntCodec());
            MessageDispatcher prompts = new MessageDispatcher();
            protocol.addObserver(prompts);
            prompts.addHandler(activeDialogSignal);
        }
    }

    /**
     * Carries the text of a server quit to the UI, from the quit handler registered in onStart.
     */
    public SingleSignal<String> errorSignal;
    /**
     * Emits only the new presence value each time the representative state changes.
     */
    public SingleSignal<Boolean> representativeSignal;
    public ActionSignal conferenceSignal;
    private Events events;
    private ScreenSignals screenSignals;
    private BooleanEnvironmentState representative;
    private StringEnvironmentState exitUrl;
    private DeviceCommandSender deviceChannel;
    private ScraperBase screenScraper;
    private DrawingController annotations;
    private Conference conference;
    private Command3<Integer, Integer, Boolean> promptResponse;
    /**
     * Set by the quit handler; once true, canReconnect returns false, so a server-ended session
     * stays ended.
     */
    private boolean quitting;

    public RemoteSession(Context context, ConnectParams params) {
        super(context, params);
    }

    @Override
    protected void createChannels() {
        super.createChannels();
        // Handlers registered here use shutdownListeners and serve the whole session, while those
        // in onStart use the listener of the current connection.
        errorSignal = new SingleSignal<String>();
        representativeSignal = new SingleSignal<Boolean>();
        conferenceSignal = new ActionSignal();
        events = new Events();
        screenSignals = new ScreenSignals(protocol);
        representative = new BooleanEnvironmentState();
        exitUrl = new StringEnvironmentState();
        deviceChannel = new DeviceCommandSender(protocol);
        annotations = new DrawingController(protocol, eventBus);
        // The conference is built on the data channel and tied to shutdownListeners, so it
        // outlives single connections.
        conference = new Conference(dataChannel, shutdownListeners);
        // A new conference from the server: the chat view binds to it afresh.
        dataChannel.conferenceEvent.emitTo(shutdownListeners, new PairSlot<ByteArray, String>() {
            @Override
            public void handle(ByteArray conference, String title) {
                // The conference bytes and title are not passed on; the UI only learns that a new
                // conference exists and reads it through getConference.
                conferenceSignal.fire();
            }
        });
        // The answer to a prompt: response id, button index, timed out.
        promptResponse = new Command3<Integer, Integer, Boolean>(protocol, MessageType.thinPromptResponse, new ThinCodecs.VariableIntCodec(), new ThinCodecs.VariableIntCodec(), new ThinCodecs.BooleanCodec());
        // The system info handler is built on the main looper after createChannels returns,
        // whatever thread calls it; the handler object is not kept in a field.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                new SystemInfoHandler(protocol, new SystemInfoCollector(context));
            }
        });
        representative.valueChanges.emitTo(shutdownListeners, new PairSlot<Boolean, Boolean>() {
            @Override
            public void handle(Boolean before, Boolean present) {
                representativeSignal.emitSingle(present);
            }
        });
    }

    /**
     * Watcher is an inner class, so its callbacks write straight into this session's state and
     * signals.
     */
    @Override
    protected Watcher createEnvironment(EnvironmentStore store, EnvironmentListener listener) {
        return new Watcher(store, listener);
    }

    @Override
    protected SslConfig createErrorStatus(String message) {
        // A failed status that carries the given message.
        return new SslConfig(false, message);
    }

    @Override
    protected String getProtocolName() {
        return "scc";
    }

    /**
     * Starts the protocol, sends the session key and waits until the server's verdict (or the end
     * of the connection) sets status.
     */
    @Override
    protected void onConnect(ConnectParams params) throws ServerConnector.ConnectionException {
        // The key is sent as an environment variable; the server's answer comes back as variables
        // that the Watcher turns into status.
        startProtocol();
        // A PromptAction supplies its key directly; any other params are cast to EditableAction
        // for theirs.
        String key = params instanceof PromptAction ? ((PromptAction) params).sessionKey : ((EditableAction) params).sessionKey;
        eventBus.setVariable(EnvVariable.ENV_SESSION_KEY, key, true);
        synchronized (this) {
            // The loop re-checks status after each wake-up, so a spurious wake-up keeps waiting;
            // whatever sets status must notify on this object, and an interrupt ends the connect
            // with a ConnectionException.
            while (status == null) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    throw new ServerConnector.ConnectionException(e);
                }
            }
        }
    }

    @Override
    protected void onAuthenticated() {
    }

    @Override
    protected void onStart(EnvironmentListener listener) {
        super.onStart(listener);
        // Passes the device's external storage directories to the bridge, bound to this
        // connection's listener.
        new FileSystemBridge(DeviceInfo.getExternalStorageDirs(context), eventChannel, listener);
        protocol.quitMessages.emitToWith(listener, new SingleSlot<String>() {
            @Override
            public void handle(String text) {
                // The server quits the session: the text goes to the UI and the session ends on
                // purpose, so no reconnect follows. This runs on the reader thread, before the
                // server can drop the connection.
                quitting = true;
                errorSignal.emitSingle(text);
                close();
            }
        }, SingleSignal.getDispatcher());
        annotations.start();
        if (screenScraper != null) {
            // The scraper stopped with the lost connection; a reconnect joins it again.
            setScreenScraper(screenScraper);
        }
        // Only a start request asks for a frame, and it is a non-refresh update; a stop request
        // does nothing here.
        deviceChannel.startSharing.emitTo(listener, new PairSlot<ByteArray, Boolean>() {
            @Override
            public void handle(ByteArray session, Boolean start) {
                if (start) {
                    screenScraper.requestUpdate(false);
                }
            }
        });
        deviceChannel.getUpdates.emitTo(listener, new PairSlot<Boolean, ByteArray>() {
            @Override
            public void handle(Boolean refresh, ByteArray session) {
                screenScraper.requestUpdate(refresh);
            }
        });
        deviceChannel.requestFormat.emitTo(listener, new PairSlot<ScreenFormat, ByteArray>() {
            @Override
            public void handle(ScreenFormat format, ByteArray session) {
                // Format 64 selects VP9, and any other format selects NSTV; the encoder type is
                // set before the format.
                screenScraper.setEncoderType(format == ScreenFormat.thinScreenFormat64 ? ScreenEncoder.EncoderType.VP9 : ScreenEncoder.EncoderType.NSTV);
                screenScraper.setFormat(format);
            }
        });
    }

    @Override
    protected void onRejected() {
        // A rejected connection stops the scraper if one has been set.
        if (screenScraper != null) {
            screenScraper.stop();
        }
    }

    @Override
    protected boolean canReconnect() {
        return !quitting;
    }

    @Override
    protected void reconnect() throws Exception {
        // connect runs onConnect again with the stored parameters, so status holds the new verdict
        // when it returns, and a refusal becomes an exception carrying the server's message.
        connect(connectionParams);
        if (!status.success) {
            throw new ServerConnector.ConnectionException(status.message, null);
        }
    }

    public Events getEvents() {
        return events;
    }

    public ScreenSignals getScreenSignals() {
        return screenSignals;
    }

    public Conference getConference() {
        return conference;
    }

    /**
     * responseId is the fifth field of the prompt being answered, and button is the index of the
     * chosen button.
     */
    public void sendPromptResponse(int responseId, int button, boolean timedOut) {
        promptResponse.send(responseId, button, timedOut, 0, TimeoutMode.RESPONSE_TIMEOUT);
    }

    public boolean isRepresentativePresent() {
        return (Boolean) representative.getValue();
    }

    public String getExitUrl() {
        // An empty exit URL reads as null, so callers test only for null.
        return exitUrl.getStringValue().length() > 0 ? exitUrl.getStringValue() : null;
    }

    public ScraperBase getScreenScraper() {
        return screenScraper;
    }

    public DrawingController getAnnotations() {
        return annotations;
    }

    /** Joins the scraper to the session's screen messages; the command sender goes first, the encoder uses it. */
    public void setScreenScraper(ScraperBase scraper) {
        // Each call, including the one a reconnect makes, resets the encoder to NSTV until the
        // server's next format request switches it, and hands the scraper to the annotations too.
        screenScraper = scraper;
        scraper.setCommandSender(deviceChannel);
        scraper.setEncoderType(ScreenEncoder.EncoderType.NSTV);
        annotations.scraper = scraper;
    }

    /**
     * Turns the variables the server sets into the session's state: the authentication verdict,
     * a pushed URL, the representative's presence and the exit URL.
     */
    public class Watcher extends EnvironmentWatcher {
        /**
         * Built by createEnvironment from the base class's store and listener.
         */
        Watcher(EnvironmentStore store, EnvironmentListener listener) {
            super(store, listener);
        }

        @Override
        protected void onValueChanged(EnvVariable variable, String value) {
            // Only these four variables change session state; any other variable is passed over.
            switch (variable) {
                case ENV_AUTH_MESSAGE:
                    // The verdict counts as success only when ENV_AUTH_STATUS reads exactly "1";
                    // the message variable's value becomes the status text.
                    onAuthResult(new SslConfig("1".equals(eventBus.getVariable(EnvVariable.ENV_AUTH_STATUS, "", ArrayUtils.EMPTY_BYTE_ARRAY)), value));
                    break;
                case ENV_PUSH_URL:
                    events.urlSignal.emitSingle(value);
                    break;
                case ENV_REP_PRESENT:
                    representative.setEnvironmentValue(value);
                    break;
                case ENV_EXIT_URL:
                    exitUrl.setEnvironmentValue(value);
                    break;
                default:
                    break;
            }
        }

        /**
         * Variables that arrive with an error code are ignored.
         */
        @Override
        protected void onValueChangedWithError(EnvVariable variable, String value, ByteArray errorCode) {
        }
    }
}
