package com.jalvibex.library;

import com.jalvibex.library.data.InternalVideoMode;

/**
 * The recorder's settings the masking reads: its capture mode, null until recording is set up.
 */
public class VideoRecorder {
    private volatile InternalVideoMode config;

    public InternalVideoMode getConfig() {
        return config;
    }

    public void setConfig(InternalVideoMode config) {
        this.config = config;
    }
}
