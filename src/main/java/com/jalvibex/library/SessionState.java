package com.jalvibex.library;

import android.app.Activity;

/**
 * The recording session begun by the library's start: whether it is on, and the activities seen
 * in it.
 */
public class SessionState {
    private final boolean enabled;
    volatile int activityCount;
    volatile Activity currentActivity;

    SessionState(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    // Activities created since the session began.
    public int getActivityCount() {
        return activityCount;
    }

    // The last resumed activity until it is destroyed, or null.
    public Activity getCurrentActivity() {
        return currentActivity;
    }
}
