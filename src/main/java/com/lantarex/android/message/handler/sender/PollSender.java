/*
 * Binds the chat-send message type to four codecs. Command4.send writes the flag, text, conference
 * key and recipient list in that order.
 */
package com.lantarex.android.message.handler.sender;

import com.lantarex.android.message.FileProtocol.MessageType;
import com.lantarex.android.message.ThinClient;
import com.lantarex.android.message.handler.ThinCodecs;
import com.lantarex.android.message.handler.outgoing.Command4;
import com.lantarex.android.util.ByteArray;

import java.util.List;

/**
 * Outgoing: a chat line: flag, text, conference key, recipient ids (empty: everyone).
 */
public class PollSender extends Command4<Boolean, String, ByteArray, List<ByteArray>> {
    public PollSender(ThinClient environment) {
        // The recipient ids go through an ArrayListCodec that wraps a DataCodec, so each id in the
        // list is encoded as raw data.
        super(environment, MessageType.thinChatSend, new ThinCodecs.BooleanCodec(), new ThinCodecs.StringCodec(), new ThinCodecs.DataCodec(), new ThinCodecs.ArrayListCodec<ByteArray>(new ThinCodecs.DataCodec()));
    }
}
