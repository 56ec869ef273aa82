package com.client.api.model;

/**
 * Decrypted offline packet of a Noke lock.
 */
public class RsaPackets {
    private String key;
    private String command;

    public String getKey() {
        return key;
    }

    public String getCommand() {
        return command;
    }
}
