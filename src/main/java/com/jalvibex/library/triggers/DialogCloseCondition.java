/*
 * Holds when the last dialog close in the shared app state is recent enough and the tracker
 * reports a view with state true.
 */
package com.jalvibex.library.triggers;

import com.jalvibex.library.JalvibexContext;
import com.jalvibex.library.SessionState;
import com.jalvibex.library.viewtrack.ViewTracker;

public class DialogCloseCondition implements TriggerCondition {
    @Override
    public boolean isSatisfied(ViewTracker viewTracker, SessionState sessionState, boolean afterVideoSession, boolean fromUserInput) {
        long currentTimestamp = System.currentTimeMillis();

        // The window widens from 1000 to 1500 ms if the keyboard has been active since 2.5 s ago.
        // For example, a close 1200 ms ago passes only in the keyboard case.
        long maxDialogCloseTimingMs = viewTracker.isKeyboardActiveSince(currentTimestamp - 2500) ?
                1500 : 1000;

        long timeSinceDialogClosed = currentTimestamp - JalvibexContext.getInstance().appState.getLastCloseDialogTimestamp();

        return timeSinceDialogClosed < maxDialogCloseTimingMs && viewTracker.hasViewWithState(true);
    }

    @Override
    public boolean isDeferred() {
        return false;
    }
}
