package com.lantarex.android.message.protocol;

/**
 * The options of an outgoing command; they do not change the bytes on the wire.
 */
public enum TimeoutMode {
    RESPONSE_TIMEOUT
}
