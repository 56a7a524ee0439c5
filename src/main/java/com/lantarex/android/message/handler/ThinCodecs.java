/*
 * Converts protocol values to and from the wire. Each value type is paired with a Codec that can
 * write it to a VarIntOutputStream, read it back from a VarIntInputStream and render it as text
 * for logs. Leaf codecs map one Java type to one stream call. The map, list and addition-marker
 * codecs wrap other codecs and pass each key, value or element to them, so nested types are built
 * by composing instances. Writers that touch the stream log an IOException and return false, while
 * readers let IOException propagate and hand the decoded value to a Callback instead of returning
 * it. The ThinClient argument is handed down through every call and is used only by the atom
 * codecs.
 */
package com.lantarex.android.message.handler;

import com.lantarex.android.message.FileProtocol;
import com.lantarex.android.message.ThinClient;
import com.lantarex.android.message.slice.Slice;
import com.lantarex.android.serial.VarIntInputStream;
import com.lantarex.android.serial.VarIntOutputStream;
import com.lantarex.android.util.ByteArray;
import com.lantarex.android.util.Logger;
import com.lantarex.android.util2.Callback;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ThinCodecs {
    /**
     * Contract shared by all codecs: write returns a success flag, read passes what it decodes to
     * the callback and returns a success flag, and describe gives a string for logging.
     */
    public static abstract class Codec<PrimType> {
        public abstract boolean write (VarIntOutputStream os, PrimType p, ThinClient thinClient);
        public abstract boolean read (VarIntInputStream is, ThinClient thinClient, Callback<PrimType> c) throws IOException;
        public abstract String describe (PrimType a);
    }

    /**
     * Handles opcodes; the bound on FileProtocol.Opcode is what makes getCode() available to
     * write.
     */
    public static class EnumCodec<PrimType extends FileProtocol.Opcode> extends Codec<PrimType> {

        @Override
        public boolean write(VarIntOutputStream os, PrimType opcode, ThinClient thinClient) {
            try {
                // The opcode is sent as the variable-length int from getCode(), not as its ordinal
                // or name.
                os.writeVarInt(opcode.getCode());
                return true;
            } catch (IOException e) {
                Logger.logDebug("ThinEnum", e);
            }

            return false;
        }

        @Override
        public boolean read(VarIntInputStream is, ThinClient thinClient, Callback<PrimType> c) throws IOException {
            // Nothing is read from the stream
            return true;
        }

        @Override
        public String describe(PrimType opcode) {
            return "ThinEnum = " + opcode;
        }
    }

    /**
     * Base for map codecs: keyCodec and valueCodec handle each entry, typeName labels both log
     * output and describe, and subclasses pick the concrete Map through newContainer.
     */
    private static abstract class MapCodec<PrimType1, PrimType2> extends Codec<Map<PrimType1, PrimType2>> {
        protected Codec<PrimType1> keyCodec;
        protected Codec<PrimType2> valueCodec;
        private final String typeName;

        MapCodec(Codec<PrimType1> a, Codec<PrimType2> b, String c) {
            super();

            keyCodec = a;
            valueCodec = b;
            typeName = c;
        }

        /**
         * Called once per read to get the map that gets filled; it must return a new, empty,
         * mutable map so decoded maps are not shared between reads.
         */
        abstract protected Map<PrimType1, PrimType2> newContainer();

        @Override
        public boolean write(VarIntOutputStream os, Map<PrimType1, PrimType2> map, ThinClient thinClient) {
            // good stays false if writing the count throws, so a failed header returns false with
            // no entries written.
            boolean good = false;
            int n = map.size();

            try {
                // The layout is the entry count as a var-int followed by key, value, key, value
                // and so on; an empty map writes only 0 and returns true.
                os.writeVarInt(n);

                good = true;

                // The loop condition tests good, so it stops at the first key or value that fails
                // and the method returns false; entries already written stay in the stream.
                for (Iterator i = map.entrySet().iterator(); good && i.hasNext();) {
                    Map.Entry<PrimType1, PrimType2> pair = (Map.Entry<PrimType1, PrimType2>) i.next();
                    // Because of the &&, a value is not written when its key failed.
                    good = keyCodec.write(os, pair.getKey(), thinClient)
                            && valueCodec.write(os, pair.getValue(), thinClient);
                }
            } catch (IOException e) {
                Logger.logDebug(typeName, e);
            }

            return good;
        }

        @Override
        public String describe(Map<PrimType1, PrimType2> map) {
            return typeName + " = " + map;
        }

        @Override
        public boolean read(VarIntInputStream is, ThinClient thinClient, Callback<Map<PrimType1, PrimType2>> c) throws IOException {
            Map<PrimType1, PrimType2> map = newContainer();
            // A count of zero or less skips the loop and yields an empty map.
            int n = is.readVarInt();

            for (int i = 0; i < n; ++i) {
                Callback<PrimType1> key = new Callback<PrimType1>();
                // Each entry is read key first and then value, the same order write uses, so both
                // sides must share keyCodec and valueCodec types.
                keyCodec.read(is, thinClient, key);
                Callback<PrimType2> value = new Callback<PrimType2>();
                valueCodec.read(is, thinClient, value);

                // With a HashMap, a key that appears twice on the wire keeps the value from its
                // last occurrence.
                map.put(key.get(), value.get());
            }

            // The map is handed over only after all n entries are read; an IOException partway
            // through means the callback is never called.
            c.accept(map);

            return true;
        }
    };

    /**
     * Read produces a HashMap, so the order in which entries were written is not kept.
     */
    public static class HashMapCodec<PrimType1, PrimType2> extends MapCodec<PrimType1, PrimType2> {
        HashMapCodec(Codec<PrimType1> a, Codec<PrimType2> b) {
            super(a, b, "ThinHashMap");
        }

        @Override
        protected Map<PrimType1, PrimType2> newContainer() {
            return new HashMap<PrimType1, PrimType2>();
        }
    }

    /**
     * Base for list codecs: elementCodec handles each item, and subclasses choose the List
     * returned by newContainer.
     */
    public static abstract class ListCodec<PrimType> extends Codec<List<PrimType>> {
        protected Codec<PrimType> elementCodec;
        protected final String typeName;

        ListCodec(Codec<PrimType> a, String b) {
            super();

            typeName = b;
            elementCodec = a;
        }

        abstract protected List<PrimType> newContainer();

        @Override
        public boolean write(VarIntOutputStream os, List<PrimType> list, ThinClient thinClient) {
            boolean good = false;

            try {
                // Same layout as the map codec: the element count as a var-int, then each element
                // through elementCodec.
                os.writeVarInt(list.size());
                good = true;

                for (int i = 0; i < list.size(); ++i) {
                    // Once good is false, the && skips elementCodec.write; the loop keeps counting
                    // but nothing more is written. For a 3-element list whose element 1 fails,
                    // element 2 is never written and false is returned.
                    good = good && elementCodec.write(os, list.get(i), thinClient);
                }
            } catch (IOException e) {
                Logger.logDebug(typeName, e);
            }

            return good;
        }

        @Override
        public String describe(List<PrimType> list) {
            return typeName + " = " + list;
        }

        @Override
        public boolean read(VarIntInputStream is, ThinClient thinClient, Callback<List<PrimType>> c) throws IOException {
            List<PrimType> list = newContainer();
            // A count of zero or less gives an empty list.
            int n = is.readVarInt();

            for (int i = 0; i < n; ++i) {
                Callback<PrimType> element = new Callback<PrimType>();
                elementCodec.read(is, thinClient, element);
                // Elements are appended in wire order, so the list keeps the order write used.
                list.add(element.get());
            }

            c.accept(list);

            return true;
        }
    };

    /**
     * Read produces an ArrayList holding elements in wire order.
     */
    public static class ArrayListCodec<PrimType> extends ListCodec<PrimType> {
        public ArrayListCodec(Codec<PrimType> a) {
            super(a, "ThinArrayList");
        }

        @Override
        protected List<PrimType> newContainer() {
            return new ArrayList<PrimType>();
        }
    }

    /**
     * Wraps a codec for a field that may be absent from the input: write always emits the wrapped
     * value, and read only decodes when the stream still has bytes.
     */
    public static class AdditionMarkerCodec<PrimType> extends Codec<PrimType> {
        protected Codec<PrimType> wrappedCodec;

        AdditionMarkerCodec(Codec<PrimType> a) {
            wrappedCodec = a;
        }

        @Override
        public boolean write(VarIntOutputStream os, PrimType p, ThinClient thinClient) {
            return wrappedCodec.write(os, p, thinClient);
        }

        @Override
        public boolean read(VarIntInputStream is, ThinClient thinClient, Callback<PrimType> c) throws IOException {
            // The only test is available() > 0, so it can tell absent from present only when
            // nothing else follows the field in the stream. With no bytes left it returns false
            // and the callback is not called.
            if (is.available() > 0) {
                wrappedCodec.read(is, thinClient, c);
                return true;
            }

            return false;
        }

        @Override
        public String describe(PrimType a) {
            return "ThinProtocolAdditionMarker = " + a;
        }
    }

    /**
     * One shared instance for each leaf codec. These classes have no fields, so a single object
     * can serve every message.
     */
    protected static final BooleanCodec booleanCodec = new BooleanCodec();
    public static class BooleanCodec extends Codec<Boolean> {
        @Override
        public boolean write(VarIntOutputStream os, Boolean b, ThinClient thinClient) {
            try {
                // b is unboxed here, so a null Boolean throws NullPointerException, which the
                // IOException catch does not handle.
                os.writeBoolean(b.booleanValue());
                return true;
            } catch (IOException e) {
                Logger.logDebug("ThinBoolean", e);
            }

            return false;
        }

        @Override
        public boolean read(VarIntInputStream is, ThinClient thinClient, Callback<Boolean> c) throws IOException {
            c.accept(is.readBoolean());
            return true;
        }

        @Override
        public String describe(Boolean b) {
            return "ThinBoolean = " + b;
        }
    }

    protected static final StringCodec stringCodec = new StringCodec();
    public static class StringCodec extends Codec<String> {
        @Override
        public boolean write(VarIntOutputStream os, String s, ThinClient thinClient) {
            try {
                os.writeString(s);
                return true;
            } catch (IOException e) {
                Logger.logDebug("ThinString", e);
            }

            return false;
        }

        @Override
        public String describe(String s) {
            return "ThinString = " + s;
        }

        @Override
        public boolean read(VarIntInputStream is, ThinClient thinClient, Callback<String> c) throws IOException {
            c.accept(is.readString());
            return true;
        }
    }

    protected static final SecretStringCodec secretStringCodec = new SecretStringCodec();
    /**
     * Same wire format as StringCodec, so the two can be swapped on the wire; only describe
     * differs, keeping the content out of logs.
     */
    public static class SecretStringCodec extends Codec<String> {
        @Override
        public boolean write(VarIntOutputStream os, String s, ThinClient thinClient) {
            try {
                os.writeString(s);
                return true;
            } catch (IOException e) {
                Logger.logDebug("ThinSecretString", e);
            }

            return false;
        }

        @Override
        public String describe(String s) {
            StringBuilder sb = new StringBuilder();

            // One '*' per character, so the length shows but the text does not: "abc" describes as
            // "ThinSecretString = ***". s must be non-null here.
            for (int i = 0, num = s.length(); i < num; ++i) {
                sb.append('*');
            }

            return "ThinSecretString = " + sb;
        }

        @Override
        public boolean read(VarIntInputStream is, ThinClient thinClient, Callback<String> c) throws IOException {
            c.accept(is.readString());
            return true;
        }
    }

    protected static final DataCodec dataCodec = new DataCodec();
    /**
     * Carries raw bytes through writeByteArray and readByteArray; read wraps the returned array in
     * a new ByteArray.
     */
    public static class DataCodec extends Codec<ByteArray> {
        @Override
        public boolean write(VarIntOutputStream os, ByteArray b, ThinClient thinClient) {
            try {
                os.writeByteArray(b.getBytes());
                return true;
            } catch (IOException e) {
                Logger.logDebug("ThinData", e);
            }

            return false;
        }

        @Override
        public String describe(ByteArray a) {
            return "ThinData = " + a;
        }

        @Override
        public boolean read(VarIntInputStream is, ThinClient thinClient, Callback<ByteArray> c) throws IOException {
            c.accept(new ByteArray(is.readByteArray()));
            return true;
        }
    }

    protected static final U8Codec u8Codec = new U8Codec();
    public static class U8Codec extends Codec<Integer> {
        @Override
        public boolean write(VarIntOutputStream os, Integer num, ThinClient thinClient) {
            try {
                // The whole int goes to writeOctet; this codec does no range check, so values
                // outside a byte's range depend on the stream's handling.
                os.writeOctet(num.intValue());
                return true;
            } catch (IOException e) {
                Logger.logDebug("ThinU8", e);
            }

            return false;
        }

        @Override
        public String describe(Integer num) {
            return "ThinU8 = " + num;
        }

        @Override
        public boolean read(VarIntInputStream is, ThinClient thinClient, Callback<Integer> c) throws IOException {
            // Read back through readUnsignedByte and boxed as an Integer.
            c.accept(Integer.valueOf(is.readUnsignedByte()));
            return true;
        }
    }

    protected static final U16Codec u16Codec = new U16Codec();
    public static class U16Codec extends Codec<Integer> {
        @Override
        public boolean write(VarIntOutputStream os, Integer num, ThinClient thinClient) {
            try {
                // As with U8Codec, no range check is made here before handing the int to
                // writeUnsignedShort.
                os.writeUnsignedShort(num.intValue());
                return true;
            } catch (IOException e) {
                Logger.logDebug("ThinU16", e);
            }

            return false;
        }

        @Override
        public String describe(Integer num) {
            return "ThinU16 = " + num;
        }

        @Override
        public boolean read(VarIntInputStream is, ThinClient thinClient, Callback<Integer> c) throws IOException {
            c.accept(Integer.valueOf(is.readUnsignedShort()));
            return true;
        }
    }

    protected static final U32Codec u32Codec = new U32Codec();
    /**
     * Fixed-width counterpart of VariableIntCodec. The value stays in a signed Java int, and this
     * codec does no unsigned conversion in either direction.
     */
    public static class U32Codec extends Codec<Integer> {
        @Override
        public boolean write(VarIntOutputStream os, Integer num, ThinClient thinClient) {
            try {
                os.writeInt(num.intValue());
                return true;
            } catch (IOException e) {
                Logger.logDebug("ThinU32", e);
            }

            return false;
        }

        @Override
        public String describe(Integer num) {
            return "ThinU32 = " + num;
        }

        @Override
        public boolean read(VarIntInputStream is, ThinClient thinClient, Callback<Integer> c) throws IOException {
            c.accept(Integer.valueOf(is.readInt()));
            return true;
        }
    }

    protected static final VariableIntCodec variableIntCodec = new VariableIntCodec();
    /**
     * Uses the same var-int encoding as the counts written by the map and list codecs and the
     * opcode in EnumCodec.
     */
    public static class VariableIntCodec extends Codec<Integer> {
        @Override
        public boolean write(VarIntOutputStream os, Integer num, ThinClient thinClient) {
            try {
                os.writeVarInt(num.intValue());
                return true;
            } catch (IOException e) {
                Logger.logDebug("ThinVariableInt", e);
            }

            return false;
        }

        @Override
        public String describe(Integer num) {
            return "ThinVariableInt = " + num;
        }

        @Override
        public boolean read(VarIntInputStream is, ThinClient thinClient, Callback<Integer> c) throws IOException {
            c.accept(Integer.valueOf(is.readVarInt()));
            return true;
        }
    }

    protected static final AtomCodec atomCodec = new AtomCodec();
    /**
     * Atom bytes go through the ThinClient rather than the stream, so thinClient must be non-null
     * and the client decides the atom wire format. Write uses writeAtom, while read uses
     * readBytes.
     */
    public static class AtomCodec extends Codec<ByteArray> {
        @Override
        public boolean write(VarIntOutputStream os, ByteArray atom, ThinClient thinClient) {
            try {
                thinClient.writeAtom(os, atom.getBytes());
                return true;
            } catch (IOException e) {
                Logger.logDebug("ThinAtom", e);
            }

            return false;
        }

        @Override
        public String describe(ByteArray atom) {
            return "ThinAtom = " + atom;
        }

        @Override
        public boolean read(VarIntInputStream is, ThinClient thinClient, Callback<ByteArray> c) throws IOException {
            c.accept(new ByteArray(thinClient.readBytes(is)));
            return true;
        }
    }

    protected static final AtomStringCodec atomStringCodec = new AtomStringCodec();
    public static class AtomStringCodec extends Codec<String> {
        @Override
        public boolean write(VarIntOutputStream os, String a, ThinClient thinClient) {
            try {
                // getBytes() with no argument encodes with the platform default charset, so both
                // ends must agree on it for non-ASCII text.
                thinClient.writeAtom(os, a.getBytes());
                return true;
            } catch (IOException e) {
                Logger.logDebug("ThinAtomString", e);
            }

            return false;
        }

        @Override
        public String describe(String a) {
            return "ThinAtomString = " + a;
        }

        @Override
        public boolean read(VarIntInputStream is, ThinClient thinClient, Callback<String> c) throws IOException {
            // Decoding is left to the client's readString rather than the stream's, matching the
            // writeAtom path used by write.
            c.accept(thinClient.readString(is));
            return true;
        }
    }

    protected static final BitmapBufferCodec bitmapBufferCodec = new BitmapBufferCodec();
    /**
     * Decodes a block of 32-bit pixels plus its offset and pitch into a Slice.
     */
    public static class BitmapBufferCodec extends Codec<Slice> {
        @Override
        public boolean write(VarIntOutputStream os, Slice a, ThinClient thinClient) {
            return true;
        }

        @Override
        public String describe(Slice a) {
            return "ThinBitmapBuffer = " + a;
        }

        @Override
        public boolean read(VarIntInputStream is, ThinClient thinClient, Callback<Slice> c) throws IOException {
            // Read order is offset as a var-int, pitch as a var-int, then a byte array of pixel
            // data.
            int offset = is.readVarInt();
            int pitch = is.readVarInt();
            ByteBuffer bb = ByteBuffer.wrap(is.readByteArray());
            // The order must be set before asIntBuffer, because the int view takes the buffer's
            // byte order when it is created. Each group of 4 bytes becomes one int, with its first
            // byte as the lowest.
            bb.order(ByteOrder.LITTLE_ENDIAN);
            // The view holds bytes/4 ints rounded down, so a 10-byte array gives 2 ints and the
            // last 2 bytes are dropped.
            IntBuffer ib = bb.asIntBuffer();
            // The pixels are copied into a heap IntBuffer because a view over a ByteBuffer exposes
            // no int array, and Slice takes a plain int[]. target is sized exactly, so array()
            // holds only the pixels.
            IntBuffer target = IntBuffer.allocate(ib.remaining());
            target.put(ib);
            c.accept(new Slice(offset, pitch, target.array()));
            return true;
        }
    }
}
