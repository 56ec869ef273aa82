package com.client.api.model;

/**
 * The place of an offline lock event, sent as the location of a TelemetryRequest.
 */
public class UnlockRecord {
    private double latitude;
    private double longitude;

    public UnlockRecord() {
    }

    public UnlockRecord(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
