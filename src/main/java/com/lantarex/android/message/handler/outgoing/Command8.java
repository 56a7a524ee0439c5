/*
 * Outgoing command carrying eight values: send passes a message id and the values to the Command
 * base's write, which encodes each value with the codec at the same position among the eight.
 */
package com.lantarex.android.message.handler.outgoing;

import com.lantarex.android.message.FileProtocol.MessageType;
import com.lantarex.android.message.ThinClient;
import com.lantarex.android.message.handler.Command;
import com.lantarex.android.message.handler.ThinCodecs;
import com.lantarex.android.message.protocol.TimeoutMode;
import com.lantarex.android.observer.SlotBase;

public class Command8<A, B, C, D, E, F, G, H> extends Command<SlotBase> {
    public Command8(ThinClient environment, MessageType messageType, ThinCodecs.Codec<A> firstCodec, ThinCodecs.Codec<B> secondCodec, ThinCodecs.Codec<C> thirdCodec, ThinCodecs.Codec<D> fourthCodec, ThinCodecs.Codec<E> fifthCodec, ThinCodecs.Codec<F> sixthCodec, ThinCodecs.Codec<G> seventhCodec, ThinCodecs.Codec<H> eighthCodec) {
        super(environment, messageType, firstCodec, secondCodec, thirdCodec, fourthCodec, fifthCodec, sixthCodec, seventhCodec, eighthCodec);
    }

    /**
     * Parameter order is wire order: a is encoded by firstCodec and h by eighthCodec, after the
     * message id.
     */
    public void send(A a, B b, C c, D d, E e, F f, G g, H h, int messageId, TimeoutMode options) {
        write(messageId, a, b, c, d, e, f, g, h);
    }
}
