package com.lantarex.android.sccbackend.model;

import com.lantarex.android.appliance.connect.ConnectParams;

/**
 * Connection parameters paired with a prompt string that cannot be changed after construction.
 */
public class PromptAction extends ConnectParams {
    final public String prompt;

    public PromptAction(String host, int port, String accessKey, String prompt) {
        super(host, port, accessKey);
        this.prompt = prompt;
    }
}
