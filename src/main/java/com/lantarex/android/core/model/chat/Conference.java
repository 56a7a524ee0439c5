/*
 * Keeps the local view of the current conference by connecting six slots to the CommandSender's
 * chat signals, bound to the owner listener, and routing every event into one ConferenceState. The
 * key field records which conference is shown. A conference event with a different key resets the
 * transcript. The participant, message, link, typing and status slots do not compare their
 * conference argument with the key; they feed the same state whatever it holds.
 */
package com.lantarex.android.core.model.chat;

import com.lantarex.android.command.CommandSender;
import com.lantarex.android.observer.EnvironmentListener;
import com.lantarex.android.observer.PairSlot;
import com.lantarex.android.observer.QuadSlot;
import com.lantarex.android.observer.TripleSlot;
import com.lantarex.android.util.ArrayUtils;
import com.lantarex.android.util.ByteArray;

/**
 * The chat this client takes part in, kept from the six incoming chat messages of the sender.
 * Every update runs on the main thread.
 */
public class Conference {
    /**
     * The current conference key; only a conferenceEvent whose key differs from it replaces it.
     */
    private ByteArray key = ArrayUtils.EMPTY_BYTE_ARRAY;
    private final ConferenceState state = new ConferenceState();

    public Conference(CommandSender sender, EnvironmentListener owner) {
        sender.conferenceEvent.emitTo(owner, new PairSlot<ByteArray, String>() {
            @Override
            public void handle(ByteArray conference, String title) {
                // A new conference starts a new transcript.
                if (!conference.equals(key)) {
                    // The key is stored before clear fires refreshSignal, so listeners that read
                    // getKey during the refresh see the new conference.
                    key = conference;
                    state.clear();
                }
            }
        });
        sender.participantEvent.emitTo(owner, new QuadSlot<ByteArray, ByteArray, String, Boolean>() {
            @Override
            public void handle(ByteArray conference, ByteArray id, String name, Boolean present) {
                state.getRecipientList().update(id, name, present);
            }
        });
        sender.messageEvent.emitTo(owner, new QuadSlot<ByteArray, String, Integer, Integer>() {
            @Override
            public void handle(ByteArray conference, String text, Integer style, Integer color) {
                // Each stored line gets a trailing newline, so the text of consecutive messages
                // joins into separate lines.
                state.add(new ChatMessage(text + "\n", style, color));
            }
        });
        sender.linkEvent.emitTo(owner, new TripleSlot<ByteArray, String, ByteArray>() {
            @Override
            public void handle(ByteArray conference, String text, ByteArray linkKey) {
                state.add(new LinkMessage(text + "\n", linkKey));
            }
        });
        sender.typingEvent.emitTo(owner, new TripleSlot<ByteArray, ByteArray, Integer>() {
            @Override
            public void handle(ByteArray conference, ByteArray id, Integer seconds) {
                // Typing notices for ids not in the recipient list, such as ones already removed,
                // are dropped without a signal.
                Recipient recipient = state.getRecipientList().get(id);
                if (recipient != null) {
                    state.typingSignal.emitPair(recipient, seconds);
                }
            }
        });
        sender.statusEvent.emitTo(owner, new PairSlot<ByteArray, ByteArray>() {
            @Override
            public void handle(ByteArray conference, ByteArray text) {
                // Status text is passed through as bytes and is not kept in the state.
                state.statusSignal.emitSingle(text);
            }
        });
    }

    public ByteArray getKey() {
        return key;
    }

    public ConferenceState getState() {
        return state;
    }
}
