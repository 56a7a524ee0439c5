/*
 * An incoming command of five fields. Its five codecs set the payload order, and handle emits the
 * decoded values to QuintSlot listeners.
 */
package com.lantarex.android.message.handler;

import com.lantarex.android.message.FileProtocol.MessageType;
import com.lantarex.android.message.ThinClient;
import com.lantarex.android.observer.QuintSlot;

/**
 * An incoming whiteboard message with 5 fields, emitted to the connected QuintSlots.
 */
public class ImageCommand<A, B, C, D, E> extends Command<QuintSlot<A, B, C, D, E>> implements Command.Handler {
    /**
     * Codec types A to E match the slot's parameters in order, so each decoded value reaches the
     * matching argument.
     */
    public ImageCommand(ThinClient environment, MessageType messageType, ThinCodecs.Codec<A> firstCodec, ThinCodecs.Codec<B> secondCodec, ThinCodecs.Codec<C> thirdCodec, ThinCodecs.Codec<D> fourthCodec, ThinCodecs.Codec<E> fifthCodec) {
        super(environment, messageType, firstCodec, secondCodec, thirdCodec, fourthCodec, fifthCodec);
    }
}
