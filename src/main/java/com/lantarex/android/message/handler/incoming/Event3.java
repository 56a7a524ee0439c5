/*
 * Three-field incoming event. Its three codecs fix the payload order, and handle emits the decoded
 * values to the TripleSlot listeners.
 */
package com.lantarex.android.message.handler.incoming;

import com.lantarex.android.message.FileProtocol.MessageType;
import com.lantarex.android.message.ThinClient;
import com.lantarex.android.message.handler.Command;
import com.lantarex.android.message.handler.ThinCodecs;
import com.lantarex.android.observer.TripleSlot;

/**
 * Decodes its message type and emits the 3 values to the connected TripleSlots.
 */
public class Event3<A, B, C> extends Command<TripleSlot<A, B, C>> implements Command.Handler {
    /**
     * Codec types A to C line up with the TripleSlot parameters, first codec to first argument.
     */
    public Event3(ThinClient environment, MessageType messageType, ThinCodecs.Codec<A> firstCodec, ThinCodecs.Codec<B> secondCodec, ThinCodecs.Codec<C> thirdCodec) {
        super(environment, messageType, firstCodec, secondCodec, thirdCodec);
    }
}
