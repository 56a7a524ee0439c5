/*
 * Runs targets on the Android main thread. A call made on that thread runs at once; a call from
 * any other thread is posted as a Message to a Handler on the main looper. With blocking set, the
 * posting thread waits on the message object until the handler marks it done. While the static
 * deferring flag is set, messages for slots whose shouldDefer returns true are held in a static
 * list instead of run.
 */
package com.lantarex.android.observer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lantarex.android.util.Logger;

import java.util.LinkedList;

public class UiDispatcher implements Dispatcher {
    private class UiMessage {
        Target target;
        Object arg;
        boolean blocking = false;
        /**
         * Written by the main thread and read by the waiting thread, both under the message's
         * monitor.
         */
        boolean done = false;
    }

    private static class UiHandler extends Handler {
        /**
         * Static, so the held messages are shared by the handlers of every UiDispatcher.
         */
        private static LinkedList<UiMessage> deferred = new LinkedList<UiMessage>();

        private static volatile boolean deferring = false;

        public UiHandler(Looper looper) {
            super(looper);
        }

        public void runMessage(UiMessage m) {
            invokeDirect(m.target, m.arg);

            if (m.blocking) {
                synchronized (m) {
                    // Setting done before notify lets a waiter that has not yet begun waiting see
                    // it in its while check, and a spurious wakeup just loops back.
                    m.done = true;
                    m.notify();
                }
            }
        }

        @Override
        public void handleMessage(Message msg) {
            UiMessage m = (UiMessage) msg.obj;

            if(deferring && m.arg instanceof Hook.Invocation
                    && ((Hook.Invocation) m.arg).receiver instanceof SlotBase
                    && ((SlotBase) ((Hook.Invocation) m.arg).receiver).shouldDefer()){
                deferred.add(m);
            } else runMessage(m);
        }
    }

    private UiHandler handler = new UiHandler(Looper.getMainLooper());

    private static void invokeDirect(Target t, Object invoke) {
        t.invoke(invoke);
    }

    public boolean dispatch(Target t, Object invoke, boolean blocking) {
        // Running inline on the main thread also keeps that thread from blocking on its own
        // message queue, which it would then never serve.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            invokeDirect(t, invoke);
            return true;
        }

        UiMessage m = new UiMessage();
        m.target = t;
        m.arg = invoke;
        m.blocking = blocking;

        Message msg = Message.obtain();
        msg.obj = m;

        handler.sendMessage(msg);

        if (blocking) {
            Logger.logDebug(this, "UiHandler: Blocking until delegated.");
            synchronized (m) {
                try {
                    while (!m.done) {
                        m.wait();
                    }
                } catch (InterruptedException ie) {
                    Logger.logWarning(this, "Exception while blocking on delegation: "
                            + ie.getMessage());
                    // Restores the interrupt status for the caller and reports failure; the posted
                    // message still runs later.
                    Thread.currentThread().interrupt();
                    return false;
                }
            }

            Logger.logDebug(this, "UiHandler: Blocking ended.");
        }

        return true;
    }
}
