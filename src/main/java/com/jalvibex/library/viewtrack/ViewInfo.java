package com.jalvibex.library.viewtrack;

import android.graphics.Rect;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * One registered view: its rects over time, focus and visibility times, and its place (scroll
 * container, root view). Hidden entries are activity roots, tracked for the window area only.
 */
public class ViewInfo extends ViewState {
    boolean designWidget;
    boolean editContainer;
    ViewKind viewKind = ViewKind.None;
    // When focus was lost; null while focused or never focused.
    Long focusTime;
    // Null while unknown.
    Boolean focused;
    long lastVisibleTime;
    // The group whose registration registered this view, or null.
    WeakReference<View> scrollView;
    // The view covers its whole root view.
    boolean fullScreen;

    private final WeakReference<View> scrollContainer;
    private final WeakReference<View> rootView;
    private final boolean fullWidth;
    private boolean hidden;

    public ViewInfo(View scrollView, View rootView, boolean screenRelativeCoordinates) {
        this.scrollContainer = new WeakReference<>(scrollView);
        this.rootView = new WeakReference<>(rootView);
        this.fullWidth = screenRelativeCoordinates;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isHidden() {
        return hidden;
    }

    @Override
    boolean isWindowRoot() {
        return hidden;
    }

    public void updateLayout(int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        updateFullScreen(right - left, bottom - top);
    }

    // Re-reads fullScreen from the newest rect.
    public void refresh() {
        List<RectSample> history = getHistory();
        if (!history.isEmpty()) {
            Rect rect = history.get(history.size() - 1).rect;
            updateFullScreen(rect.width(), rect.height());
        }
    }

    private void updateFullScreen(int width, int height) {
        View root = rootView.get();
        fullScreen = root != null && root.getWidth() > 0 && width >= root.getWidth() && height >= root.getHeight();
    }

    // The scroll container the view sits in, or null.
    public View getScrollView() {
        return scrollContainer.get();
    }

    // The view's root view.
    public View getScrollParent() {
        return rootView.get();
    }

    public boolean isFocusedView(View view) {
        return focused != null ? focused : view.hasFocus();
    }

    // Focused now, or lost focus at or after time.
    public boolean isActiveSince(long time) {
        return Boolean.TRUE.equals(focused) || (focusTime != null && focusTime >= time);
    }

    public boolean hasVisibleSince(long time) {
        return lastVisibleTime >= time;
    }

    public boolean hasStatesSince(long time) {
        List<RectSample> history = getHistory();
        return !history.isEmpty() && history.get(history.size() - 1).time >= time;
    }

    // The rects to block for this view.
    public List<RectSample> getSamples() {
        return getHistory();
    }

    // Whether a web view registration must be made anew for view; a plain one always must.
    public boolean isBlockedFor(View view) {
        return true;
    }

    // False when the rects are to be widened to the screen width.
    public boolean isFullWidth() {
        return fullWidth;
    }
}
