/*
 * Collects the app version, client platform and FCM token through setters; there are no getters,
 * and nothing is checked or defaulted, so an unset field stays null.
 */
package com.client.api.model;

/**
 * Body of Apps/Register.
 */
public class FcmTokenRequest {
    private String appVersion;
    private String clientPlatform;
    private String fcmToken;

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setClientPlatform(String clientPlatform) {
        this.clientPlatform = clientPlatform;
    }

    public void setFcmToken(String fcmToken) {
        this.fcmToken = fcmToken;
    }
}
