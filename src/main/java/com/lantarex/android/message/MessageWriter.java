/*
 * Runs a thread that writes queued byte arrays to the output stream in enqueue order, flushing
 * after each. Producers call enqueue from any thread; the queue's own monitor guards it and wakes
 * the writer, and setStopped ends the loop.
 */
package com.lantarex.android.message;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedList;

import com.lantarex.android.util.Logger;

public class MessageWriter extends Thread {
    /**
     * Guarded by its own monitor and read or changed only inside synchronized blocks.
     */
    private final LinkedList<byte[]> queue = new LinkedList<byte[]>();
    private DataOutputStream output;
    private volatile boolean stopped = false;

    public MessageWriter(DataOutputStream output) {
        this.output = output;
        setName("MessageWriter");
    }

    public void enqueue(byte[] bytes) {
        synchronized (queue) {
            queue.addLast(bytes);
            queue.notify();
        }
    }

    /**
     * Notifying wakes a writer blocked in wait so it sees the flag; items still queued are then
     * not written.
     */
    public void setStopped(boolean stopped) {
        this.stopped = stopped;
        synchronized (queue) {
            queue.notify();
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    @Override
    public void run() {
        while (!isStopped()) {
            byte[] bytes = null;
            synchronized (queue) {
                while (queue.isEmpty()) {
                    if (isStopped()) {
                        return;
                    }
                    try {
                        // Interrupting the thread while it waits also ends it.
                        queue.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                bytes = queue.removeFirst();
            }
            // Writing happens outside the lock so enqueue is not held up by slow output; a failed
            // write is logged and that item dropped.
            try {
                output.write(bytes);
                output.flush();
            } catch (IOException e) {
                Logger.logError(this, "MessageWriter had an IOException: " + e.getMessage());
            }
        }
    }
}
