/*
 * Binds a message type to five codecs so the Command base can decode incoming messages of that
 * type and hand the five values to the QuintSlots connected to it.
 */
package com.lantarex.android.message.handler.incoming;

import com.lantarex.android.message.FileProtocol.MessageType;
import com.lantarex.android.message.ThinClient;
import com.lantarex.android.message.handler.Command;
import com.lantarex.android.message.handler.ThinCodecs;
import com.lantarex.android.observer.QuintSlot;

/**
 * Decodes its message type and emits the 5 values to the connected QuintSlots.
 */
public class Event5<A, B, C, D, E> extends Command<QuintSlot<A, B, C, D, E>> implements Command.Handler {
    /**
     * The codecs are given in wire order. QuintSlot ignores any value list that does not hold
     * exactly five entries, so the codec count must stay five.
     */
    public Event5(ThinClient environment, MessageType messageType, ThinCodecs.Codec<A> firstCodec, ThinCodecs.Codec<B> secondCodec, ThinCodecs.Codec<C> thirdCodec, ThinCodecs.Codec<D> fourthCodec, ThinCodecs.Codec<E> fifthCodec) {
        super(environment, messageType, firstCodec, secondCodec, thirdCodec, fourthCodec, fifthCodec);
    }
}
