/*
 * Two-field incoming event. Its two codecs fix the payload order, and handle emits the decoded
 * pair to the PairSlot listeners.
 */
package com.lantarex.android.message.handler.incoming;

import com.lantarex.android.message.FileProtocol.MessageType;
import com.lantarex.android.message.ThinClient;
import com.lantarex.android.message.handler.Command;
import com.lantarex.android.message.handler.ThinCodecs;
import com.lantarex.android.observer.PairSlot;

/**
 * Decodes its message type and emits the 2 values to the connected PairSlots.
 */
public class Event2<A, B> extends Command<PairSlot<A, B>> implements Command.Handler {
    /**
     * The first codec reads the value given as the slot's first argument, the second codec the
     * second.
     */
    public Event2(ThinClient environment, MessageType messageType, ThinCodecs.Codec<A> firstCodec, ThinCodecs.Codec<B> secondCodec) {
        super(environment, messageType, firstCodec, secondCodec);
    }
}
