/*
 * An incoming command of four fields. Its four codecs fix the payload order, and handle emits the
 * decoded values to QuadSlot listeners.
 */
package com.lantarex.android.message.handler;

import com.lantarex.android.message.FileProtocol.MessageType;
import com.lantarex.android.message.ThinClient;
import com.lantarex.android.observer.QuadSlot;

/**
 * An incoming whiteboard message with 4 fields, emitted to the connected QuadSlots.
 */
public class IntCommand4<A, B, C, D> extends Command<QuadSlot<A, B, C, D>> implements Command.Handler {
    /**
     * Codec types A to D line up with the QuadSlot parameters, first codec to first argument.
     */
    public IntCommand4(ThinClient environment, MessageType messageType, ThinCodecs.Codec<A> firstCodec, ThinCodecs.Codec<B> secondCodec, ThinCodecs.Codec<C> thirdCodec, ThinCodecs.Codec<D> fourthCodec) {
        super(environment, messageType, firstCodec, secondCodec, thirdCodec, fourthCodec);
    }
}
