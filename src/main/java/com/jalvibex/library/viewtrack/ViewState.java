package com.jalvibex.library.viewtrack;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * The screen rects of one view over time, oldest first.
 */
public class ViewState {
    private final List<RectSample> history = new ArrayList<>();

    public void record(long time, Rect rect, int statusBarHeight) {
        history.add(new RectSample(time, rect, statusBarHeight));
    }

    public List<RectSample> getHistory() {
        return history;
    }
}
