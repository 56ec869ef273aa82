/*
 * Stateful condition. Calls with fromUserInput true record the touch time, the session's active
 * flag and whether a media view was seen in the last second. Every call then checks the elapsed
 * time against that record, so one instance must be reused for input and non-input calls to share
 * it.
 */
package com.jalvibex.library.triggers;

import com.jalvibex.library.JalvibexContext;
import com.jalvibex.library.SessionState;
import com.jalvibex.library.viewtrack.ViewTracker;

import java.util.concurrent.TimeUnit;

public class TouchSequenceCondition implements TriggerCondition {
    private long lastTouchTime;
    private boolean sessionActive;
    private boolean recentlyTouched;

    @Override
    public boolean isSatisfied(ViewTracker viewTracker, SessionState sessionState, boolean afterVideoSession, boolean fromUserInput) {
        long currentTimestamp = System.currentTimeMillis();
        JalvibexContext context = JalvibexContext.getInstance();
        // State is captured only when the check is triggered by user input.
        if (fromUserInput) {
            lastTouchTime = currentTimestamp;
            sessionActive = context.getSessionInfo().isActive();
            recentlyTouched = viewTracker.hasMediaViewSince(currentTimestamp - TimeUnit.SECONDS.toMillis(1));
        }

        boolean hasRecentActiveView = viewTracker.hasViewActiveSince(currentTimestamp - 300);
        // Until a user-input call has happened, lastTouchTime is 0, so both windows fail and the
        // result is false. A touch 1000 ms ago misses the 700 ms window and needs an active
        // session to pass the 1500 ms one.
        boolean recentTouchesConstant = currentTimestamp - lastTouchTime < 700;
        boolean recentTouchesVariable = currentTimestamp - lastTouchTime < 1500;

        return
                (recentlyTouched && currentTimestamp - lastTouchTime < 1500)
                        || (hasRecentActiveView && (recentTouchesConstant || (sessionActive && recentTouchesVariable)));
    }

    @Override
    public boolean isDeferred() {
        return false;
    }
}
