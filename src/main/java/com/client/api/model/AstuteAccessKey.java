package com.client.api.model;

/**
 * Decrypted offline packet of an Astute Access lock.
 */
public class AstuteAccessKey {
    private String aesKey;
    private String iv;

    public String getAesKey() {
        return aesKey;
    }

    public String getIv() {
        return iv;
    }
}
