package com.lantarex.android.command;

import com.lantarex.android.message.MessageHandler;
import com.lantarex.android.message.ThinClient;
import com.lantarex.android.message.Message;
import com.lantarex.android.message.FileProtocol.ErrorCode;
import com.lantarex.android.message.FileProtocol.FileFlag;
import com.lantarex.android.util.Logger;
import com.lantarex.android.util2.Callback;
import com.lantarex.android.observer.PairSignal;
import com.lantarex.android.observer.QuadSignal;
import com.lantarex.android.observer.QuintSignal;
import com.lantarex.android.observer.TripleSignal;
import com.lantarex.android.serial.VarIntInputStream;
import com.lantarex.android.serial.VarIntOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;

/**
 * Turns incoming file messages into signals for listeners. Each request is then answered with the
 * result the listeners left in the callbacks.
 */
public class FileCommandHandler extends MessageHandler
{
    public final PairSignal<String, Callback<ErrorCode>> mkDirRequests = new PairSignal<String, Callback<ErrorCode>>();
    public final TripleSignal<String, ArrayList<FileEntry>, Callback<ErrorCode>> getDirRequests = new TripleSignal<String, ArrayList<FileEntry>, Callback<ErrorCode>>();
    public final QuintSignal<String, Integer, Integer, Callback<byte[]>, Callback<ErrorCode>> getFileRequests = new QuintSignal<String, Integer, Integer, Callback<byte[]>, Callback<ErrorCode>>();
    public final QuadSignal<String, Integer, byte[], Callback<ErrorCode>> putFileRequests = new QuadSignal<String, Integer, byte[], Callback<ErrorCode>>();
    public final PairSignal<String, Callback<ErrorCode>> removeFileRequests = new PairSignal<String, Callback<ErrorCode>>();
    public final TripleSignal<String, String, Callback<ErrorCode>> renameFileRequests = new TripleSignal<String, String, Callback<ErrorCode>>();
    public final TripleSignal<String, Integer, Callback<ErrorCode>> truncateFileRequests = new TripleSignal<String, Integer, Callback<ErrorCode>>();
    private ThinClient connection;

    public FileCommandHandler(ThinClient m)
    {
        //Setup
        connection = m;
        m.addObserver(this);
        // Each case reads its callbacks as soon as emit returns, which relies on these signals
        // being blocking.
        mkDirRequests.setBlocking(true);
        getDirRequests.setBlocking(true);
        getFileRequests.setBlocking(true);
        putFileRequests.setBlocking(true);
        removeFileRequests.setBlocking(true);
        renameFileRequests.setBlocking(true);
        truncateFileRequests.setBlocking(true);

    }

    @Override
    public void handleMessage(Message msg)
    {
        // A message already claimed by another observer is left alone.
        if(msg.isProcessed())
            return;

        // An IOException from parsing or replying is only logged, and no response is sent for that
        // request.
        try
        {
            switch (msg.getType())
            {
                case thinFileMkDir:
                    Logger.logDebug(this, "Received thinFileMkDir, and firing eventFileMkDir.");
                    // Marked processed before the payload is parsed, so the message stays claimed
                    // even when parsing throws.
                    msg.setProcessed(true);
                    VarIntInputStream thinFileMkDirData = new VarIntInputStream(msg.getPayload());
                    String thinFileMkDirPath = connection.readString(thinFileMkDirData);
                    Callback<ErrorCode> eventFileMkDirCb = new Callback<ErrorCode>();
                    mkDirRequests.emitPair(thinFileMkDirPath, eventFileMkDirCb);
                    Logger.logDebug(this, "eventFileMkDir was fired with the following parameters: path[ " + Logger.escape(thinFileMkDirPath) + " ]");
                    sendMkDirResult(msg.getRequestId(), eventFileMkDirCb);

                    break;

                case thinFileGetDir:
                    Logger.logDebug(this, "Received thinFileGetDir, and firing eventFileGetDir.");
                    msg.setProcessed(true);
                    VarIntInputStream thinFileGetDirData = new VarIntInputStream(msg.getPayload());
                    String thinFileGetDirPath = connection.readString(thinFileGetDirData);
                    // Listeners fill this list. It is serialized only if the callback reports
                    // ENONE.
                    ArrayList<FileEntry> thinFileGetDirList = new ArrayList<FileEntry>();
                    Callback<ErrorCode> eventFileGetDirCb = new Callback<ErrorCode>();
                    getDirRequests.emitTriple(thinFileGetDirPath, thinFileGetDirList, eventFileGetDirCb);
                    Logger.logDebug(this, "eventFileGetDir was fired with the following parameters: path[ " + Logger.escape(thinFileGetDirPath) + " ]");
                    sendDirListing(msg.getRequestId(), thinFileGetDirList, eventFileGetDirCb);

                    break;

                case thinFileGetFile:
                    Logger.logDebug(this, "Received thinFileGetFile, and firing eventFileGetFile.");
                    msg.setProcessed(true);
                    VarIntInputStream thinFileGetFileData = new VarIntInputStream(msg.getPayload());
                    String thinFileGetFilePath = connection.readString(thinFileGetFileData);
                    // Offset and length are varints that follow the path, in this order.
                    Integer thinFileGetFileOffset = thinFileGetFileData.readVarInt();
                    Integer thinFileGetFileLength = thinFileGetFileData.readVarInt();
                    Callback<byte[]> thinFileGetFileReadBuffer = new Callback<byte[]>();
                    Callback<ErrorCode> eventFileGetFileCb = new Callback<ErrorCode>();
                    getFileRequests.emitQuint(thinFileGetFilePath, thinFileGetFileOffset, thinFileGetFileLength, thinFileGetFileReadBuffer, eventFileGetFileCb);
                    Logger.logDebug(this, "eventFileGetFile was fired with the following parameters: filePath[ " + Logger.escape(thinFileGetFilePath)
                            + " ], offset[ " + thinFileGetFileOffset
                            + " ], length[ " + thinFileGetFileLength
                            + " ]");
                    sendFileData(msg.getRequestId(), thinFileGetFileReadBuffer, eventFileGetFileCb);

                    break;

                case thinFilePutFile:
                    Logger.logDebug(this, "Received thinFilePutFile, and firing eventFilePutFile.");
                    msg.setProcessed(true);
                    VarIntInputStream thinFilePutFileData = new VarIntInputStream(msg.getPayload());
                    String thinFilePutFilePath = connection.readString(thinFilePutFileData);
                    Integer thinFilePutFileOffset = thinFilePutFileData.readVarInt();
                    // The compressed block may come back null, which the log line below allows
                    // for.
                    byte[] thinFilePutFileContent = thinFilePutFileData.readCompressed();
                    Callback<ErrorCode> eventFilePutFileCb = new Callback<ErrorCode>();
                    putFileRequests.emitQuad(thinFilePutFilePath, thinFilePutFileOffset, thinFilePutFileContent, eventFilePutFileCb);
                    Logger.logDebug(this, "eventFilePutFile was fired with the following parameters: filePath[ " + Logger.escape(thinFilePutFilePath)
                            + " ], offset[ " + thinFilePutFileOffset
                            + " ], data[ " + (thinFilePutFileContent == null? "null" : ("byte[" + thinFilePutFileContent.length + "]"))
                            + " ]");
                    sendPutFileResult(msg.getRequestId(), eventFilePutFileCb);

                    break;

                case thinFileRemoveFile:
                    Logger.logDebug(this, "Received thinFileRemoveFile, and firing eventFileRemoveFile.");
                    msg.setProcessed(true);
                    VarIntInputStream thinFileRemoveFileData = new VarIntInputStream(msg.getPayload());
                    String thinFileRemoveFilePath = connection.readString(thinFileRemoveFileData);
                    Callback<ErrorCode> eventFileRemoveFileCb = new Callback<ErrorCode>();
                    removeFileRequests.emitPair(thinFileRemoveFilePath, eventFileRemoveFileCb);
                    Logger.logDebug(this, "eventFileRemoveFile was fired with the following parameters: filePath[ " + Logger.escape(thinFileRemoveFilePath) + " ]");
                    sendRemoveFileResult(msg.getRequestId(), eventFileRemoveFileCb);

                    break;

                case thinFileRenameFile:
                    Logger.logDebug(this, "Received thinFileRenameFile, and firing eventFileRenameFile.");
                    msg.setProcessed(true);
                    VarIntInputStream thinFileRenameFileData = new VarIntInputStream(msg.getPayload());
                    String thinFileRenameFilePath = connection.readString(thinFileRenameFileData);
                    String thinFileRenameFileNewPath = thinFileRenameFileData.readString();
                    Callback<ErrorCode> eventFileRenameFileCb = new Callback<ErrorCode>();
                    renameFileRequests.emitTriple(thinFileRenameFilePath, thinFileRenameFileNewPath, eventFileRenameFileCb);
                    Logger.logDebug(this, "eventFileRenameFile was fired with the following parameters: filePath[ " + Logger.escape(thinFileRenameFilePath)
                            + " ], newFilePath[ " + Logger.escape(thinFileRenameFileNewPath)
                            + " ]");
                    sendRenameFileResult(msg.getRequestId(), eventFileRenameFileCb);

                    break;

                case thinFileTruncateFile:
                    Logger.logDebug(this, "Received thinFileTruncateFile, and firing eventFileTruncateFile.");
                    msg.setProcessed(true);
                    VarIntInputStream thinFileTruncateFileData = new VarIntInputStream(msg.getPayload());
                    String thinFileTruncateFilePath = connection.readString(thinFileTruncateFileData);
                    Integer thinFileTruncateFileOffset = thinFileTruncateFileData.readVarInt();
                    Callback<ErrorCode> eventFileTruncateFileCb = new Callback<ErrorCode>();
                    truncateFileRequests.emitTriple(thinFileTruncateFilePath, thinFileTruncateFileOffset, eventFileTruncateFileCb);
                    Logger.logDebug(this, "eventFileTruncateFile was fired with the following parameters: filePath[ " + Logger.escape(thinFileTruncateFilePath)
                            + " ], offset[ " + thinFileTruncateFileOffset
                            + " ]");
                    sendTruncateFileResult(msg.getRequestId(), eventFileTruncateFileCb);

                    break;

                // Other message types are left unprocessed for other handlers.
                default:
                    break;
            }
        }
        catch (IOException e)
        {
            Logger.logWarning(this, e);
        }
    }

    /**
     * The result code is sent as is, ENONE included, so the peer gets a reply for every request
     * that parsed.
     */
    private void sendMkDirResult(int requestId, Callback<ErrorCode> error) throws IOException
    {
        connection.sendErrorResponse(requestId, error.get());
    }

    private void sendDirListing(int requestId, ArrayList<FileEntry> entries, Callback<ErrorCode> error) throws IOException
    {
        // A listing is sent only on ENONE. Any other code goes back as an error response with no
        // entries.
        if(error.get() == ErrorCode.ENONE)
        {
            VarIntOutputStream out = new VarIntOutputStream();
            // Layout: the entry count, then for each entry its name, flag bitmask, size as a
            // varint, and modified time as a fixed-width int.
            out.writeVarInt(entries.size());
            for(FileEntry e : entries)
            {
                // One bad name rejects the whole listing. The exception reaches handleMessage,
                // which logs it, and nothing is sent even though the count was already written.
                if(e.getName().contains("/") || e.getName().contains("\\"))
                {
                    out.close();
                    throw new IOException("File names should not contain slashes.");
                }
                out.writeString(e.getName());
                out.writeVarInt(FileFlag.toBitmask(e.getFlags()));
                out.writeVarInt(e.getSize());
                out.writeInt(e.getModified());
            }

            connection.sendRawResponse(requestId, out.toByteArray());
            out.close();
        }
        else
        {
            connection.sendErrorResponse(requestId, error.get());
        }
    }

    private void sendFileData(int requestId, Callback<byte[]> data, Callback<ErrorCode> error) throws IOException
    {
        if(error.get() == ErrorCode.ENONE)
        {
            VarIntOutputStream out = new VarIntOutputStream();
            // Only the bytes the listener put in the data callback are sent, in compressed form.
            out.writeCompressed(data.get());

            connection.sendRawResponse(requestId, out.toByteArray());
            out.close();
        }
        else
        {
            connection.sendErrorResponse(requestId, error.get());
        }
    }

    private void sendPutFileResult(int requestId, Callback<ErrorCode> error) throws IOException
    {
        connection.sendErrorResponse(requestId, error.get());
    }

    private void sendRemoveFileResult(int requestId, Callback<ErrorCode> error) throws IOException
    {
        connection.sendErrorResponse(requestId, error.get());
    }

    private void sendRenameFileResult(int requestId, Callback<ErrorCode> error) throws IOException
    {
        connection.sendErrorResponse(requestId, error.get());
    }

    private void sendTruncateFileResult(int requestId, Callback<ErrorCode> error) throws IOException
    {
        connection.sendErrorResponse(requestId, error.get());
    }

    /**
     * Directory entry as filled in by getDirRequests listeners. A name holding / or \ makes the
     * whole listing be refused.
     */
    public static class FileEntry
    {
        private String name;
        private EnumSet<FileFlag> flags;
        private Integer size;
        private Integer modified;

        public FileEntry(String name, EnumSet<FileFlag> flags, Integer size, Integer modified)
        {
            this.name = name;
            this.flags = flags;
            this.size = size;
            this.modified = modified;
        }

        public String getName()
        {
            return name;
        }
        public EnumSet<FileFlag> getFlags()
        {
            return flags;
        }
        public Integer getSize()
        {
            return size;
        }
        public Integer getModified()
        {
            return modified;
        }

        @Override
        public String toString()
        {
            return "name: " + name +
                    ", flags: " + flags +
                    ", size: " + size +
                    ", modified: " + modified + ".";
        }
    }
}
