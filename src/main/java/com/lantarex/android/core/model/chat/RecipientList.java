package com.lantarex.android.core.model.chat;

import com.lantarex.android.observer.SingleSignal;
import com.lantarex.android.util.ByteArray;

import java.util.LinkedHashMap;

/**
 * The participants present, in the order they joined.
 */
public class RecipientList {
    public final SingleSignal<Recipient> addedSignal = new SingleSignal<Recipient>();
    public final SingleSignal<Recipient> removedSignal = new SingleSignal<Recipient>();
    private final LinkedHashMap<ByteArray, Recipient> recipients = new LinkedHashMap<ByteArray, Recipient>();

    public Iterable<Recipient> getRecipients() {
        return recipients.values();
    }

    Recipient get(ByteArray id) {
        return recipients.get(id);
    }

    void update(ByteArray id, String name, boolean present) {
        if (present) {
            // The key is the id's byte listing, which is never the "all" entry's key.
            Recipient recipient = new Recipient(id, name, id.toDebugString());
            recipients.put(id, recipient);
            addedSignal.emitSingle(recipient);
        } else if (recipients.containsKey(id)) {
            removedSignal.emitSingle(recipients.remove(id));
        }
    }
}
