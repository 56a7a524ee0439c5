/*
 * Outgoing command carrying three values: send passes a message id and the values to the Command
 * base's write, which encodes each with the codec in the same position. The codecs are also kept
 * in typed fields.
 */
package com.lantarex.android.message.handler.outgoing;

import com.lantarex.android.message.FileProtocol.MessageType;
import com.lantarex.android.message.ThinClient;
import com.lantarex.android.message.handler.Command;
import com.lantarex.android.message.handler.ThinCodecs;
import com.lantarex.android.message.protocol.TimeoutMode;
import com.lantarex.android.observer.SlotBase;

public class Command3<A, B, C> extends Command<SlotBase> {
    /**
     * The same codec objects handed to the base constructor, kept with their value types so
     * subclasses can reach each one directly.
     */
    protected final ThinCodecs.Codec<A> firstCodec;
    protected final ThinCodecs.Codec<B> secondCodec;
    protected final ThinCodecs.Codec<C> thirdCodec;

    public Command3(ThinClient environment, MessageType messageType, ThinCodecs.Codec<A> firstCodec, ThinCodecs.Codec<B> secondCodec, ThinCodecs.Codec<C> thirdCodec) {
        super(environment, messageType, firstCodec, secondCodec, thirdCodec);
        this.firstCodec = firstCodec;
        this.secondCodec = secondCodec;
        this.thirdCodec = thirdCodec;
    }

    /**
     * The values are passed to write in parameter order, so a, b and c go out in that order after
     * the message id.
     */
    public void send(A a, B b, C c, int messageId, TimeoutMode options) {
        write(messageId, a, b, c);
    }
}
