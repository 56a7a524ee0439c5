/*
 * Queues integer-typed messages with an optional argument on a main-looper Handler and hands each
 * delivered one to the listener's accept. Pending sends can be checked or cancelled by type before
 * they fire.
 */
package com.lantarex.android.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lantarex.android.gesture.ValueListener;

/**
 * Delivers messages to a listener on the main thread, optionally after a delay.
 */
public class DelayedMessenger {

  protected ValueListener listener;

  // Listener will always be notified on the main thread
  private Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			dispatchMessage(message.what, message.obj);

			// Returning true marks the message as handled, so the Handler does no further
			// processing of it.
			return true;
		}
	});

	public DelayedMessenger(ValueListener listener) {
		this.listener = listener;
	}

	private Message obtainMessage(int what, Object arg) {
		Message msg = new Message();
		msg.what = what;
		msg.obj = arg;

		return msg;
	}

	public boolean hasMessages(int type) {
		return handler.hasMessages(type);
	}

	public void removeMessages(int type) {
		handler.removeMessages(type);
	}
	
	public void removeMessages(int type, Object arg) {
		// Matches only pending messages whose obj is this same instance.
		handler.removeMessages(type, arg);
	}

	public boolean sendDelayed(int type, Object arg, long delay) {
		return handler.sendMessageDelayed(obtainMessage(type, arg), delay);
	}

	protected void dispatchMessage(int type, Object arg) {
		listener.accept(type, arg);
	}
}
