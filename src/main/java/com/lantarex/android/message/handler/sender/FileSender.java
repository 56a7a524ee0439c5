package com.lantarex.android.message.handler.sender;

import com.lantarex.android.message.FileProtocol.MessageType;
import com.lantarex.android.message.ThinClient;
import com.lantarex.android.message.handler.ThinCodecs;
import com.lantarex.android.message.handler.incoming.Event3;
import com.lantarex.android.util.ByteArray;

/**
 * Incoming: a link line the user can click: conference key, text, link key.
 */
public class FileSender extends Event3<ByteArray, String, ByteArray> {
    public FileSender(ThinClient environment) {
        super(environment, MessageType.thinChatLink, new ThinCodecs.DataCodec(), new ThinCodecs.StringCodec(), new ThinCodecs.DataCodec());
    }
}
