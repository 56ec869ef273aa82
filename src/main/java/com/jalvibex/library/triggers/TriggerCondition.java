/*
 * Contract shared by the trigger checks: isSatisfied answers from the tracker, the session and two
 * call-context flags; isDeferred is a per-class flag.
 */
package com.jalvibex.library.triggers;

import com.jalvibex.library.SessionState;
import com.jalvibex.library.viewtrack.ViewTracker;

public interface TriggerCondition {
    boolean isSatisfied(ViewTracker viewTracker, SessionState sessionState, boolean afterVideoSession, boolean fromUserInput);
    boolean isDeferred();
}
