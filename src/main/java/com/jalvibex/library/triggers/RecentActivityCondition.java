/*
 * Passes the tracker a cutoff 500 ms before now and returns its hasTimedViewState answer; nothing
 * else is checked and no state is kept.
 */
package com.jalvibex.library.triggers;

import com.jalvibex.library.SessionState;
import com.jalvibex.library.viewtrack.ViewTracker;

public class RecentActivityCondition implements TriggerCondition {
    @Override
    public boolean isSatisfied(ViewTracker viewTracker, SessionState sessionState, boolean afterVideoSession, boolean fromUserInput) {
        return viewTracker.hasTimedViewState(System.currentTimeMillis() - 500);
    }

    @Override
    public boolean isDeferred() {
        return false;
    }
}
