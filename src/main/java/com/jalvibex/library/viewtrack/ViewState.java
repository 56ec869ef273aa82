package com.jalvibex.library.viewtrack;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * The rects of one view over time, oldest first.
 */
public class ViewState {
    private final List<RectSample> history = new ArrayList<>();

    /**
     * A view's screen rect is kept in the captured frame's coordinates, which begin below the
     * status bar; a window root's stays on the screen, where it is compared with the display.
     */
    public void record(long time, Rect rect, int statusBarHeight) {
        if (!isWindowRoot()) {
            rect.offset(0, -statusBarHeight);
        }
        history.add(new RectSample(time, rect, statusBarHeight));
    }

    // Plain states are the root views' (ViewTracker.initScrollViewState).
    boolean isWindowRoot() {
        return getClass() == ViewState.class;
    }

    public List<RectSample> getHistory() {
        return history;
    }
}
