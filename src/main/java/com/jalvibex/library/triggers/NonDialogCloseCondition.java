/*
 * Holds for under one second after the app state's not-only-dialog close timestamp, provided the
 * tracker reports a hidden view. For example, 999 ms passes and 1000 ms fails.
 */
package com.jalvibex.library.triggers;

import com.jalvibex.library.JalvibexContext;
import com.jalvibex.library.SessionState;
import com.jalvibex.library.viewtrack.ViewTracker;

public class NonDialogCloseCondition implements TriggerCondition {
    @Override
    public boolean isSatisfied(ViewTracker viewTracker, SessionState sessionState, boolean afterVideoSession, boolean fromUserInput) {
        long timeSinceNotDialogClosed = System.currentTimeMillis() - JalvibexContext.getInstance().appState.getCloseNotOnlyDialogTimestamp();

        return timeSinceNotDialogClosed < 1000 && viewTracker.hasHiddenView();
    }

    @Override
    public boolean isDeferred() {
        return false;
    }
}
