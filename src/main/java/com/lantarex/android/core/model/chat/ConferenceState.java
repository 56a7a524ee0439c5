/*
 * Holds the transcript in a private list and notifies listeners through public signals. add
 * appends one line and emits just that line. refresh re-emits a copy of the whole list. clear
 * empties the list and fires refreshSignal, so views can rebuild.
 */
package com.lantarex.android.core.model.chat;

import com.lantarex.android.observer.ActionSignal;
import com.lantarex.android.observer.PairSignal;
import com.lantarex.android.observer.SingleSignal;
import com.lantarex.android.util.ByteArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The transcript and participants of the conference. New lines go out with false; the whole
 * transcript, re-sent by refresh, with true.
 */
public class ConferenceState {
    public final PairSignal<List<ChatMessage>, Boolean> messagesSignal = new PairSignal<List<ChatMessage>, Boolean>();
    public final PairSignal<Recipient, Integer> typingSignal = new PairSignal<Recipient, Integer>();
    public final PairSignal<LinkMessage, Boolean> clearSignal = new PairSignal<LinkMessage, Boolean>();
    public final SingleSignal<ByteArray> statusSignal = new SingleSignal<ByteArray>();
    public final ActionSignal refreshSignal = new ActionSignal();
    private final List<ChatMessage> messages = new ArrayList<ChatMessage>();
    private final RecipientList recipientList = new RecipientList();

    public void refresh() {
        // A copy is emitted, so listeners get a snapshot that later add calls do not change.
        messagesSignal.emitPair(new ArrayList<ChatMessage>(messages), true);
    }

    public RecipientList getRecipientList() {
        return recipientList;
    }

    /**
     * Package-private: chat lines enter the transcript through Conference's slots.
     */
    void add(ChatMessage message) {
        messages.add(message);
        messagesSignal.emitPair(Collections.singletonList(message), false);
    }

    void clear() {
        // The list is emptied before the signal fires, so a refresh called from a listener emits
        // an empty transcript.
        messages.clear();
        refreshSignal.fire();
    }
}
