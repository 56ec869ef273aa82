/*
 * A read-only event record of six strings: category, activity, date, lock id, value and user. The
 * date stays a raw string, so any sorting or grouping by time must parse it first.
 */
package com.client.api.model;

/**
 * An event of the activity log (Telemetry/All).
 */
public class TelemetryData {
    private String category;
    private String activity;
    private String date;
    private String lockId;
    private String value;
    private String user;

    public String getCategory() {
        return category;
    }

    public String getActivity() {
        return activity;
    }

    public String getDate() {
        return date;
    }

    public String getLockId() {
        return lockId;
    }

    public String getValue() {
        return value;
    }

    public String getUser() {
        return user;
    }
}
