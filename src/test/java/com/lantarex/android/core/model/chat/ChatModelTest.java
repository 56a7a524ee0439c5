package com.lantarex.android.core.model.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lantarex.android.command.CommandSender;
import com.lantarex.android.message.ClientEnvironment;
import com.lantarex.android.message.FileProtocol.MessageType;
import com.lantarex.android.message.Message2;
import com.lantarex.android.observer.EnvironmentListener;
import com.lantarex.android.observer.PairSlot;
import com.lantarex.android.serial.VarIntOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatModelTest {
    @Test
    public void incomingChatLineReachesConferenceMessages() throws IOException {
        ClientEnvironment client = new ClientEnvironment();
        EnvironmentListener owner = new EnvironmentListener();
        Conference conference = new Conference(new CommandSender(client), owner);
        final List<ChatMessage> got = new ArrayList<ChatMessage>();
        conference.getState().messagesSignal.emitTo(owner, new PairSlot<List<ChatMessage>, Boolean>() {
            @Override
            public void handle(List<ChatMessage> messages, Boolean history) {
                got.addAll(messages);
            }
        });
        VarIntOutputStream payload = new VarIntOutputStream();
        payload.writeByteArray(new byte[] {1});
        payload.writeString("Hello");
        payload.writeVarInt(1);
        payload.writeInt(0xff0000);
        client.dispatchMessage(new Message2(MessageType.thinChatMessage, payload.toByteArray()));
        assertEquals("Hello\n", got.get(0).getText());
        assertTrue(got.get(0).isBold());
        assertEquals(0xff0000, got.get(0).getColor());
    }
}
