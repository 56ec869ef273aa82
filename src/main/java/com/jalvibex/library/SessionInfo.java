package com.jalvibex.library;

/**
 * Whether the user is in the app: one of its activities is started.
 */
public class SessionInfo {
    volatile int startedActivities;

    public boolean isActive() {
        return startedActivities > 0;
    }
}
