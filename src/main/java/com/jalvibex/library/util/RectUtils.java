package com.jalvibex.library.util;

import android.graphics.Rect;

import com.jalvibex.library.viewtrack.TimedItem;

import java.util.ArrayList;
import java.util.List;

public class RectUtils {

    // Clamps each edge to at least min, in place; the edges are not sorted.
    public static void normalize(Rect rect, int min) {
        rect.set(Math.max(rect.left, min), Math.max(rect.top, min), Math.max(rect.right, min), Math.max(rect.bottom, min));
    }

    // An empty list gives an empty rect.
    public static Rect unionRects(List<Rect> rects) {
        Rect union = new Rect();
        for (Rect rect : rects) {
            union.union(rect);
        }
        return union;
    }

    public static boolean isEmptyRect(Rect rect) {
        return rect == null || rect.width() <= 0 || rect.height() <= 0;
    }

    public static List<Rect> toRectList(List<TimedItem<Rect>> items) {
        List<Rect> rects = new ArrayList<>(items.size());
        for (TimedItem<Rect> item : items) {
            rects.add(item.item);
        }
        return rects;
    }
}
