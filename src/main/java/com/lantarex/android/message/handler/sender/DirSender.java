package com.lantarex.android.message.handler.sender;

import com.lantarex.android.message.FileProtocol.MessageType;
import com.lantarex.android.message.ThinClient;
import com.lantarex.android.message.handler.ThinCodecs;
import com.lantarex.android.message.handler.incoming.Event4;
import com.lantarex.android.util.ByteArray;

/**
 * Incoming: a participant joined (true) or left (false): conference key, participant id, name, present.
 */
public class DirSender extends Event4<ByteArray, ByteArray, String, Boolean> {
    public DirSender(ThinClient environment) {
        super(environment, MessageType.thinChatParticipant, new ThinCodecs.DataCodec(), new ThinCodecs.DataCodec(), new ThinCodecs.StringCodec(), new ThinCodecs.BooleanCodec());
    }
}
