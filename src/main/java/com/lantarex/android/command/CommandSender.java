package com.lantarex.android.command;

import com.lantarex.android.message.MessageDispatcher;
import com.lantarex.android.message.ThinClient;
import com.lantarex.android.message.handler.sender.CommitSender;
import com.lantarex.android.message.handler.sender.DataSender;
import com.lantarex.android.message.handler.sender.DirSender;
import com.lantarex.android.message.handler.sender.FileSender;
import com.lantarex.android.message.handler.sender.PingSender;
import com.lantarex.android.message.handler.sender.PollSender;
import com.lantarex.android.message.handler.sender.ResetSender;
import com.lantarex.android.message.handler.sender.RetrySender;
import com.lantarex.android.message.handler.sender.StatusSender;
import com.lantarex.android.message.protocol.TimeoutMode;
import com.lantarex.android.util.ByteArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the chat events and commands. Only the six public events are registered with the
 * dispatcher that observes the client. The send, link-clicked and typing-notice commands are
 * reached only through the methods below.
 */
public class CommandSender
{
    public final DirSender participantEvent;
    public final FileSender linkEvent;
    public final PingSender typingEvent;
    public final DataSender messageEvent;
    public final ResetSender conferenceEvent;
    public final StatusSender statusEvent;

    private PollSender sendCommand;
    private CommitSender linkClickedCommand;
    private RetrySender typingNoticeCommand;

    public CommandSender(ThinClient m)
    {
        MessageDispatcher sender = new MessageDispatcher();
        m.addObserver(sender);

        participantEvent = new DirSender(m);
        linkEvent = new FileSender(m);
        typingEvent = new PingSender(m);
        messageEvent = new DataSender(m);
        conferenceEvent = new ResetSender(m);
        statusEvent = new StatusSender(m);

        sender.addHandler(participantEvent);
        sender.addHandler(linkEvent);
        sender.addHandler(typingEvent);
        sender.addHandler(messageEvent);
        sender.addHandler(conferenceEvent);
        sender.addHandler(statusEvent);

        sendCommand = new PollSender(m);
        linkClickedCommand = new CommitSender(m);
        typingNoticeCommand = new RetrySender(m);
    }

    public void sendMessage(String text, Boolean flags, ByteArray conferenceKey)
    {
        // An empty recipient list is passed, so the line goes to everyone in the conference.
        sendMessage(text, flags, new ArrayList<ByteArray>(), conferenceKey);
    }

    public void sendMessage(String text, Boolean flags, List<ByteArray> recipients, ByteArray conferenceKey)
    {
        sendCommand.send(flags, text, conferenceKey, recipients, 0, TimeoutMode.RESPONSE_TIMEOUT);
    }

    public void sendLinkClicked(ByteArray linkKey, ByteArray conferenceKey)
    {
        linkClickedCommand.send(linkKey, conferenceKey, 0, TimeoutMode.RESPONSE_TIMEOUT);
    }

    public void sendThrottled(ByteArray id)
    {
        sendThrottled(new ArrayList<ByteArray>(), id);
    }

    private long throttleInterval = 5000;
    private long lastSendTime = 0;
    // Sends at most once per throttle interval; calls inside the interval are dropped
    public void sendThrottled(ArrayList<ByteArray> idList, ByteArray id)
    {
        long time = System.currentTimeMillis();

        // The comparison is strict. With the last send at 10000 ms, a call at 15000 is dropped and
        // one at 15001 goes out. Because lastSendTime starts at 0, the first call always passes.
        if(time - lastSendTime > throttleInterval)
        {
            // The time is recorded before sending, so a send that throws still starts a new
            // interval.
            lastSendTime = time;
            typingNoticeCommand.send(id, idList, 0, TimeoutMode.RESPONSE_TIMEOUT);
        }
    }
}
