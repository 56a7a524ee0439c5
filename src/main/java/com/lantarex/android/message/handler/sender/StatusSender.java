/*
 * Binds the chat-status message type to two raw-data codecs. The status text is not decoded to a
 * String here, so slots receive its bytes.
 */
package com.lantarex.android.message.handler.sender;

import com.lantarex.android.message.FileProtocol.MessageType;
import com.lantarex.android.message.ThinClient;
import com.lantarex.android.message.handler.ThinCodecs;
import com.lantarex.android.message.handler.incoming.Event2;
import com.lantarex.android.util.ByteArray;

/**
 * Incoming: the conference status text (UTF-8): conference key, text.
 */
public class StatusSender extends Event2<ByteArray, ByteArray> {
    /**
     * The second codec is a DataCodec rather than a StringCodec, which keeps the text as a
     * ByteArray.
     */
    public StatusSender(ThinClient environment) {
        super(environment, MessageType.thinChatStatus, new ThinCodecs.DataCodec(), new ThinCodecs.DataCodec());
    }
}
