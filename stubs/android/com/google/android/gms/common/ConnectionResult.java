package com.google.android.gms.common;

/**
 * Stand-in for Play services' ConnectionResult: why a GoogleApiClient could not connect.
 */
public class ConnectionResult {
    public static final int SERVICE_MISSING = 1;
    private final int statusCode;

    public ConnectionResult(int statusCode) {
        this.statusCode = statusCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + (statusCode == SERVICE_MISSING ? "SERVICE_MISSING" : statusCode) + "}";
    }
}
