package com.lantarex.android.core.model.chat;

import com.lantarex.android.util.ByteArray;

/**
 * A line the user can tap; the tap sends its link key back.
 */
public class LinkMessage extends ChatMessage {
    private final ByteArray linkKey;

    public LinkMessage(String text, ByteArray linkKey) {
        super(text, 0, 0);
        this.linkKey = linkKey;
    }

    @Override
    public boolean isLink() {
        return true;
    }

    public boolean isLinkable() {
        return linkKey.size() > 0;
    }

    public ByteArray getLinkKey() {
        return linkKey;
    }
}
