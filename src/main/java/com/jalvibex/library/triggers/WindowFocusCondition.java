/*
 * Holds only in portrait orientation, and then only if the app window lacks focus or, when not
 * checking after a video session, focus was gained under 150 ms ago.
 */
package com.jalvibex.library.triggers;

import android.content.pm.ActivityInfo;

import com.jalvibex.library.JalvibexContext;
import com.jalvibex.library.SessionState;
import com.jalvibex.library.util.gui.ViewUtils;
import com.jalvibex.library.viewtrack.ViewTracker;

public class WindowFocusCondition implements TriggerCondition {
    @Override
    public boolean isSatisfied(ViewTracker viewTracker, SessionState sessionState, boolean afterVideoSession, boolean fromUserInput) {
        JalvibexContext context = JalvibexContext.getInstance();
        int screenOrientation = context.getDeviceInfoProvider().getScreenOrientation(context.getContext());
        boolean hasAppWindowFocus = ViewUtils.hasAppWindowFocus(context.getContext());
        // Every check writes the freshly read focus into the shared app state, so other readers
        // see it even when this returns false.
        JalvibexContext.getInstance().appState.setAppWindowHasFocus(hasAppWindowFocus);

        long timeSinceWindowFocused = System.currentTimeMillis() - JalvibexContext.getInstance().appState.getLastAppWindowFocusedTimestamp();

        // Example: portrait, focused, not after video and focused 100 ms ago gives true. The same
        // at 200 ms, or after video, gives false, and any non-portrait orientation gives false.
        return screenOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT && (!hasAppWindowFocus || (!afterVideoSession && timeSinceWindowFocused < 150));
    }

    @Override
    public boolean isDeferred() {
        return false;
    }
}
