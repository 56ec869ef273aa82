package com.jalvibex.library;

import com.jalvibex.library.serverapi.data.Stream;

/**
 * Settings of the current recording session.
 */
public class SessionConfig {

    private final String sessionToken;
    private final int maxRecordingSeconds;
    private final Stream.VideoAttrs videoAttrs;

    public SessionConfig(String sessionToken, int maxRecordingSeconds, Stream.VideoAttrs videoAttrs) {
        this.sessionToken = sessionToken;
        this.maxRecordingSeconds = maxRecordingSeconds;
        this.videoAttrs = videoAttrs;
    }

    /** Names the session's video fragments and movie. */
    public String getSessionToken() {
        return sessionToken;
    }

    /** The longest movie a report carries. */
    public int getMaxRecordingSeconds() {
        return maxRecordingSeconds;
    }

    public Stream.VideoAttrs getVideoAttrs() {
        return videoAttrs;
    }
}
