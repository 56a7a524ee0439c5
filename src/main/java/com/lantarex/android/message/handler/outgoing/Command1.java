/*
 * Outgoing command carrying one value: send passes a message id and the value to the Command base,
 * which writes them under the message type given at construction.
 */
package com.lantarex.android.message.handler.outgoing;

import com.lantarex.android.message.FileProtocol.MessageType;
import com.lantarex.android.message.ThinClient;
import com.lantarex.android.message.handler.Command;
import com.lantarex.android.message.handler.ThinCodecs;
import com.lantarex.android.message.protocol.TimeoutMode;
import com.lantarex.android.observer.SlotBase;

public class Command1<A> extends Command<SlotBase> {
    public Command1(ThinClient environment, MessageType messageType, ThinCodecs.Codec<A> firstCodec) {
        super(environment, messageType, firstCodec);
    }

    /**
     * write receives the message id first and then the value, which the base encodes with
     * firstCodec.
     */
    public void send(A a, int messageId, TimeoutMode options) {
        write(messageId, a);
    }
}
