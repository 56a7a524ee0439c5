package com.lantarex.android.message.handler.sender;

import com.lantarex.android.message.FileProtocol.MessageType;
import com.lantarex.android.message.ThinClient;
import com.lantarex.android.message.handler.ThinCodecs;
import com.lantarex.android.message.handler.incoming.Event2;
import com.lantarex.android.util.ByteArray;

/**
 * Incoming: the conference this client takes part in (conference key, title); a new key starts a new transcript.
 */
public class ResetSender extends Event2<ByteArray, String> {
    public ResetSender(ThinClient environment) {
        super(environment, MessageType.thinChatConference, new ThinCodecs.DataCodec(), new ThinCodecs.StringCodec());
    }
}
