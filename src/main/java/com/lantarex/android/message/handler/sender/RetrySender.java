/*
 * Binds the typing-notice message type to two codecs. Command2.send writes the conference key and
 * then the recipient id list.
 */
package com.lantarex.android.message.handler.sender;

import com.lantarex.android.message.FileProtocol.MessageType;
import com.lantarex.android.message.ThinClient;
import com.lantarex.android.message.handler.ThinCodecs;
import com.lantarex.android.message.handler.outgoing.Command2;
import com.lantarex.android.util.ByteArray;

import java.util.List;

/**
 * Outgoing: the user is typing: conference key, recipient ids (empty: everyone).
 */
public class RetrySender extends Command2<ByteArray, List<ByteArray>> {
    public RetrySender(ThinClient environment) {
        // The list codec wraps a DataCodec, so each recipient id is written as raw data. An empty
        // list is still a valid value.
        super(environment, MessageType.thinChatTypingNotice, new ThinCodecs.DataCodec(), new ThinCodecs.ArrayListCodec<ByteArray>(new ThinCodecs.DataCodec()));
    }
}
