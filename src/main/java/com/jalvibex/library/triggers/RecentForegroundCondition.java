/*
 * Holds for under 1000 ms after the app state's last go-to-foreground timestamp, and only if the
 * tracker reports a visible view. For example, a foreground 1000 ms ago fails.
 */
package com.jalvibex.library.triggers;

import com.jalvibex.library.JalvibexContext;
import com.jalvibex.library.SessionState;
import com.jalvibex.library.viewtrack.ViewTracker;

public class RecentForegroundCondition implements TriggerCondition {
    @Override
    public boolean isSatisfied(ViewTracker viewTracker, SessionState sessionState, boolean afterVideoSession, boolean fromUserInput) {
        long timeSinceAppLaunch = System.currentTimeMillis() - JalvibexContext.getInstance().appState.getLastAppGoToForegroundTimestamp();

        return timeSinceAppLaunch < 1000 && viewTracker.hasVisibleView();
    }

    @Override
    public boolean isDeferred() {
        return false;
    }
}
