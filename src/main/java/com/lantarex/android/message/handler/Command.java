/*
 * Binds one MessageType to an ordered set of codecs and acts as a signal that slots connect to.
 * write encodes values with the codecs in turn and sends them as one message through the
 * ThinClient. handle decodes a received payload with the same codecs and emits the values as a
 * single list. Subclasses of each arity fix the slot type and the codec count, so that list has as
 * many entries as their slots take.
 */
package com.lantarex.android.message.handler;

import com.lantarex.android.message.FileProtocol.MessageType;
import com.lantarex.android.message.Message;
import com.lantarex.android.message.ThinClient;
import com.lantarex.android.observer.Signal;
import com.lantarex.android.observer.SlotBase;
import com.lantarex.android.serial.VarIntInputStream;
import com.lantarex.android.serial.VarIntOutputStream;
import com.lantarex.android.util.Logger;
import com.lantarex.android.util2.Callback;

import java.io.IOException;
import java.util.ArrayList;

/**
 * One message type with the codecs of its payload fields, in wire order. An outgoing command
 * writes the values with the codecs and sends them; an incoming one reads them back and emits them
 * as one list, the form the slot of each arity unpacks (those subclasses implement Handler).
 */
public class Command<S extends SlotBase> extends Signal<S> {

    public interface Handler {
        MessageType getType();

        void handle(Message message);
    }

    protected final ThinClient environment;
    protected final MessageType messageType;
    protected final String tag;
    /**
     * Shared by write and handle, so sending and receiving use the same field order.
     */
    private final ThinCodecs.Codec[] codecs;

    public Command(ThinClient environment, MessageType messageType, ThinCodecs.Codec... codecs) {
        this.environment = environment;
        this.messageType = messageType;
        this.tag = getClass().getSimpleName();
        this.codecs = codecs;
    }

    protected boolean shouldLog() {
        return true;
    }

    protected boolean shouldLogEvent() {
        return true;
    }

    public MessageType getType() {
        return messageType;
    }

    /**
     * values needs an entry for each codec, in codec order; once a codec returns false, encoding
     * stops and nothing is sent.
     */
    @SuppressWarnings("unchecked")
    protected void write(int messageId, Object... values) {
        VarIntOutputStream stream = new VarIntOutputStream();
        boolean success = true;
        for (int i = 0; success && i < codecs.length; i++) {
            success = codecs[i].write(stream, values[i], environment);
        }
        if (!success) {
            Logger.logWarning(tag, "Writing " + messageType + " FAILED");
            return;
        }
        if (shouldLog()) {
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < codecs.length; i++) {
                text.append(i == 0 ? "" : ", ").append(codecs[i].describe(values[i]));
            }
            Logger.logDebug(tag, "Writing " + messageType + " -----[[ " + text + " ]]-----");
        }
        // messageId becomes the request id; a positive one makes Message.encode wrap the message
        // as thinResponseRequested.
        sendMessage(new Message(messageType, messageId, stream.toByteArray(), null));
    }

    protected void sendMessage(Message message) {
        try {
            environment.sendMessage(message);
        } catch (IOException e) {
            Logger.logDebug(tag, e);
        }
    }

    @SuppressWarnings("unchecked")
    public void handle(Message message) {
        VarIntInputStream stream = new VarIntInputStream(message.getPayload());
        ArrayList<Object> values = new ArrayList<Object>(codecs.length);
        try {
            for (ThinCodecs.Codec codec : codecs) {
                // Each codec hands its value back through a Callback, which is read right after
                // the call.
                Callback<Object> value = new Callback<Object>();
                codec.read(stream, environment, value);
                values.add(value.get());
            }
        } catch (IOException e) {
            // On a read error nothing is emitted, so slots never receive a partial list.
            Logger.logWarning(tag, "Reading " + messageType + " FAILED: " + e.getMessage());
            return;
        }
        if (shouldLogEvent()) {
            Logger.logDebug(tag, "Read " + messageType + " -----[[ " + values + " ]]-----");
        }
        // One emit carries the whole list; the Signal base passes it on to the connected slots.
        emit(values);
    }
}
