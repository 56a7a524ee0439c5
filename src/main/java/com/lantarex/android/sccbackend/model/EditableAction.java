package com.lantarex.android.sccbackend.model;

import com.lantarex.android.appliance.connect.ConnectParams;

/**
 * Connection parameters with a fixed session key and a value that can be set after construction.
 */
public class EditableAction extends ConnectParams {
    public final String sessionKey;
    /**
     * Starts null. Unlike sessionKey, it is not final and can be assigned later.
     */
    public String value;

    public EditableAction(String host, int port, String accessKey, String sessionKey) {
        super(host, port, accessKey);
        this.sessionKey = sessionKey;
    }
}
