/*
 * Collects four strings through setters: the app GUID, the public key, the verification token and
 * device info. Nothing is encoded or checked here, so each value must already be in the form the
 * server expects.
 */
package com.client.api.model;

/**
 * Body of Apps/Verify: the app's RSA public key and the verification token.
 */
public class OfflineKeyRequest {
    private String appGuid;
    private String publicKey;
    private String verificationToken;
    private String deviceInfo;

    public void setAppGuid(String appGuid) {
        this.appGuid = appGuid;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public void setVerificationToken(String verificationToken) {
        this.verificationToken = verificationToken;
    }

    public void setDeviceInfo(String deviceInfo) {
        this.deviceInfo = deviceInfo;
    }
}
