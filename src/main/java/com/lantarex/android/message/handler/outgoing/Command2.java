/*
 * Outgoing command carrying two values: send passes a message id and both values to the Command
 * base's write, which encodes each value with the codec in the same position.
 */
package com.lantarex.android.message.handler.outgoing;

import com.lantarex.android.message.FileProtocol.MessageType;
import com.lantarex.android.message.ThinClient;
import com.lantarex.android.message.handler.Command;
import com.lantarex.android.message.handler.ThinCodecs;
import com.lantarex.android.message.protocol.TimeoutMode;
import com.lantarex.android.observer.SlotBase;

public class Command2<A, B> extends Command<SlotBase> {
    public Command2(ThinClient environment, MessageType messageType, ThinCodecs.Codec<A> firstCodec, ThinCodecs.Codec<B> secondCodec) {
        super(environment, messageType, firstCodec, secondCodec);
    }

    /**
     * a is passed before b, so the caller's argument order is the order on the wire.
     */
    public void send(A a, B b, int messageId, TimeoutMode options) {
        write(messageId, a, b);
    }
}
