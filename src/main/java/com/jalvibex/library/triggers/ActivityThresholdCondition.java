/*
 * Deferred condition that holds once the session counts at least two activities and the tracker
 * has a view in the current activity's context. For example, an activity count of 1 always fails.
 */
package com.jalvibex.library.triggers;

import com.jalvibex.library.SessionState;
import com.jalvibex.library.viewtrack.ViewTracker;

public class ActivityThresholdCondition implements TriggerCondition {
    @Override
    public boolean isSatisfied(ViewTracker viewTracker, SessionState sessionState, boolean afterVideoSession, boolean fromUserInput) {
        return sessionState.getActivityCount() >= 2 && viewTracker.hasViewInContext(sessionState.getCurrentActivity());
    }

    @Override
    public boolean isDeferred() {
        // Among the trigger conditions, only this one reports itself as deferred.
        return true;
    }
}
