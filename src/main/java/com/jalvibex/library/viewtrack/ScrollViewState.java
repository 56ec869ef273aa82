package com.jalvibex.library.viewtrack;

import android.graphics.Point;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * A scroll container's rects, its last accepted scroll offset and app bar offset.
 */
public class ScrollViewState extends ViewState {
    Point scrollPoint;
    Integer offset;
    private final WeakReference<View> appBar;

    public ScrollViewState(WeakReference<View> appBar) {
        this.appBar = appBar;
    }

    public View getAppBarView() {
        return appBar.get();
    }
}
