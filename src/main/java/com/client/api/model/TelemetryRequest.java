/*
 * Builds one event through setters: a guid, lock id, timestamp and event type as strings, plus an
 * UnlockRecord for the place. The timestamp is not formatted here, so callers pass it ready to
 * send; location may stay null.
 */
package com.client.api.model;

/**
 * An offline lock event uploaded to Offline/Telemetry.
 */
public class TelemetryRequest {
    private String guid;
    private String lockId;
    private String timestamp;
    private String eventType;
    private UnlockRecord location;

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setLockId(String lockId) {
        this.lockId = lockId;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public void setLocation(UnlockRecord location) {
        this.location = location;
    }
}
