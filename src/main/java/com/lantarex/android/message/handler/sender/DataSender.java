package com.lantarex.android.message.handler.sender;

import com.lantarex.android.message.FileProtocol.MessageType;
import com.lantarex.android.message.ThinClient;
import com.lantarex.android.message.handler.ThinCodecs;
import com.lantarex.android.message.handler.incoming.Event4;
import com.lantarex.android.util.ByteArray;

/**
 * Incoming: a chat line: conference key, text, style bits (1 bold, 2 italic, 4 underline), colour 0xRRGGBB (0 none).
 */
public class DataSender extends Event4<ByteArray, String, Integer, Integer> {
    public DataSender(ThinClient environment) {
        super(environment, MessageType.thinChatMessage, new ThinCodecs.DataCodec(), new ThinCodecs.StringCodec(), new ThinCodecs.VariableIntCodec(), new ThinCodecs.U32Codec());
    }
}
