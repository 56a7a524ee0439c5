/*
 * An incoming command of six fields. Its six codecs set the payload order, and handle emits the
 * decoded values to SextetSlot listeners.
 */
package com.lantarex.android.message.handler;

import com.lantarex.android.message.FileProtocol.MessageType;
import com.lantarex.android.message.ThinClient;
import com.lantarex.android.observer.SextetSlot;

/**
 * An incoming whiteboard message with 6 fields, emitted to the connected SextetSlots.
 */
public class IntCommand6<A, B, C, D, E, F> extends Command<SextetSlot<A, B, C, D, E, F>> implements Command.Handler {
    /**
     * Codec types A to F line up with the SextetSlot parameters, so the codec order must match the
     * field order on the wire.
     */
    public IntCommand6(ThinClient environment, MessageType messageType, ThinCodecs.Codec<A> firstCodec, ThinCodecs.Codec<B> secondCodec, ThinCodecs.Codec<C> thirdCodec, ThinCodecs.Codec<D> fourthCodec, ThinCodecs.Codec<E> fifthCodec, ThinCodecs.Codec<F> sixthCodec) {
        super(environment, messageType, firstCodec, secondCodec, thirdCodec, fourthCodec, fifthCodec, sixthCodec);
    }
}
