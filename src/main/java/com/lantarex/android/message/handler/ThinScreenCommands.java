/*
 * Encodes and decodes the messages of a thin-client screen channel. Each nested class binds one
 * MessageType to an ordered list of codecs, one per message field. Classes built on the Command
 * bases are written from this side, and those built on the Event bases are read into callbacks.
 * ScreenUpdate and SetMonitors do not rely on the codec chain alone: they build the payload by
 * hand in a VarIntOutputStream and pass the bytes to sendMessage. ScreenUpdate also uses a
 * per-session device cache so that a region whose cache id is known is sent only as a
 * cached-update reference.
 */
package com.lantarex.android.message.handler;

import com.lantarex.android.message.Message;
import com.lantarex.android.message.ThinClient;
import com.lantarex.android.command.DeviceCommandSender;
import com.lantarex.android.message.handler.incoming.Event2;
import com.lantarex.android.message.handler.incoming.Event3;
import com.lantarex.android.message.handler.incoming.Event4;
import com.lantarex.android.message.handler.outgoing.Command1;
import com.lantarex.android.message.handler.outgoing.Command2;
import com.lantarex.android.message.handler.outgoing.Command3;
import com.lantarex.android.message.handler.outgoing.Command4;
import com.lantarex.android.message.handler.outgoing.Command6;
import com.lantarex.android.message.handler.outgoing.Command7;
import com.lantarex.android.message.handler.outgoing.Command8;
import com.lantarex.android.message.FileProtocol.MessageType;
import com.lantarex.android.message.protocol.PointerButtonState;
import com.lantarex.android.message.FileProtocol.ScreenFormat;
import com.lantarex.android.message.protocol.TimeoutMode;
import com.lantarex.android.util.ArrayUtils;
import com.lantarex.android.util.ByteArray;
import com.lantarex.android.util.KeyValueStore;
import com.lantarex.android.util.Logger;
import com.lantarex.android.util2.Callback;
import com.lantarex.android.c.geometry.FixedNumericPoint;
import com.lantarex.android.c.geometry.IntVector;
import com.lantarex.android.serial.VarIntInputStream;
import com.lantarex.android.serial.VarIntOutputStream;
import com.lantarex.android.tuple.Pair;
import com.lantarex.android.tuple.Quad;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * Extends ThinCodecs so the nested classes can refer to its shared codecs, such as atomCodec,
 * variableIntCodec, stringCodec, booleanCodec and dataCodec, by simple name when passing them to
 * their super constructors.
 */
public class ThinScreenCommands extends ThinCodecs {

    /**
     * Carries a screen region with its session, position, size, pixel format, data and cache id.
     * All eight codecs are passed to the base as null. The payload is written only by writeBuffer
     * and writeBytes, which differ only in how the pixel data is supplied.
     */
    public static class ScreenUpdate extends Command8<ByteArray, Integer, Integer, Integer, Integer, ScreenFormat, byte[], Long> {
        /**
         * Gives access to the per-session device cache that decides whether a region is sent in
         * full or only by reference, and sends that reference.
         */
        private DeviceCommandSender sender;

        public ScreenUpdate(ThinClient environment, DeviceCommandSender sender) {
            super(environment, MessageType.thinScreenUpdate, null, null, null, null, null, null, null, null);
            this.sender = sender;
        }

        @Override
        protected boolean shouldLog() {
            // Returning false keeps the debug lines in writeBuffer and writeBytes from being built
            // or logged, so full-size updates do not produce a log line each.
            return false;
        }

        /**
         * The only outcome is a sent message, a cached-update reference, or a warning. Validation
         * and encoding failures are caught here and never reach the caller. cacheId must not be
         * null, because toString runs before the try block and a null would throw to the caller.
         */
        public void writeBuffer(final ByteArray sessionId, final Integer x, final Integer y, final Integer width, final Integer height, final ScreenFormat format, final ByteBuffer data, final Long cacheId, final int messageId, TimeoutMode options) {
            boolean success = true;
            // The cache id goes on the wire as its decimal text, for example 42L becomes "42", the
            // two bytes '4' and '2' in UTF-8.
            final String cacheIdString = cacheId.toString();

            try {
                // Zero width or height is accepted, but negative values and a buffer with no
                // remaining bytes are rejected. The bare Exception lands in the generic catch, so
                // nothing is sent and only the warning is logged. A null Integer fails here too,
                // through unboxing.
                if (!data.hasRemaining() || x < 0 || y < 0 || width < 0 || height < 0) {
                    throw new Exception();
                }

                final VarIntOutputStream stream = new VarIntOutputStream();
                // A cached region is only referenced by its cache id instead of being sent again;
                // addRecentId also records a new id in the device cache
                if (sender.getDeviceCache(sessionId).addRecentId(cacheId)) {
                    // In this branch no thinScreenUpdate message is built, messageId is not used,
                    // and the stream created above stays empty.
                    sender.sendCachedUpdate(x, y, cacheIdString, sessionId);
                } else {
                    // Field order is session atom, x, y, width, height, a single format octet, the
                    // cache id text bytes, and finally the buffer contents. Any reader must
                    // consume them in exactly this order.
                    environment.writeAtom(stream, sessionId.getBytes());
                    stream.writeVarInt(x);
                    stream.writeVarInt(y);
                    stream.writeVarInt(width);
                    stream.writeVarInt(height);
                    stream.writeOctet(format.getFormatCode());
                    stream.writeByteArray(cacheIdString.getBytes("UTF-8"));
                    stream.writeByteBuffer(data);

                    if (shouldLog()) {
                        Logger.logDebug(tag, "Writing " + messageType + " -----[[ sessionId = " + sessionId.toDebugString() + ", x = " + x + ", y = " + y + ", width = " + width + ", height = " + height + ", " + format.getClass().getSimpleName() + " = " + format + ", data = ByteBuffer(" + data.capacity() + "), cacheId = " + cacheId + " ]]-----");
                    }
                    // The whole payload is sent as one Message tagged with the caller's messageId.
                    sendMessage(new Message(messageType, messageId, stream.toByteArray(), null));
                }
            } catch (IOException e) {
                // Only I/O failures get a debug log with the exception. Other exceptions,
                // including the validation throw above, leave only the warning below.
                Logger.logDebug(tag, e);
                success = false;
            } catch (Exception e) {
                success = false;
            }

            if (!success) {
                Logger.logWarning(tag, "Writing " + messageType + " FAILED");
            }
        }

        /**
         * Works like writeBuffer but takes the pixels as an array plus dataSize. dataSize is
         * handed to writeByteArrayPrefix and shown in the log in place of the array length. The
         * same null rule applies to cacheId.
         */
        public void writeBytes(final ByteArray sessionId, final Integer x, final Integer y, final Integer width, final Integer height, final ScreenFormat format, final byte[] data, final Integer dataSize, final Long cacheId, final int messageId, TimeoutMode options) {
            boolean success = true;
            final String cacheIdString = cacheId.toString();

            try {
                // Rejects data whose contents equal ArrayUtils.EMPTY_BYTES, compared element by
                // element rather than by reference, as well as any negative coordinate or size.
                if (Arrays.equals(data, ArrayUtils.EMPTY_BYTES) || x < 0 || y < 0 || width < 0 || height < 0) {
                    throw new Exception();
                }

                final VarIntOutputStream stream = new VarIntOutputStream();
                // A cached region is only referenced by its cache id instead of being sent again;
                // addRecentId also records a new id in the device cache
                if (sender.getDeviceCache(sessionId).addRecentId(cacheId)) {
                    sender.sendCachedUpdate(x, y, cacheIdString, sessionId);
                } else {
                    environment.writeAtom(stream, sessionId.getBytes());
                    stream.writeVarInt(x);
                    stream.writeVarInt(y);
                    stream.writeVarInt(width);
                    stream.writeVarInt(height);
                    stream.writeOctet(format.getFormatCode());
                    stream.writeByteArray(cacheIdString.getBytes("UTF-8"));
                    // The data field differs from writeBuffer only here. Every earlier field is
                    // encoded identically, so both methods produce the same layout up to the pixel
                    // data.
                    stream.writeByteArrayPrefix(data, dataSize);

                    if (shouldLog()) {
                        Logger.logDebug(tag, "Writing " + messageType + " -----[[ sessionId = " + sessionId.toDebugString() + ", x = " + x + ", y = " + y + ", width = " + width + ", height = " + height + ", " + format.getClass().getSimpleName() + " = " + format + ", data = byte[" + dataSize + "], cacheId = " + cacheId + " ]]-----");
                    }
                    sendMessage(new Message(messageType, messageId, stream.toByteArray(), null));
                }
            } catch (IOException e) {
                Logger.logDebug(tag, e);
                success = false;
            } catch (Exception e) {
                success = false;
            }

            if (!success) {
                Logger.logWarning(tag, "Writing " + messageType + " FAILED");
            }
        }
    }

    /**
     * Fields are x and y as varints, the cache id as a string, and the session atom last. This is
     * the same argument order as the sender.sendCachedUpdate calls in ScreenUpdate.
     */
    public static class ScreenUpdateCache extends Command4<Integer, Integer, String, ByteArray> {
        public ScreenUpdateCache(ThinClient environment) {
            super(
                    environment,
                    MessageType.thinScreenUpdateCache,
                    variableIntCodec,
                    variableIntCodec,
                    stringCodec,
                    atomCodec
            );
        }

        @Override
        protected boolean shouldLog() {
            return false;
        }
    }

    /**
     * Session atom followed by one dataCodec field.
     */
    public static class CacheDelete extends Command2<ByteArray, ByteArray> {
        public CacheDelete(ThinClient environment) {
            super(
                    environment,
                    MessageType.thinScreenCacheDelete,
                    atomCodec,
                    dataCodec
            );
        }

        @Override
        protected boolean shouldLog() {
            return false;
        }
    }

    /**
     * Session atom followed by two varints.
     */
    public static class PointerMoved extends Command3<ByteArray, Integer, Integer> {
        public PointerMoved(ThinClient environment) {
            super(
                    environment,
                    MessageType.thinScreenPointerMoved,
                    atomCodec,
                    variableIntCodec,
                    variableIntCodec
            );
        }
    }

    /**
     * Two atoms: the session, then a second atom value.
     */
    public static class PointerImageChanged extends Command2<ByteArray, ByteArray> {
        public PointerImageChanged(ThinClient environment) {
            super(
                    environment,
                    MessageType.thinScreenPointerImageChanged,
                    atomCodec,
                    atomCodec
            );
        }
    }

    /**
     * The list of DeviceInfo entries is not written element by element. The custom codec below
     * packs the whole list into one encoded string.
     */
    public static class SetSpecialActions extends Command2<ByteArray, List<DeviceCommandSender.DeviceInfo>> {
        public SetSpecialActions(ThinClient environment) {
            super(
                    environment,
                    MessageType.thinScreenSetSpecialActions,
                    atomCodec,
                    new ThinCodecs.ArrayListCodec<DeviceCommandSender.DeviceInfo>(null) {
                        // Each DeviceInfo becomes its own KeyValueStore with "id", "name" and,
                        // when present, "prompt". That store is encoded with StringCodec and put
                        // into an outer store under the entry's zero-based index. The outer store
                        // is then encoded and written as a single UTF-8 byte array. For example,
                        // two devices give outer keys "0" and "1". The element codec passed to the
                        // constructor is null because this write never uses one.
                        @Override
                        public boolean write(VarIntOutputStream stream, List<DeviceCommandSender.DeviceInfo> deviceInfos, ThinClient environment) {
                            // Stays false unless the final write succeeds. An empty list still
                            // writes an encoded empty outer store and returns true.
                            boolean success = false;
                            KeyValueStore kv = new KeyValueStore();
                            int i = 0;
                            for (DeviceCommandSender.DeviceInfo deviceInfo : deviceInfos) {
                                KeyValueStore deviceInfoKV = new KeyValueStore();
                                deviceInfoKV.put("id", deviceInfo.getId());
                                deviceInfoKV.put("name", deviceInfo.getName());
                                // A null prompt leaves the key out rather than storing a null
                                // value.
                                if (deviceInfo.getPrompt() != null) {
                                    deviceInfoKV.put("prompt", deviceInfo.getPrompt());
                                }
                                // The key is the running counter, so the third device in iteration
                                // order is stored under "2".
                                kv.put(Integer.toString(i), com.lantarex.android.util.StringCodec.encode(deviceInfoKV));
                                i++;
                            }
                            try {
                                stream.writeByteArray(com.lantarex.android.util.StringCodec.encode(kv).getBytes("UTF-8"));
                                success = true;
                            } catch (IOException e) {
                                // The failure is logged under typeName, and false is returned to
                                // the caller.
                                Logger.logDebug(typeName, e);
                            }

                            return success;
                        }
                    }
            );
        }
    }

    /**
     * Sends the monitor layout for a session together with the selected monitor id. send is
     * overridden so that coordinates can be validated and shifted before writing.
     */
    public static class SetMonitors extends Command3<ByteArray, Map<String, String>, String> {
        public SetMonitors(ThinClient environment) {
            super(
                    environment,
                    MessageType.thinScreenSetMonitors,
                    atomCodec,
                    new ThinCodecs.HashMapCodec<String, String>(null, null),
                    stringCodec
            );
        }

        @Override
        public void send(ByteArray sessionId, Map<String, String> monitors, String selected, int messageId, TimeoutMode options) {
            boolean success;
            VarIntOutputStream stream = new VarIntOutputStream();

            success = firstCodec.write(stream, sessionId, environment);
            try {
                // The count is written before any monitor is checked. This is consistent only
                // because any rejection abandons the stream entirely.
                stream.writeVarInt(monitors.size());

                boolean invalidMonitor = false;
                boolean isFirstMonitor = true;
                List<Pair<String, Quad<Integer, Integer, Integer, Integer>>> v = new ArrayList<Pair<String, Quad<Integer, Integer, Integer, Integer>>>();
                // The zero starting values are overwritten by the first monitor. Without that, a
                // layout lying entirely at positive coordinates would get a minimum of 0 and would
                // not be shifted to the origin.
                IntVector minimum = new IntVector(0, 0);
                IntVector maximum = new IntVector(0, 0);

                for (String monitorId : monitors.keySet()) {
                    // Each map value is a StringCodec-encoded store with keys "x", "y", "w" and
                    // "h". A non-numeric value makes parseInt throw NumberFormatException, which
                    // the generic catch turns into a failed send.
                    KeyValueStore monitorKV = com.lantarex.android.util.StringCodec.decode(monitors.get(monitorId));

                    int x = Integer.parseInt(monitorKV.get("x"));
                    int y = Integer.parseInt(monitorKV.get("y"));
                    int width = Integer.parseInt(monitorKV.get("w"));
                    int height = Integer.parseInt(monitorKV.get("h"));

                    // Only negative sizes are rejected, so zero is allowed. The break stops
                    // scanning at the first bad monitor.
                    if (width < 0 || height < 0) {
                        invalidMonitor = true;
                        break;
                    }

                    // The bounds track only each monitor's top-left corner, not its right or
                    // bottom edge.
                    if (isFirstMonitor) {
                        isFirstMonitor = false;
                        maximum.horizontal = x;
                        minimum.horizontal = x;
                        maximum.vertical = y;
                        minimum.vertical = y;
                    } else {
                        maximum.horizontal = Math.max(x, maximum.horizontal);
                        minimum.horizontal = Math.min(x, minimum.horizontal);
                        maximum.vertical = Math.max(y, maximum.vertical);
                        minimum.vertical = Math.min(y, minimum.vertical);
                    }

                    Quad<Integer, Integer, Integer, Integer> monitorData = new Quad<Integer, Integer, Integer, Integer>(x, y, width, height);

                    // The selected monitor goes first
                    if (monitorId.equals(selected)) {
                        // Placing the selected monitor at index 0 makes it the first entry on the
                        // wire. If no key equals selected, the entries keep the map's keySet
                        // iteration order.
                        v.add(0, new Pair<String, Quad<Integer, Integer, Integer, Integer>>(monitorId, monitorData));
                    } else {
                        v.add(new Pair<String, Quad<Integer, Integer, Integer, Integer>>(monitorId, monitorData));
                    }
                }

                // Reject layouts whose extent would overflow an int
                if ((minimum.horizontal < 0) && (maximum.horizontal > 0) && (Integer.MAX_VALUE - maximum.horizontal < Math.abs(minimum.horizontal))) invalidMonitor = true;
                // After the shift, the largest y becomes maximum minus minimum, and it must fit in
                // an int. For example, a minimum of -10 and a maximum of Integer.MAX_VALUE - 5
                // leave 5 of headroom for a shift of 10, so the layout is rejected.
                if ((minimum.vertical < 0) && (maximum.vertical > 0) && (Integer.MAX_VALUE - maximum.vertical < Math.abs(minimum.vertical))) invalidMonitor = true;
                // Routed to the generic catch, so nothing is sent and only a warning is logged.
                if (invalidMonitor) throw new Exception();

                // Shift all monitors so that the top-left corner of the layout is at the origin
                IntVector adjustedMinimum = new IntVector(minimum.horizontal, minimum.vertical);
                // Adding the negated minimum moves the layout's top-left corner to (0,0). With
                // monitors at (-1920,0) and (0,0), the minimum is (-1920,0), the shift is
                // (1920,0), and the written origins become (0,0) and (1920,0).
                adjustedMinimum.negate();
                for (Pair<String, Quad<Integer, Integer, Integer, Integer>> monitorPair : v) {
                    IntVector monitorVector = new IntVector(monitorPair.getSecond().getFirst(), monitorPair.getSecond().getSecond());
                    monitorVector.add(adjustedMinimum);

                    // String
                    stream.writeByteArray(monitorPair.getFirst().getBytes("UTF-8"));
                    stream.writeVarInt(monitorVector.horizontal);
                    stream.writeVarInt(monitorVector.vertical);
                    // Width and height are written unchanged; only the origin is shifted.
                    stream.writeVarInt(monitorPair.getSecond().getThird());
                    stream.writeVarInt(monitorPair.getSecond().getFourth());
                }
            } catch (IOException e) {
                Logger.logDebug(tag, e);
                success = false;
            } catch (Exception e) {
                success = false;
            }

            if (!success) {
                Logger.logWarning(tag, "Writing " + messageType + " FAILED");
            } else {
                if (shouldLog()) {
                    Logger.logDebug(tag, "Writing " + messageType + " -----[[ " + firstCodec.describe(sessionId) + ", " + secondCodec.describe(monitors) + ", " + thirdCodec.describe(selected) + " ]]-----");
                }
                // Reached only when the session codec and the whole monitor loop succeeded.
                sendMessage(new Message(messageType, messageId, stream.toByteArray(), null));
            }
        }
    }

    /**
     * Two varints followed by the session atom last.
     */
    public static class SetSize extends Command3<Integer, Integer, ByteArray> {
        public SetSize(ThinClient environment) {
            super(
                    environment,
                    MessageType.thinScreenSetSize,
                    variableIntCodec,
                    variableIntCodec,
                    atomCodec
            );
        }

        @Override
        protected boolean shouldLog() {
            // Unlike most types in this file, it returns true, so its writes are logged.
            return true;
        }
    }

    /**
     * Carries only the session atom.
     */
    public static class UpdateFlush extends Command1<ByteArray> {
        public UpdateFlush(ThinClient environment) {
            super(
                    environment,
                    MessageType.thinScreenUpdateFlush,
                    atomCodec
            );
        }

        @Override
        protected boolean shouldLog() {
            return false;
        }
    }

    /**
     * Fields are three atoms, a point written by the first inline codec, a size written by the
     * second, and an Integer-to-Integer map with varint keys and values.
     */
    public static class OverlayChanged extends Command6<ByteArray, ByteArray, ByteArray, IntVector, FixedNumericPoint<Integer>, Map<Integer, Integer>> {
        public OverlayChanged(ThinClient environment) {
            super(
                    environment,
                    MessageType.thinScreenOverlayChanged,
                    atomCodec,
                    atomCodec,
                    atomCodec,
                    new Codec<IntVector>() {
                        @Override
                        public boolean write(VarIntOutputStream stream, IntVector point, ThinClient environment) {
                            boolean success = true;
                            try {
                                stream.writeVarInt(point.horizontal);
                                stream.writeVarInt(point.vertical);
                            } catch (IOException e) {
                                success = false;
                                Logger.logDebug("WireConverter", e);
                            }
                            return success;
                        }

                        @Override
                        public boolean read(VarIntInputStream stream, ThinClient environment, Callback<IntVector> callback) {
                            boolean success = true;
                            return success;
                        }

                        @Override
                        public String describe(IntVector point) {
                            StringBuilder builder = new StringBuilder();
                            builder.append("Point");
                            builder.append(" = [");
                            builder.append("x");
                            builder.append(" = ");
                            builder.append(point.horizontal);
                            builder.append(", ");
                            builder.append("y");
                            builder.append(" = ");
                            builder.append(point.vertical);
                            builder.append("]");
                            return builder.toString();
                        }
                    },
                    new Codec<FixedNumericPoint<Integer>>() {
                        @Override
                        public boolean write(VarIntOutputStream stream, FixedNumericPoint<Integer> point, ThinClient environment) {
                            boolean success = true;
                            try {
                                stream.writeVarInt(point.getX());
                                stream.writeVarInt(point.getY());
                            } catch (IOException e) {
                                success = false;
                                Logger.logDebug("WireConverter", e);
                            }
                            return success;
                        }

                        @Override
                        public boolean read(VarIntInputStream stream, ThinClient environment, Callback<FixedNumericPoint<Integer>> callback) {
                            boolean success = true;
                            return success;
                        }

                        @Override
                        public String describe(FixedNumericPoint<Integer> point) {
                            StringBuilder builder = new StringBuilder();
                            builder.append("Size2d<Integer>");
                            builder.append(" = [");
                            builder.append("width");
                            builder.append(" = ");
                            builder.append(point.getX());
                            builder.append(", ");
                            builder.append("height");
                            builder.append(" = ");
                            builder.append(point.getY());
                            builder.append("]");
                            return builder.toString();
                        }
                    },
                    new ThinCodecs.HashMapCodec<Integer, Integer>(variableIntCodec, variableIntCodec)
            );
        }
    }

    /**
     * Session atom followed by six varints, in that fixed order.
     */
    public static class CopyRect extends Command7<ByteArray, Integer, Integer, Integer, Integer, Integer, Integer> {
        public CopyRect(ThinClient environment) {
            super(
                    environment,
                    MessageType.thinScreenUpdateNSTVCopyRect,
                    atomCodec,
                    variableIntCodec,
                    variableIntCodec,
                    variableIntCodec,
                    variableIntCodec,
                    variableIntCodec,
                    variableIntCodec
            );
        }
    }

    /**
     * Session atom followed by a boolean.
     */
    public static class SharingStarted extends Command2<ByteArray, Boolean> {
        public SharingStarted(ThinClient environment) {
            super(
                    environment,
                    MessageType.thinScreenSharingStarted,
                    atomCodec,
                    booleanCodec
            );
        }
    }

    /**
     * Read side: a session atom followed by a boolean.
     */
    public static class Reboot extends Event2<ByteArray, Boolean> {
        public Reboot(ThinClient environment) {
            super(
                    environment,
                    MessageType.thinScreenReboot,
                    atomCodec,
                    booleanCodec
            );
        }
    }

    /**
     * Read side: a session atom, two booleans, then a varint.
     */
    public static class PointerWheelEvent extends Event4<ByteArray, Boolean, Boolean, Integer> {
        public PointerWheelEvent(ThinClient environment) {
            super(
                    environment,
                    MessageType.thinScreenPointerWheelEvent,
                    atomCodec,
                    booleanCodec,
                    booleanCodec,
                    variableIntCodec
            );
        }
    }

    /**
     * Fields are x and y varints, a button set, and the session atom last, wrapped in
     * AdditionMarkerCodec.
     */
    public static class PointerEvent extends Event4<Integer, Integer, EnumSet<PointerButtonState>, ByteArray> {
        public PointerEvent(ThinClient environment) {
            super(
                    environment,
                    MessageType.thinScreenPointerEvent,
                    variableIntCodec,
                    variableIntCodec,
                    new Codec<EnumSet<PointerButtonState>>() {
                        @Override
                        public boolean write(VarIntOutputStream stream, EnumSet<PointerButtonState> pointerButtonStates, ThinClient environment) {
                            boolean success = true;
                            return success;
                        }

                        @Override
                        public boolean read(VarIntInputStream stream, ThinClient environment, Callback<EnumSet<PointerButtonState>> callback) throws IOException {
                            boolean success = true;
                            int buttons = stream.readVarInt();
                            EnumSet<PointerButtonState> set = PointerButtonState.fromMask(buttons);
                            if (set == null) {
                                throw new IOException("ThinProtocolPointerButtonState has no enum defined with value " + buttons + " (\"buttons\" parameter). Aborting eventScreenPointer.");
                            } else {
                                callback.accept(set);
                            }
                            return success;
                        }

                        @Override
                        public String describe(EnumSet<PointerButtonState> pointerButtonStates) {
                            StringBuilder builder = new StringBuilder();
                            builder.append("EnumSet<ThinProtocolPointerButtonState>").append(" = ").append(pointerButtonStates);
                            return builder.toString();
                        }
                    },
                    new AdditionMarkerCodec<ByteArray>(atomCodec)
            );
        }
    }

    /**
     * A varint and a boolean, followed by the session atom wrapped in AdditionMarkerCodec.
     */
    public static class KeyboardEvent extends Event3<Integer, Boolean, ByteArray> {
        public KeyboardEvent(ThinClient environment) {
            super(
                    environment,
                    MessageType.thinScreenKeyboardEvent,
                    variableIntCodec,
                    booleanCodec,
                    new AdditionMarkerCodec<ByteArray>(atomCodec)
            );
        }
    }

    /**
     * Session atom followed by a string.
     */
    public static class SpecialAction extends Event2<ByteArray, String> {
        public SpecialAction(ThinClient environment) {
            super(
                    environment,
                    MessageType.thinScreenSpecialAction,
                    atomCodec,
                    stringCodec
            );
        }
    }

    /**
     * Session atom followed by one dataCodec field.
     */
    public static class SelectMonitor extends Event2<ByteArray, ByteArray> {
        public SelectMonitor(ThinClient environment) {
            super(
                    environment,
                    MessageType.thinScreenSelectMonitor,
                    atomCodec,
                    dataCodec
            );
        }
    }

    /**
     * The format comes first, decoded by the inline enum codec, and the session atom comes last,
     * wrapped in AdditionMarkerCodec.
     */
    public static class RequestFormat extends Event2<ScreenFormat, ByteArray> {
        public RequestFormat(ThinClient environment) {
            super(
                    environment,
                    MessageType.thinScreenRequestFormat,
                    new ThinCodecs.EnumCodec<ScreenFormat>() {
                        @Override
                        public boolean read(VarIntInputStream stream, ThinClient environment, Callback<ScreenFormat> callback) throws IOException {
                            boolean success = true;
                            int u8 = stream.readUnsignedByte();
                            ScreenFormat screenFormat = ScreenFormat.fromValue(u8);
                            if (screenFormat == null) {
                                throw new IOException("ThinProtocolScreenFormat has no enum defined with value " + u8 + " (\"format\" parameter). Aborting eventScreenRequestFormat.");
                            } else {
                                callback.accept(screenFormat);
                            }
                            return success;
                        }
                    },
                    new AdditionMarkerCodec<ByteArray>(atomCodec)
            );
        }
    }

    /**
     * A boolean followed by the session atom wrapped in AdditionMarkerCodec.
     */
    public static class GetUpdates extends Event2<Boolean, ByteArray> {
        public GetUpdates(ThinClient environment) {
            super(
                    environment,
                    MessageType.thinScreenGetUpdates,
                    booleanCodec,
                    new AdditionMarkerCodec<ByteArray>(atomCodec)
            );
        }

        @Override
        protected boolean shouldLogEvent() {
            return false;
        }
    }

    /**
     * Session atom followed by a boolean.
     */
    public static class StartSharing extends Event2<ByteArray, Boolean> {
        public StartSharing(ThinClient environment) {
            super(
                    environment,
                    MessageType.thinScreenStartSharing,
                    atomCodec,
                    booleanCodec
            );
        }
    }
}
