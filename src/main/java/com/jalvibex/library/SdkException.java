package com.jalvibex.library;

public class SdkException extends Exception {

    /** Tells listeners the cases that a later run may retry. */
    public enum Reason { NetworkUnavailable, SessionNotInitialized }

    private Reason reason;

    public SdkException(String message) {
        super(message);
    }

    public SdkException withReason(Reason reason) {
        this.reason = reason;
        return this;
    }
}
