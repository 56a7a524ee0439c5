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
 * Builds the senders for outgoing commands. Only the six public senders are registered with the
 * dispatcher that observes the client. The poll, commit and retry senders are reached only through
 * the methods below.
 */
public class CommandSender
{
    public final DirSender dirSender;
    public final FileSender fileSender;
    public final PingSender pingSender;
    public final DataSender dataSender;
    public final ResetSender resetSender;
    public final StatusSender statusSender;

    private PollSender pollSender;
    private CommitSender commitSender;
    private RetrySender retrySender;

    public CommandSender(ThinClient m)
    {
        MessageDispatcher sender = new MessageDispatcher();
        m.addObserver(sender);

        dirSender = new DirSender(m);
        fileSender = new FileSender(m);
        pingSender = new PingSender(m);
        dataSender = new DataSender(m);
        resetSender = new ResetSender(m);
        statusSender = new StatusSender(m);

        sender.addHandler(dirSender);
        sender.addHandler(fileSender);
        sender.addHandler(pingSender);
        sender.addHandler(dataSender);
        sender.addHandler(resetSender);
        sender.addHandler(statusSender);

        pollSender = new PollSender(m);
        commitSender = new CommitSender(m);
        retrySender = new RetrySender(m);
    }

    public void sendRequest(String filePath, Boolean flags, ByteArray data)
    {
        // An empty block list is passed, so the data argument goes out as the destination id of
        // the request.
        sendRequest(filePath, flags, new ArrayList<ByteArray>(), data);
    }

    public void sendRequest(String filePath, Boolean flags, List<ByteArray> blocks, ByteArray destinationId)
    {
        pollSender.send(flags, filePath, destinationId, blocks, 0, TimeoutMode.RESPONSE_TIMEOUT);
    }

    public void sendCommit(ByteArray id, ByteArray destinationId)
    {
        commitSender.send(id, destinationId, 0, TimeoutMode.RESPONSE_TIMEOUT);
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
            retrySender.send(id, idList, 0, TimeoutMode.RESPONSE_TIMEOUT);
        }
    }
}
