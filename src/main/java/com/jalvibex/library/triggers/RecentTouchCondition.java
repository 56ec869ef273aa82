/*
 * Returns the tracker's hasTimedView answer for a cutoff 500 ms before now; unlike
 * RecentActivityCondition, it asks hasTimedView rather than hasTimedViewState.
 */
package com.jalvibex.library.triggers;

import com.jalvibex.library.SessionState;
import com.jalvibex.library.viewtrack.ViewTracker;

public class RecentTouchCondition implements TriggerCondition {
    @Override
    public boolean isSatisfied(ViewTracker viewTracker, SessionState sessionState, boolean afterVideoSession, boolean fromUserInput) {
        return viewTracker.hasTimedView(System.currentTimeMillis() - 500);
    }

    @Override
    public boolean isDeferred() {
        return false;
    }
}
