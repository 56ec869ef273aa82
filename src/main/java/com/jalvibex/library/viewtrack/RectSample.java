package com.jalvibex.library.viewtrack;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.List;

/**
 * A rect recorded at a time: a view's in the captured frame, a window root's on the screen (see
 * ViewState.record). The third constructor value (status bar height or window state, as the
 * callers pass it) is not needed to place the rect.
 */
public class RectSample {
    public final long time;
    public final Rect rect;

    public RectSample(long time, Rect rect, int windowState) {
        this.time = time;
        this.rect = rect;
    }

    /**
     * Appends to out the samples in effect from from on: the newest ones recorded at or before
     * from and all later ones (also those after to, the capture time, recorded while collecting). Each is cut to below and right of scrollPoint (the
     * scroll container's top-left) and to clipRect when given; what is left empty is dropped.
     */
    public static CollectStatus collect(List<RectSample> samples, Point scrollPoint, Rect clipRect,
                                        long from, long to, int windowState, List<RectSample> out) {
        long start = Long.MIN_VALUE;
        for (RectSample sample : samples) {
            if (sample.time <= from && sample.time > start) {
                start = sample.time;
            }
        }

        CollectStatus status = CollectStatus.None;
        for (RectSample sample : samples) {
            if (sample.time < start) {
                continue;
            }
            Rect rect = new Rect(sample.rect);
            if (scrollPoint != null) {
                rect.left = Math.max(rect.left, scrollPoint.x);
                rect.top = Math.max(rect.top, scrollPoint.y);
            }
            if (rect.isEmpty() || (clipRect != null && !rect.intersect(clipRect))) {
                continue;
            }
            out.add(new RectSample(sample.time, rect, windowState));
            status = CollectStatus.Rects;
        }
        return status;
    }

    public static Rect unionOf(List<RectSample> samples) {
        Rect union = new Rect();
        for (RectSample sample : samples) {
            union.union(sample.rect);
        }
        return union;
    }
}
