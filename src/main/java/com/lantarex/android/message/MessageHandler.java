/*
 * Base observer that ignores non-Message updates and messages already processed, passing the rest
 * to handleMessage, so an observer earlier in the chain can claim a message.
 */
package com.lantarex.android.message;

import java.util.Observable;
import java.util.Observer;

public abstract class MessageHandler implements Observer {
    @Override
    public void update(Observable observable, Object data) {
    	if (data instanceof Message) {
    		Message message = (Message)data;
	        if (!message.isProcessed()) {
	            handleMessage(message);
	        }
    	}
    }

    protected abstract void handleMessage(Message message);
}
