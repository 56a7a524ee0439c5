/*
 * Serves the peer's three system-information requests. Each request's arguments are read from its
 * varint payload, the SystemInfoCollector is asked for the answer, and the reply goes out on the
 * ThinClient under the request's id. The constructor registers the handler as an observer of the
 * connection so that incoming messages reach handleMessage. Each of the three recognised types is
 * marked processed before its payload is decoded. Any other type is left unmarked and unanswered,
 * so other handlers can take it.
 */
package com.lantarex.android.command;

import com.lantarex.android.message.FileProtocol.ErrorCode;
import com.lantarex.android.message.Message;
import com.lantarex.android.message.MessageHandler;
import com.lantarex.android.message.ThinClient;
import com.lantarex.android.sccbackend.actions.ListingSerializer;
import com.lantarex.android.sccbackend.actions.SystemInfoCollector;
import com.lantarex.android.serial.VarIntInputStream;
import com.lantarex.android.util.Logger;

import java.io.IOException;

/**
 * Answers the system information requests (listing, data item, action) from the collector, as
 * FileCommandHandler answers file requests.
 */
public class SystemInfoHandler extends MessageHandler
{
    private ThinClient connection;
    private SystemInfoCollector collector;

    public SystemInfoHandler(ThinClient m, SystemInfoCollector collector)
    {
        connection = m;
        this.collector = collector;
        m.addObserver(this);
    }

    @Override
    public void handleMessage(Message msg)
    {
        try
        {
            switch (msg.getType())
            {
                // The payload is one varint, the detail level passed to buildReport; the report
                // returns as a raw response encoded by ListingSerializer.
                case thinSysInfoGetListing:
                    msg.setProcessed(true);
                    int detailLevel = new VarIntInputStream(msg.getPayload()).readVarInt();
                    Logger.logDebug(this, "Received thinSysInfoGetListing: detailLevel[ " + detailLevel + " ]");
                    connection.sendRawResponse(msg.getRequestId(), ListingSerializer.serialize(collector.buildReport(detailLevel)));
                    break;

                case thinSysInfoGetData:
                    msg.setProcessed(true);
                    String id = new VarIntInputStream(msg.getPayload()).readString();
                    Logger.logDebug(this, "Received thinSysInfoGetData: id[ " + Logger.escape(id) + " ]");
                    // When getData throws IllegalArgumentException, the request is answered with
                    // EINVAL, so the peer still gets a reply for its id.
                    try
                    {
                        connection.sendRawResponse(msg.getRequestId(), collector.getData(id).getBytes("UTF-8"));
                    }
                    catch (IllegalArgumentException e)
                    {
                        connection.sendErrorResponse(msg.getRequestId(), ErrorCode.EINVAL);
                    }
                    break;

                case thinSysInfoPerformAction:
                    msg.setProcessed(true);
                    // The payload holds two strings in order: the action id, then the target id;
                    // the result's message text is sent back as UTF-8.
                    VarIntInputStream actionData = new VarIntInputStream(msg.getPayload());
                    String actionId = actionData.readString();
                    String targetId = actionData.readString();
                    Logger.logDebug(this, "Received thinSysInfoPerformAction: action[ " + Logger.escape(actionId) + " ], target[ " + Logger.escape(targetId) + " ]");
                    connection.sendRawResponse(msg.getRequestId(), collector.performAction(actionId, targetId).message.getBytes("UTF-8"));
                    break;

                default:
                    break;
            }
        }
        catch (IOException e)
        {
            // Decoding and send errors are only logged, so a request whose payload cannot be read
            // gets no reply at all.
            Logger.logWarning(this, e);
        }
    }
}
