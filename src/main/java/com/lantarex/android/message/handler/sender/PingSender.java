package com.lantarex.android.message.handler.sender;

import com.lantarex.android.message.FileProtocol.MessageType;
import com.lantarex.android.message.ThinClient;
import com.lantarex.android.message.handler.ThinCodecs;
import com.lantarex.android.message.handler.incoming.Event3;
import com.lantarex.android.util.ByteArray;

/**
 * Incoming: a participant is typing: conference key, participant id, seconds the notice lasts.
 */
public class PingSender extends Event3<ByteArray, ByteArray, Integer> {
    public PingSender(ThinClient environment) {
        super(environment, MessageType.thinChatTyping, new ThinCodecs.DataCodec(), new ThinCodecs.DataCodec(), new ThinCodecs.VariableIntCodec());
    }
}
