package com.lantarex.android.message.handler;

import com.lantarex.android.message.FileProtocol.MessageType;
import com.lantarex.android.message.ThinClient;
import com.lantarex.android.observer.VoidSlot;

/**
 * An incoming whiteboard message without payload, which runs the connected VoidSlots.
 */
public class SimpleCommand extends Command<VoidSlot> implements Command.Handler {
    public SimpleCommand(ThinClient environment, MessageType messageType) {
        super(environment, messageType);
    }
}
