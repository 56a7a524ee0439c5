/*
 * Tests of the thin-client message protocol through ClientEnvironment. Every frame the client
 * sends lands in the wire buffer through the slot connected in the instance initializer, and
 * sent() parses that buffer back with MessageReader as the peer would. Tests either send through
 * the client or a DeviceCommandSender and inspect sent(), or push a message in with
 * dispatchMessage and check the reply frames or listener calls it causes. The owner listener stays
 * connected for the whole test.
 */
package com.lantarex.android.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import com.lantarex.android.command.DeviceCommandSender;
import com.lantarex.android.environment.EnvironmentWatcher;
import com.lantarex.android.message.FileProtocol.EnvVariable;
import com.lantarex.android.message.FileProtocol.MessageType;
import com.lantarex.android.message.FileProtocol.ScreenFormat;
import com.lantarex.android.message.handler.ThinScreenCommands;
import com.lantarex.android.message.protocol.PointerButtonState;
import com.lantarex.android.observer.EnvironmentListener;
import com.lantarex.android.observer.PairSlot;
import com.lantarex.android.observer.QuadSlot;
import com.lantarex.android.observer.SingleSignal;
import com.lantarex.android.observer.SingleSlot;
import com.lantarex.android.serial.VarIntInputStream;
import com.lantarex.android.serial.VarIntOutputStream;
import com.lantarex.android.util.ByteArray;
import com.lantarex.android.util2.Callback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
    private final EnvironmentListener owner = new EnvironmentListener();
    private final ClientEnvironment client = new ClientEnvironment();
    private final ByteArrayOutputStream wire = new ByteArrayOutputStream();

    {
        // JUnit builds a new instance per test, so every test starts with an empty wire and its
        // own connection.
        client.outgoingMessages.emitTo(owner, new SingleSlot<byte[]>() {
            @Override
            public void handle(byte[] frame) {
                wire.write(frame, 0, frame.length);
            }
        });
    }

    /** Reads back, as the peer would, every frame the client has written so far. */
    private List<Message> sent() {
        // Each call parses the whole buffer from the start, so frames seen by an earlier call
        // appear again.
        MessageReader reader = new MessageReader(new DataInputStream(new ByteArrayInputStream(wire.toByteArray())));
        final List<Message> messages = new ArrayList<Message>();
        reader.messages.emitTo(owner, new SingleSlot<Message>() {
            @Override
            public void handle(Message message) {
                messages.add(message);
            }
        });
        // run() is called directly on this thread, and the list is returned right after it.
        reader.run();
        return messages;
    }

    @Test
    public void sentFrameIsReadBackWithTypeRequestIdAndPayload() throws IOException {
        // Request id 300 is above 255, and both payload bytes must come back in order.
        client.sendMessage(new Message(MessageType.thinFileGetDir, 300, new byte[] {9, 8}, null));
        Message back = sent().get(0);
        assertEquals(MessageType.thinFileGetDir, back.getType());
        assertEquals(300, back.getRequestId());
        assertArrayEquals(new byte[] {9, 8}, back.getPayload());
    }

    @Test
    public void responseRequestedWithUnknownInnerTypeIsReadAsReserved() {
        // As the peer sends it: header size 4, thinResponseRequested, no payload, request 5, type 99.
        wire.write(new byte[] {4, 2, 0, 5, 99}, 0, 5);
        // An inner type the client does not know maps to thinReserved instead of failing the read.
        assertEquals(MessageType.thinReserved, sent().get(0).getType());
    }

    @Test
    public void writerWaitingForAnEmptyQueueEndsWhenStopped() throws InterruptedException {
        MessageWriter writer = new MessageWriter(new DataOutputStream(new ByteArrayOutputStream()));
        writer.start();
        // The pause lets the writer reach its wait on the empty queue before stop is set; stopping
        // must wake it within the two-second join.
        Thread.sleep(200);
        writer.setStopped(true);
        writer.join(2000);
        assertFalse(writer.isAlive());
    }

    @Test
    public void pingIsAnsweredWithPongCarryingTheSamePayload() {
        // The ping comes in as if from the peer; the pong is the first frame the client writes.
        client.dispatchMessage(new Message(MessageType.thinControlPing, new byte[] {1, 2, 3}));
        Message pong = sent().get(0);
        assertEquals(MessageType.thinControlPong, pong.getType());
        assertArrayEquals(new byte[] {1, 2, 3}, pong.getPayload());
    }

    @Test
    public void setEnvironmentReachesWatcher() throws IOException {
        final List<String> changes = new ArrayList<String>();
        // The watcher is kept in no variable; the test sees it only through the changes it
        // records.
        new EnvironmentWatcher(new EnvironmentStore(client), owner) {
            @Override
            protected void onValueChanged(EnvVariable variable, String value) {
                changes.add(variable + "=" + value);
            }

            @Override
            protected void onValueChangedWithError(EnvVariable variable, String value, ByteArray errorCode) {
            }
        };
        // Payload: entry count 1, the variable id, its value, then an empty byte array.
        VarIntOutputStream payload = new VarIntOutputStream();
        payload.writeVarInt(1);
        payload.writeVarInt(EnvVariable.ENV_AUTH_STATUS.getId());
        payload.writeString("1");
        payload.writeByteArray(new byte[0]);
        client.dispatchMessage(new Message(MessageType.thinControlSetEnvironment, payload.toByteArray()));
        // The change must arrive through onValueChanged; the error variant records nothing, so a
        // call to it would leave the list empty.
        assertEquals(Arrays.asList("ENV_AUTH_STATUS=1"), changes);
    }

    @Test
    public void neededEnvironmentIsAnsweredWithTheListenersValue() throws IOException {
        // The slot answers at once through the callback, so the reply is written during
        // dispatchMessage.
        client.environmentRequests.emitToWith(owner, new PairSlot<EnvVariable, Callback<String>>() {
            @Override
            public void handle(EnvVariable variable, Callback<String> value) {
                value.accept("UTC");
            }
        }, SingleSignal.getDispatcher());
        // The request payload is just the id of the wanted variable.
        VarIntOutputStream payload = new VarIntOutputStream();
        payload.writeVarInt(EnvVariable.ENV_TIME_TZNAME.getId());
        client.dispatchMessage(new Message(MessageType.thinControlNeedEnvironment, payload.toByteArray()));
        Message reply = sent().get(0);
        assertEquals(MessageType.thinControlSetEnvironment, reply.getType());
        VarIntInputStream values = new VarIntInputStream(reply.getPayload());
        // The reply has the same layout as an incoming SetEnvironment: count 1, the id, then the
        // value.
        assertEquals(Arrays.asList(1, EnvVariable.ENV_TIME_TZNAME.getId()), Arrays.asList(values.readVarInt(), values.readVarInt()));
        assertEquals("UTC", values.readString());
    }

    @Test
    public void atomSetByPeerIsReadBack() throws IOException {
        VarIntOutputStream payload = new VarIntOutputStream();
        // Stores "/sdcard" under atom number 3.
        payload.writeOctet(3);
        payload.writeString("/sdcard");
        client.dispatchMessage(new Message(MessageType.thinControlSetAtom, payload.toByteArray()));
        // A stream holding only the atom number 3 reads back as the string stored under it.
        assertEquals("/sdcard", client.readString(new VarIntInputStream(new byte[] {3})));
    }

    @Test
    public void screenUpdateCarriesCacheIdAndRepeatIsCached() throws IOException {
        DeviceCommandSender sender = new DeviceCommandSender(client);
        ByteArray session = new ByteArray("s1");
        byte[] tile = {5, 6, 7};
        // Both calls send the same tile at x 64, y 0, size 8 by 8, with cache id 42.
        sender.sendScreenBytes(session, 64, 0, 8, 8, ScreenFormat.thinScreenFormat16z, tile, 3, 42L);
        sender.sendScreenBytes(session, 64, 0, 8, 8, ScreenFormat.thinScreenFormat16z, tile, 3, 42L);
        List<Message> messages = sent();
        // SetAtom for the session, the full update, then only a reference to the cached tile.
        assertEquals(3, messages.size());
        VarIntInputStream update = new VarIntInputStream(messages.get(1).getPayload());
        assertEquals(MessageType.thinScreenUpdate, messages.get(1).getType());
        // Update layout: a leading byte 0, x, y, width, height, the format code, the cache id as
        // text, then the tile bytes.
        assertEquals(0, update.readUnsignedByte());
        assertEquals(Arrays.asList(64, 0, 8, 8), Arrays.asList(update.readVarInt(), update.readVarInt(), update.readVarInt(), update.readVarInt()));
        assertEquals(ScreenFormat.thinScreenFormat16z.getFormatCode(), update.readUnsignedByte());
        assertEquals("42", update.readString());
        assertArrayEquals(tile, update.readByteArray());
        VarIntInputStream cached = new VarIntInputStream(messages.get(2).getPayload());
        assertEquals(MessageType.thinScreenUpdateCache, messages.get(2).getType());
        // The repeat carries only x, y and the cache id, not the tile.
        assertEquals(Arrays.asList(64, 0), Arrays.asList(cached.readVarInt(), cached.readVarInt()));
        assertEquals("42", cached.readString());
    }

    @Test
    public void monitorMapWithNegativeWidthIsNotSent() {
        new ThinScreenCommands.SetMonitors(client).send(new ByteArray("s1"), Collections.singletonMap("m1", "x=0;y=0;w=-5;h=10"), "m1", 0, null);
        // Passes also when nothing was sent at all; only a SetMonitors frame fails it.
        for (Message message : sent()) {
            assertNotEquals(MessageType.thinScreenSetMonitors, message.getType());
        }
    }

    @Test
    public void pointerEventIsDecodedForListeners() throws IOException {
        DeviceCommandSender sender = new DeviceCommandSender(client);
        final List<Object> got = new ArrayList<Object>();
        sender.pointerEvent.emitTo(owner, new QuadSlot<Integer, Integer, EnumSet<PointerButtonState>, ByteArray>() {
            @Override
            public void handle(Integer x, Integer y, EnumSet<PointerButtonState> buttons, ByteArray session) {
                got.addAll(Arrays.asList(x, y, buttons, session));
            }
        });
        // Payload: x 300, y 20, then button bits 1, which must decode to the left button alone.
        VarIntOutputStream payload = new VarIntOutputStream();
        payload.writeVarInt(300);
        payload.writeVarInt(20);
        payload.writeVarInt(1);
        client.dispatchMessage(new Message(MessageType.thinScreenPointerEvent, payload.toByteArray()));
        // The payload names no session, and the listener receives null for it.
        assertEquals(Arrays.<Object>asList(300, 20, EnumSet.of(PointerButtonState.BUTTON_LEFT), null), got);
    }
}
