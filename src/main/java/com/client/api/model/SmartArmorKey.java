package com.client.api.model;

/**
 * Decrypted offline packet of a Smart Armor lock.
 */
public class SmartArmorKey {
    private String aesKey;
    private String iv;

    public String getAesKey() {
        return aesKey;
    }

    public String getIv() {
        return iv;
    }
}
