/*
 * Connects a byte array slot to a MessageWriter, queuing each received array for the writer
 * thread.
 */
package com.lantarex.android.message;

import com.lantarex.android.observer.SingleSlot;

public class MessageWriterSink extends SingleSlot<byte[]> {
    private MessageWriter writer;
    
    public MessageWriterSink(MessageWriter writer) {
        this.writer = writer;
    }
    
    @Override
    public void handle(byte[] data) {
        writer.enqueue(data);
    }
}
