/*
 * Holds if either media-view check passes: the pending check against a 150 ms cutoff or the active
 * check against a 500 ms cutoff.
 */
package com.jalvibex.library.triggers;

import com.jalvibex.library.SessionState;
import com.jalvibex.library.viewtrack.ViewTracker;

public class RecentInputCondition implements TriggerCondition {
    @Override
    public boolean isSatisfied(ViewTracker viewTracker, SessionState sessionState, boolean afterVideoSession, boolean fromUserInput) {
        // Reading the clock once keeps both cutoffs relative to the same instant.
        long currentTimestamp = System.currentTimeMillis();

        boolean hasPendingInputView = viewTracker.hasMediaViewPending(currentTimestamp - 150);
        boolean hasActiveInputView = viewTracker.hasMediaViewActive(currentTimestamp - 500);

        return hasPendingInputView || hasActiveInputView;
    }

    @Override
    public boolean isDeferred() {
        return false;
    }
}
