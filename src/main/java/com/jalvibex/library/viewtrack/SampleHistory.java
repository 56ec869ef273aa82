package com.jalvibex.library.viewtrack;

import android.graphics.Rect;

import java.util.List;

/**
 * Keeps rect histories bounded.
 */
public final class SampleHistory {
    // Longer than any period a capture looks back over.
    private static final long MAX_AGE_MS = 10000;

    private SampleHistory() {
    }

    public static class Throttler {

        /**
         * Merges the rects recorded within windowMs of a kept one into it (their union), then
         * drops items replaced more than MAX_AGE_MS ago; the newest older one stays, as it was
         * still in effect.
         */
        public static void throttle(List<TimedItem<Rect>> items, long windowMs) {
            for (int i = 1; i < items.size(); ) {
                TimedItem<Rect> previous = items.get(i - 1);
                if (items.get(i).time - previous.time < windowMs) {
                    Rect union = new Rect(previous.item);
                    union.union(items.remove(i).item);
                    items.set(i - 1, new TimedItem<Rect>(union, previous.time));
                } else {
                    i++;
                }
            }
            long cutoff = System.currentTimeMillis() - MAX_AGE_MS;
            while (items.size() > 1 && items.get(1).time < cutoff) {
                items.remove(0);
            }
        }

        /**
         * Merges the samples recorded within windowMs of a kept one into it (their union,
         * so the merged one covers every place the view was), then drops samples replaced more
         * than MAX_AGE_MS ago.
         */
        public static void throttleSamples(ViewState state, long windowMs) {
            List<RectSample> history = state.getHistory();
            for (int i = 1; i < history.size(); ) {
                RectSample previous = history.get(i - 1);
                if (history.get(i).time - previous.time < windowMs) {
                    Rect union = new Rect(previous.rect);
                    union.union(history.remove(i).rect);
                    history.set(i - 1, new RectSample(previous.time, union, 0));
                } else {
                    i++;
                }
            }
            long cutoff = System.currentTimeMillis() - MAX_AGE_MS;
            while (history.size() > 1 && history.get(1).time < cutoff) {
                history.remove(0);
            }
        }
    }
}
