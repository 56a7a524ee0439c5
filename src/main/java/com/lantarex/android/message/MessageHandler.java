package com.lantarex.android.message;

import java.util.Observable;
import java.util.Observer;

public abstract class MessageHandler implements Observer {
    @Override
    public void update(Observable observable, Object data) {
    	if (data instanceof Message2) {
    		Message2 message = (Message2)data;
	        if (!message.isProcessed()) {
	            handleMessage(message);
	        }
    	}
    }

    protected abstract void handleMessage(Message2 message);
}
