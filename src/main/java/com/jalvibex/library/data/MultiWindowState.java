package com.jalvibex.library.data;

import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.jalvibex.library.JalvibexContext;

/**
 * The pane of a split screen that an app window's rect sits in; None when it fills the display
 * or is empty.
 */
public enum MultiWindowState {
    None,
    Left,
    Top,
    Right,
    Bottom;

    public static MultiWindowState get(Rect rect, int windowState, DisplayMetrics metrics) {
        if (rect.width() <= 0 || rect.height() <= 0) {
            return None;
        }

        boolean fullWidth = rect.left <= 0 && rect.right >= metrics.widthPixels;
        boolean fullHeight = rect.top <= 0 && rect.bottom >= metrics.heightPixels;
        if (fullWidth == fullHeight) {
            return None;
        }

        if (fullHeight) {
            return rect.left <= 0 ? Left : Right;
        }

        return rect.top <= 0 ? Top : Bottom;
    }

    public static MultiWindowState get(Rect rect) {
        JalvibexContext context = JalvibexContext.getInstance();
        return get(rect, 0, context.getDeviceInfoProvider().getScreenMetrics(context.getCurrentActivity()));
    }
}
