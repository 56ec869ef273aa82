package com.client.api.model;

/**
 * AES key and IV, each RSA-encrypted for the app and Base64-encoded.
 */
public class OfflineKey {
    private String key;
    private String iv;

    public String getKey() {
        return key;
    }

    public String getIv() {
        return iv;
    }
}
