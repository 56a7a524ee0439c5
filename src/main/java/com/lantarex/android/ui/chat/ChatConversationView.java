/*
 * Chat panel for one conference at a time. It shows formatted messages, a typing notice and a
 * recipient picker, and sends messages and typing notices through the given CommandSender.
 * setChatConference binds slots for messages, typing, clear, status, refresh and recipient changes
 * to the EnvironmentListener passed in, then asks the conference state to refresh. Messages
 * accumulate in chatText, which clear and refresh events empty before the state is refreshed
 * again. updateSendState uses the input text, the recipient count and setSendChatEnabled to decide
 * whether send is enabled and which of the input and spinner rows is shown.
 */
package com.lantarex.android.ui.chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lantarex.android.core.model.chat.ChatMessage;
import com.lantarex.android.core.model.chat.Conference;
import com.lantarex.android.core.model.chat.LinkMessage;
import com.lantarex.android.core.model.chat.Recipient;
import com.lantarex.android.core.model.chat.RecipientList;
import com.lantarex.android.command.CommandSender;
import com.lantarex.android.observer.EnvironmentListener;
import com.lantarex.android.observer.PairSlot;
import com.lantarex.android.observer.SingleSlot;
import com.lantarex.android.observer.VoidSlot;
import com.lantarex.android.ui.AppResources;
import com.lantarex.android.util.ArrayUtils;
import com.lantarex.android.util.ByteArray;
import com.lantarex.android.util.KeyboardUtils;
import com.lantarex.android.util.SimpleTextWatcher;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ViewConstructor")
public class ChatConversationView extends FrameLayout {

    /**
     * The view where chat messages appear.
     */
    private TextView chatTextView;

    private ScrollView scroller;
    private Button sendButton;
    private EditText inputField;
    private Spinner recipientSpinner;
    private RecipientAdapter recipientAdapter;
    private TextView typingIndicator;
    private ImageView editToggle;
    private ImageView spinnerToggle;
    private View spinnerLayout;
    private View inputLayout;
    /**
     * True after the user switched to the recipient row; updateSendState reads it to decide which
     * row to show.
     */
    private boolean spinnerVisible = false;

    private LinkClickListener linkClickListener;

    /**
     * Set only through setSendChatEnabled; when false both the input and spinner rows are hidden.
     */
    private boolean sendEnabled = false;

    private Conference conference;
    private CommandSender messageSender;
    private EnvironmentListener lifecycle;

    public interface LinkClickListener {
        void onLinkClick(LinkMessage linkMessage);
    }

    /**
     * This is the spannable text that has all formatting necessary for the chat.
     */
    private SpannableStringBuilder chatText = new SpannableStringBuilder();

    /**
     * The lifecycle passed here owns every slot this view binds and is disposed when the
     * conference changes; messageSender carries all outgoing messages, typing notices and link
     * clicks.
     */
    public ChatConversationView(Context context, EnvironmentListener lifecycle, CommandSender messageSender) {
        super(context);
        this.lifecycle = lifecycle;
        this.messageSender = messageSender;

        LayoutInflater.from(getContext()).inflate(AppResources.Layout.chat_conversation_view, this, true);

        chatTextView = (TextView)findViewById(AppResources.Id.chat_text_view);
        chatTextView.setMovementMethod(LinkMovementMethod.getInstance());

        scroller = (ScrollView)findViewById(AppResources.Id.chat_text_scroller);
        sendButton = (Button)findViewById(AppResources.Id.chat_send_button);
        inputField = (EditText)findViewById(AppResources.Id.chat_text_input);
        recipientSpinner = (Spinner)findViewById(AppResources.Id.chat_recipient_spinner);
        typingIndicator = (TextView)findViewById(AppResources.Id.chat_is_typing_text_view);
        editToggle = (ImageView)findViewById(AppResources.Id.chat_change_to_edit);
        spinnerToggle = (ImageView)findViewById(AppResources.Id.chat_change_to_spinner);
        spinnerLayout = findViewById(AppResources.Id.chat_spinner_layout);
        inputLayout = findViewById(AppResources.Id.chat_input_layout);

        final TypedValue t = new TypedValue();
        // Resolves the theme's accent color and tints both toggle icons with it.
        getContext().getTheme().resolveAttribute(AppResources.Attr.colorAccent, t, true);
        editToggle.setColorFilter(t.data);
        spinnerToggle.setColorFilter(t.data);
        // Starts on the input row; the spinner row appears only through spinnerToggle or
        // updateSendState.
        spinnerLayout.setVisibility(GONE);

        inputField.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSendState();
                Recipient recipient = (Recipient)recipientSpinner.getSelectedItem();
                // Every non-empty edit sends a typing request. The "all" entry sends it to
                // everyone; otherwise a throttled request goes to the single selected recipient.
                // Without a conference none is sent.
                if (s.length() != 0 && recipient!= null && conference != null) { // the box has something inside
                    if ("all".equals(recipient.getKey())) {
                        messageSender.sendThrottled(conference.getKey());
                    } else {
                        ArrayList<ByteArray> targetIds = new ArrayList<>();
                        targetIds.add(recipient.getId());
                        messageSender.sendThrottled(targetIds, conference.getKey());
                    }
                }
            }
        });

        inputField.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                // Only Enter on key-down is consumed, and only while sending is possible; other
                // keys go on to the field.
                if (v.equals(inputField) && sendButton.isEnabled() && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        sendButton.performClick();
                        handled = true;
                    }
                }
                return handled;
            }
        });

        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String newText = inputField.getText().toString();
                sendMessage(newText);
                // Clearing fires onTextChanged with empty text, which updates the send state but
                // sends no typing notice.
                inputField.setText("");
            }
        });

        editToggle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                spinnerLayout.setVisibility(GONE);
                inputLayout.setVisibility(VISIBLE);
                spinnerVisible = false;
            }
        });

        spinnerToggle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                inputLayout.setVisibility(GONE);
                spinnerLayout.setVisibility(VISIBLE);
                spinnerVisible = true;
                // The keyboard is hidden because the text input row is no longer visible.
                KeyboardUtils.hideKeyboard(spinnerLayout);
            }
        });
        updateSendState();
    }

    public LinkClickListener getOnLinkClickListener() {
        return linkClickListener;
    }

    public void setOnLinkClickListener(LinkClickListener linkClickListener) {
        this.linkClickListener = linkClickListener;
    }

    public Conference getChatConference() {
        return conference;
    }

    public void setSendChatEnabled(boolean enabled) {
        sendEnabled = enabled;
        updateSendState();
    }

    public TextView getChatTextView() {
        return chatTextView;
    }

    public void setChatConference(Conference conference) {
        // The previous conference's slots were bound to lifecycle, so it is disposed before slots
        // for the new one are bound; the first call skips this.
        if (this.conference != null) {
            lifecycle.dispose();
        }

        this.conference = conference;
        // Emptied even when conference is null, leaving a blank view.
        chatText.clear();
        chatTextView.setText(chatText);

        if (conference != null) {
            this.conference.getState().messagesSignal.emitTo(lifecycle, messagesListener);
            this.conference.getState().typingSignal.emitTo(lifecycle, typingListener);
            this.conference.getState().clearSignal.emitTo(lifecycle, clearListener);
            this.conference.getState().statusSignal.emitTo(lifecycle, statusListener);
            this.conference.getState().refreshSignal.emitTo(lifecycle, new VoidSlot() {
                @Override
                public void perform() {
                    chatText.clear();
                    ChatConversationView.this.conference.getState().refresh();
                }
            });

            final RecipientList recipients = this.conference.getState().getRecipientList();

            recipientAdapter = new RecipientAdapter(getContext(), android.R.layout.simple_spinner_item, recipients);
            recipientAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            recipientSpinner.setAdapter(recipientAdapter);
            recipients.addedSignal.emitTo(lifecycle, recipientListener);
            recipients.removedSignal.emitTo(lifecycle, recipientListener);

            // Runs after every slot and the adapter are in place, so whatever the state emits in
            // response finds them bound.
            this.conference.getState().refresh();
        }
    }

    /**
     * Reloads the adapter and re-selects the entry matching the previous selection; if none
     * matches, setSelection is not called. Example: with Everyone, A and B and B selected,
     * removing A reloads to Everyone and B and selects index 1.
     */
    private void refreshRecipients() {
        Recipient selected = (Recipient)recipientSpinner.getSelectedItem();
        recipientAdapter.reload();
        for (int i = 0; i < recipientAdapter.getCount(); i++) {
            Recipient currentItem = recipientAdapter.getItem(i);
            if (currentItem.matches(selected)) {
                recipientSpinner.setSelection(i);
                break;
            }
        }
        updateSendState();
    }

    private class RecipientAdapter extends ArrayAdapter<Recipient> {
        private RecipientList recipients;

        RecipientAdapter(Context context, int spinnerItemLayoutId, RecipientList recipients) {
            super(context, spinnerItemLayoutId);
            this.recipients = recipients;

            reload();
        }

        void reload() {
            clear();
            // The first entry always stands for everyone, marked by the key all, which sendMessage
            // and the typing watcher check to address the whole conference.
            add(new Recipient(ArrayUtils.EMPTY_BYTE_ARRAY, getResources().getString(AppResources.Strings.everyone), "all"));

            for (Recipient recipient : recipients.getRecipients()) {
                add(recipient);
            }
            // A count of 1 means only the everyone entry, so there is no one to pick and both
            // toggles are hidden.
            if (getCount() <= 1) {
                spinnerToggle.setVisibility(GONE);
                editToggle.setVisibility(GONE);
            } else {
                spinnerToggle.setVisibility(VISIBLE);
                editToggle.setVisibility(VISIBLE);

            }
        }
    }

    /**
     * Nothing is sent without a conference; otherwise the selected recipient decides between a
     * conference-wide send and a send to a one-element id list.
     */
    private void sendMessage(String message) {
        if (conference != null) {
            Recipient selected = (Recipient)recipientSpinner.getSelectedItem();
            if ("all".equals(selected.getKey())) {
                messageSender.sendMessage(message, false, conference.getKey());
            } else {
                ArrayList<ByteArray> targetIds = new ArrayList<>();
                targetIds.add(selected.getId());
                messageSender.sendMessage(message, false, targetIds, conference.getKey());
            }
        }
    }

    private PairSlot<List<ChatMessage>, Boolean> messagesListener = new PairSlot<List<ChatMessage>, Boolean>() {
        @Override
        public void handle(List<ChatMessage> messages, Boolean history) {
            // history is ignored, so a re-sent transcript is appended like new lines.
            appendMessages(messages);
        }
    };

    private SingleSlot<Recipient> recipientListener = new SingleSlot<Recipient>() {
        @Override
        public void handle(Recipient recipient) {
            refreshRecipients();
        }
    };

    /**
     * Clears the transcript and asks the state to refresh; the clear message and sender flag are
     * not used.
     */
    private PairSlot<LinkMessage, Boolean> clearListener = new PairSlot<LinkMessage, Boolean>() {
        @Override
        public void handle(LinkMessage clearMessage, Boolean sentByMe) {
            chatText.clear();
            conference.getState().refresh();
        }
    };

    /**
     * Each message is formatted and appended, then the whole text is set again; scrolling follows
     * only when the input has focus.
     */
    private void appendMessages(List<ChatMessage> messages) {
        for (ChatMessage message : messages) {
            SpannableString spannedMessage = formatMessage(message);
            chatText.append(spannedMessage);
        }
        // subSequence passes the view a new sequence holding the full text and its spans rather
        // than chatText itself.
        chatTextView.setText(chatText.subSequence(0, chatText.length()));
        if (inputField.hasFocus()) {
            scrollToBottom();
        }
    }

    private SpannableString formatMessage(ChatMessage message) {
        String text = message.getText();
        int color = message.getColor();
        SpannableString messageString = new SpannableString(text);
        LinkMessage link = null;

        // A message that is not a LinkMessage leaves link null and gets the plain styling below.
        try {
            link = (LinkMessage)message;
        } catch (ClassCastException e) { }

        // A linkable link message gets only the clickable span; bold, italic, underline and color
        // are then not applied.
        if (message.isLink() && link != null && link.isLinkable()) {
            messageString.setSpan(new ConversationLinkSpan(link), 0, messageString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            if (message.isBold()) {
                messageString.setSpan(new StyleSpan(Typeface.BOLD), 0, messageString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if (message.isItalic()) {
                messageString.setSpan(new StyleSpan(Typeface.ITALIC), 0, messageString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if (message.isUnderlined()) {
                messageString.setSpan(new UnderlineSpan(), 0, messageString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // Only positive values are used, so any value with the top bit set is skipped;
            // example: 0x00ff0000 has no alpha byte and becomes 0xffff0000.
            if (color > 0) {
                // A color without alpha bits is made fully opaque
                if ((color & 0xff000000) == 0x00000000) {
                    color = color | 0xff000000;
                }

                messageString.setSpan(new ForegroundColorSpan(color), 0, messageString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return messageString;
    }

    private class ConversationLinkSpan extends ClickableSpan {
        private LinkMessage message;

        ConversationLinkSpan(LinkMessage message) {
            this.message = message;
        }

        @Override
        public void onClick(View widget) {
            // The click is reported through messageSender before the optional listener is told.
            messageSender.sendLinkClicked(this.message.getLinkKey(), conference.getKey());
            if (linkClickListener != null) {
                linkClickListener.onLinkClick(this.message);
            }
        }
    }

    public void scrollToBottom() {
        // Posted so the scroll runs after the view has laid out the newly set text.
        post(new Runnable() {
            @Override
            public void run() {
                scroller.fullScroll(FOCUS_DOWN);
            }
        });
    }

    private void updateSendState() {
        // Enabled when the input has text and there is at least one recipient besides everyone, or
        // whenever sendEnabled is true; example: text typed with only the everyone entry keeps it
        // disabled unless sendEnabled is set. With empty text the adapter is not read, since the
        // && stops early.
        this.sendButton.setEnabled((inputField.getText().toString().length() > 0 && recipientAdapter.getCount() > 1) || sendEnabled);
        if (sendEnabled) {
            // The spinner row is shown only if the user chose it and there is someone to pick;
            // otherwise the input row is shown.
            if (spinnerVisible && recipientAdapter.getCount() > 1) {
                spinnerLayout.setVisibility(VISIBLE);
                inputLayout.setVisibility(GONE);
            } else {
                spinnerLayout.setVisibility(GONE);
                inputLayout.setVisibility(VISIBLE);
            }
        } else {
            spinnerLayout.setVisibility(GONE);
            inputLayout.setVisibility(GONE);
        }
    }

    private PairSlot<Recipient, Integer> typingListener = new PairSlot<Recipient, Integer>() {
        @Override
        public void handle(Recipient recipient, Integer seconds) {
            // seconds is the notice's lifetime, so 5 schedules the hide message after 5000 ms.
            long millis = ((long)seconds) * 1000;
            Long expireTime = System.currentTimeMillis() + millis;
            Message msg = Message.obtain();
            msg.obj = expireTime;
            // Recording the newest expiry lets typingHandler ignore older delayed messages.
            // Example: a notice at t=1000 for 5 s expires at 6000, and another at t=3000 expires
            // at 8000; the first message arrives at 6000, its stamp differs from 8000, and the
            // indicator stays.
            typingExpiry = expireTime;
            typingHandler.sendMessageDelayed(msg, millis);
            String whoIsTyping = recipient.getName() + " " + getResources().getString(AppResources.Strings.is_typing);
            typingIndicator.setText(whoIsTyping);
            typingIndicator.setVisibility(VISIBLE);
        }
    };

    /**
     * Created with the looper of the thread that builds this view, so delayed hide messages run
     * there.
     */
    private Handler typingHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Long typingStamp = (Long)msg.obj;
            // Only the message carrying the latest expiry hides the indicator; it returns true to
            // mark each message handled.
            if (typingExpiry.equals(typingStamp)) {
                typingIndicator.setVisibility(GONE);
            }
            return true;
        }
    });

    private Long typingExpiry = 0L;

    private SingleSlot<ByteArray> statusListener = new SingleSlot<ByteArray>() {
        @Override
        public void handle(ByteArray status) {
            // No expiry is recorded, so this text stays until a pending typing message whose stamp
            // still equals typingExpiry hides the indicator.
            typingIndicator.setText(status.toString());
            typingIndicator.setVisibility(VISIBLE);
        }
    };
}
