/*
 * Binds the link-clicked message type to two raw-data codecs. Callers report a clicked link
 * through Command2.send, passing the link key and then the conference key.
 */
package com.lantarex.android.message.handler.sender;

import com.lantarex.android.message.FileProtocol.MessageType;
import com.lantarex.android.message.ThinClient;
import com.lantarex.android.message.handler.ThinCodecs;
import com.lantarex.android.message.handler.outgoing.Command2;
import com.lantarex.android.util.ByteArray;

/**
 * Outgoing: the user clicked a link line: link key, conference key.
 */
public class CommitSender extends Command2<ByteArray, ByteArray> {
    /**
     * Each field gets its own DataCodec instance.
     */
    public CommitSender(ThinClient environment) {
        super(environment, MessageType.thinChatLinkClicked, new ThinCodecs.DataCodec(), new ThinCodecs.DataCodec());
    }
}
