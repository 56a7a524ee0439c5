/*
 * Runs a thread that repeatedly assembles messages from the input stream and emits each completed
 * one on messages. An IOException fires disconnector, unless already stopped, and ends the loop.
 */
package com.lantarex.android.message;

import com.lantarex.android.observer.ActionSignal;
import com.lantarex.android.observer.SingleSignal;
import com.lantarex.android.util.Logger;

import java.io.DataInputStream;
import java.io.IOException;

public class MessageReader extends Thread {
	private DataInputStream input;
	private volatile boolean stopped = false;

	public SingleSignal<Message> messages = new SingleSignal<Message>();
	public ActionSignal disconnector = new ActionSignal();

	public MessageReader(DataInputStream input) {
		super("MessageReader");
		this.input = input;
		stopped = false;
	}

	@Override
	public void run() {
		while (!stopped) {
			Message lastMessage = new Message();
			byte[] bytesRead = new byte[] {};
			int messageSize = 0;
			try {
				// Message.read is fed each chunk and returns how many more bytes to read; a
				// positive count triggers a blocking readFully of exactly that size, and the first
				// call gets an empty chunk.
				do {
					messageSize = lastMessage.read(bytesRead);
					if (messageSize > 0) {
						bytesRead = new byte[messageSize];
						if (messageSize > 100000) {
							Logger.logWarning(this, "Reading large message (" + messageSize + " bytes)");
						}
						input.readFully(bytesRead, 0, messageSize);
						if (messageSize > 100000) {
							Logger.logWarning(this, "Finished reading large message (" + messageSize + " bytes)");
						}
					}
				} while (messageSize > 0);
				// Only a zero result emits the message; a negative one discards it and a new
				// message is started.
				if (messageSize == 0) {
					messages.emitSingle(lastMessage);
				}

			} catch (IOException e) {
				Logger.logError(this, "MessageReader had an IOException: " + e.getMessage());
				if (!stopped) {
					disconnector.fire();
				}
				stopped = true;
			}
		}
	}

	/**
	 * When stopped is true at the time of an IOException, disconnector is not fired; the loop
	 * checks the flag only between messages.
	 */
	public void setStopped(boolean stopped) {
		this.stopped = stopped;
	}
}
