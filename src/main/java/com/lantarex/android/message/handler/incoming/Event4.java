/*
 * Binds a message type to four codecs so the Command base can decode incoming messages of that
 * type and hand the four values to the QuadSlots connected to it.
 */
package com.lantarex.android.message.handler.incoming;

import com.lantarex.android.message.FileProtocol.MessageType;
import com.lantarex.android.message.ThinClient;
import com.lantarex.android.message.handler.Command;
import com.lantarex.android.message.handler.ThinCodecs;
import com.lantarex.android.observer.QuadSlot;

/**
 * Decodes its message type and emits the 4 values to the connected QuadSlots.
 */
public class Event4<A, B, C, D> extends Command<QuadSlot<A, B, C, D>> implements Command.Handler {
    /**
     * The codecs are given in wire order: the first decodes the first field, the fourth the last.
     */
    public Event4(ThinClient environment, MessageType messageType, ThinCodecs.Codec<A> firstCodec, ThinCodecs.Codec<B> secondCodec, ThinCodecs.Codec<C> thirdCodec, ThinCodecs.Codec<D> fourthCodec) {
        super(environment, messageType, firstCodec, secondCodec, thirdCodec, fourthCodec);
    }
}
