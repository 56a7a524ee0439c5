package com.lantarex.android.message.handler;

import com.lantarex.android.message.FileProtocol.MessageType;
import com.lantarex.android.message.ThinClient;
import com.lantarex.android.observer.SingleSlot;

/**
 * An incoming whiteboard message with 1 field, emitted to the connected SingleSlots.
 */
public class ObjectCommand<T> extends Command<SingleSlot<T>> implements Command.Handler {
    public ObjectCommand(ThinClient environment, MessageType messageType, ThinCodecs.Codec<T> firstCodec) {
        super(environment, messageType, firstCodec);
    }
}
