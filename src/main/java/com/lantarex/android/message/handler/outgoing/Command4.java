/*
 * Outgoing command carrying four values: send passes a message id and the values to the Command
 * base's write, which encodes each value with the codec at the same position.
 */
package com.lantarex.android.message.handler.outgoing;

import com.lantarex.android.message.FileProtocol.MessageType;
import com.lantarex.android.message.ThinClient;
import com.lantarex.android.message.handler.Command;
import com.lantarex.android.message.handler.ThinCodecs;
import com.lantarex.android.message.protocol.TimeoutMode;
import com.lantarex.android.observer.SlotBase;

public class Command4<A, B, C, D> extends Command<SlotBase> {
    public Command4(ThinClient environment, MessageType messageType, ThinCodecs.Codec<A> firstCodec, ThinCodecs.Codec<B> secondCodec, ThinCodecs.Codec<C> thirdCodec, ThinCodecs.Codec<D> fourthCodec) {
        super(environment, messageType, firstCodec, secondCodec, thirdCodec, fourthCodec);
    }

    /**
     * Parameter order is wire order: a is encoded by firstCodec and d by fourthCodec.
     */
    public void send(A a, B b, C c, D d, int messageId, TimeoutMode options) {
        write(messageId, a, b, c, d);
    }
}
