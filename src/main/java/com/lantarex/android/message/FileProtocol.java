package com.lantarex.android.message;

import java.util.EnumSet;

/**
 * Every id of the wire protocol, chosen once; the stand-in appliance uses this class too.
 */
public final class FileProtocol {

    /** A value written to the wire through ThinCodecs.EnumCodec. */
    public interface Opcode {
        int getCode();
    }

    public enum MessageType {
        thinReserved(0),
        thinResponse(1),
        thinResponseRequested(2),

        thinControlQuit(10),
        thinControlQuitPending(11),
        thinControlNeedEnvironment(12),
        thinControlSetEnvironment(13),
        thinControlPing(14),
        thinControlPong(15),
        thinControlSetAtom(16),
        thinCompressStream(17),
        thinCompressReset(18),

        thinFileMkDir(20),
        thinFileGetDir(21),
        thinFileGetFile(22),
        thinFilePutFile(23),
        thinFileRemoveFile(24),
        thinFileRenameFile(25),
        thinFileTruncateFile(26),

        // screen, client to peer
        thinScreenUpdate(30),
        thinScreenUpdateCache(31),
        thinScreenCacheDelete(32),
        thinScreenPointerMoved(33),
        thinScreenPointerImageChanged(34),
        thinScreenSetSpecialActions(35),
        thinScreenSetMonitors(36),
        thinScreenSetSize(37),
        thinScreenUpdateFlush(38),
        thinScreenOverlayChanged(39),
        thinScreenUpdateNSTVCopyRect(40),
        thinScreenSharingStarted(41),
        // screen, peer to client
        thinScreenReboot(50),
        thinScreenPointerWheelEvent(51),
        thinScreenPointerEvent(52),
        thinScreenKeyboardEvent(53),
        thinScreenSpecialAction(54),
        thinScreenSelectMonitor(55),
        thinScreenRequestFormat(56),
        thinScreenGetUpdates(57),
        thinScreenStartSharing(58),

        // whiteboard, peer to client
        thinWhiteboardBeginStroke(60),
        thinWhiteboardBeginTooling(61),
        thinWhiteboardEndTooling(62),
        thinWhiteboardEndStroke(63),
        thinWhiteboardUndo(64),
        thinWhiteboardClear(65),
        thinWhiteboardDrawPoint(66),
        thinWhiteboardDrawLine(67),
        thinWhiteboardDrawRectangle(68),
        thinWhiteboardDrawEllipse(69),
        thinWhiteboardDrawImage(70),
        thinWhiteboardDrawErase(71),

        // chat, peer to client (handler.sender: ResetSender, DirSender, DataSender, FileSender, PingSender, StatusSender)
        thinChatConference(80),
        thinChatParticipant(81),
        thinChatMessage(82),
        thinChatLink(83),
        thinChatTyping(84),
        thinChatStatus(85),
        // chat, client to peer (PollSender, CommitSender, RetrySender)
        thinChatSend(86),
        thinChatLinkClicked(87),
        thinChatTypingNotice(88),

        // prompt: string text, varint timeout s, varint title, list<string> buttons, varint response id
        thinPrompt(90),
        // prompt answer: varint response id, varint button index, bool timed out
        thinPromptResponse(91),

        // system info, peer to client, wrapped in thinResponseRequested
        thinSysInfoGetListing(100),
        thinSysInfoGetData(101),
        thinSysInfoPerformAction(102);

        private final int id;

        MessageType(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        public static MessageType fromId(int id) {
            for (MessageType type : values()) {
                if (type.id == id) {
                    return type;
                }
            }
            return null;
        }
    }

    /** Outgoing thinControlSetEnvironment lists its entries in this declaration order. */
    public enum EnvVariable {
        ENV_RESERVED(0),
        ENV_CLIENT_VERSION(1),
        ENV_TIME_OFFSET(2),
        ENV_CLIENT_TIMESTART(3),
        ENV_TIME_TZNAME(4),
        ENV_CAP_WHITEBOARD(5),
        // sent by the client: the session key typed at login
        ENV_SESSION_KEY(6),
        // sent by the peer: "1" accepted, "0" rejected, with the text in ENV_AUTH_MESSAGE
        ENV_AUTH_STATUS(7),
        ENV_AUTH_MESSAGE(8),
        ENV_PUSH_URL(9),
        // "1" while a representative is present
        ENV_REP_PRESENT(10),
        ENV_EXIT_URL(11);

        private final int id;

        EnvVariable(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        public static EnvVariable fromId(int id) {
            for (EnvVariable variable : values()) {
                if (variable.id == id) {
                    return variable;
                }
            }
            return null;
        }
    }

    /** The errno names let an IOException's text map to its code. */
    public enum ErrorCode {
        ENONE(0),
        EPERM(1),
        ENOENT(2),
        EIO(5),
        EACCES(13),
        EBUSY(16),
        EEXIST(17),
        ENOTDIR(20),
        EISDIR(21),
        EINVAL(22),
        EFBIG(27),
        ENOSPC(28),
        EROFS(30),
        ENAMETOOLONG(36),
        ENOTEMPTY(39);

        private final int code;

        ErrorCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    public enum ResponseCode {
        RESPONSE_ERRORCODE(1),
        RESPONSE_RAW(2),
        RESPONSE_INT(3);

        private final int id;

        ResponseCode(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    public enum FileFlag {
        thinFileRead,
        thinFileWrite,
        thinFileHidden,
        thinFileDirectory;

        /** Bit n is the flag of ordinal n: read 1, write 2, hidden 4, directory 8. */
        public static int toBitmask(EnumSet<FileFlag> flags) {
            int mask = 0;
            for (FileFlag flag : flags) {
                mask |= 1 << flag.ordinal();
            }
            return mask;
        }
    }

    public enum ScreenFormat implements Opcode {
        thinScreenFormat16z(16, 2),
        thinScreenFormat64(64, 4);

        private final int formatCode;
        private final int bytesPerPixel;

        ScreenFormat(int formatCode, int bytesPerPixel) {
            this.formatCode = formatCode;
            this.bytesPerPixel = bytesPerPixel;
        }

        /** The octet on the wire, also handed to the native encoder. */
        public int getFormatCode() {
            return formatCode;
        }

        public int getBytesPerPixel() {
            return bytesPerPixel;
        }

        @Override
        public int getCode() {
            return formatCode;
        }

        public static ScreenFormat fromValue(int value) {
            for (ScreenFormat format : values()) {
                if (format.formatCode == value) {
                    return format;
                }
            }
            return null;
        }
    }
}
