/*
 * Routes each unprocessed message to the single handler registered for its type and marks it
 * processed once that handler returns.
 */
package com.lantarex.android.message;

import com.lantarex.android.message.FileProtocol.MessageType;
import com.lantarex.android.message.handler.Command;

import java.util.HashMap;

public class MessageDispatcher extends MessageHandler {

    private final HashMap<MessageType, Command.Handler> handlers = new HashMap<MessageType, Command.Handler>();

    /**
     * A later handler for the same type replaces the earlier one.
     */
    public void addHandler(Command.Handler handler) {
        handlers.put(handler.getType(), handler);
    }

    @Override
    protected void handleMessage(Message message) {
        if (!message.isProcessed()) {
            Command.Handler handler = handlers.get(message.getType());
            if (handler != null) {
                handler.handle(message);
                // The flag is set after handle returns, so a handler that throws leaves the
                // message unprocessed.
                message.setProcessed(true);
            }
        }
    }
}
