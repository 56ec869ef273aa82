/*
 * A read-only set of string fields that are filled from outside the class; the battery is the only
 * one that can change afterwards. The dates activeFrom and activeTo stay raw strings, so any
 * caller comparing windows must parse them first.
 */
package com.client.api.model;

/**
 * A lock as the server describes it; in the offline bundle it also carries the lock's encrypted
 * unlock packets and the permission window.
 */
public class LockInfo {
    private String id;
    private String name;
    private String details;
    private String manufacturer;
    private String model;
    private String macAddress;
    private String battery;
    /**
     * One string as stored; nothing here decrypts or splits it.
     */
    private String packets;
    private String activeFrom;
    private String activeTo;
    private String permissionType;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDetails() {
        return details;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getModel() {
        return model;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getBattery() {
        return battery;
    }

    /**
     * This is the only setter, so every other field keeps the value it was filled with.
     */
    public void setBattery(String battery) {
        this.battery = battery;
    }

    public String getPackets() {
        return packets;
    }

    public String getActiveFrom() {
        return activeFrom;
    }

    public String getActiveTo() {
        return activeTo;
    }

    public String getPermissionType() {
        return permissionType;
    }
}
