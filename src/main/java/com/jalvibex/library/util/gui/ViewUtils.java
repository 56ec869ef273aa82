package com.jalvibex.library.util.gui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.jalvibex.library.JalvibexContext;

public class ViewUtils {

    public static boolean isLaidOutSafe(View view, boolean def) {
        try {
            return view.isLaidOut();
        } catch (Exception e) {
            return def;
        }
    }

    // Depth first, the root included.
    public static View getViewOfType(View root, Class<? extends View> type) {
        if (type.isInstance(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = getViewOfType(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // The keyboard is up when it hides more than 15 % of the screen below the visible frame.
    public static boolean isSoftKeyboardShown(DisplayMetrics metrics, Rect visibleFrame) {
        return metrics.heightPixels - visibleFrame.bottom > metrics.heightPixels * 0.15f;
    }

    // Whether the given activity, or else the current one, has window focus.
    public static boolean hasAppWindowFocus(Context context) {
        Activity activity = context instanceof Activity ? (Activity) context : JalvibexContext.getInstance().getCurrentActivity();
        return activity != null && activity.hasWindowFocus();
    }
}
