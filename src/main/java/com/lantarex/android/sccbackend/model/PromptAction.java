package com.lantarex.android.sccbackend.model;

import com.lantarex.android.appliance.connect.ConnectParams;

/**
 * Connection parameters paired with a session key that cannot be changed after construction.
 */
public class PromptAction extends ConnectParams {
    final public String sessionKey;

    public PromptAction(String host, int port, String accessKey, String sessionKey) {
        super(host, port, accessKey);
        this.sessionKey = sessionKey;
    }
}
