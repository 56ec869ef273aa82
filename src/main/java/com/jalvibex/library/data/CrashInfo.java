package com.jalvibex.library.data;

import com.jalvibex.library.json.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/** The crash a Crash or Error report is about; written to the bundle's crash file. */
public class CrashInfo {

    public boolean isNdkCrash;

    /** When the crash happened, ms since the epoch. */
    public long timestamp;

    /** Identifies the crash for the server, which may ask not to get it again. */
    public String signature;

    public String stacktrace;

    public JSONObject toJsonObject() {
        try {
            return JsonUtils.toJsonObject(this);
        } catch (JSONException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
