package com.jalvibex.library.viewtrack;

import java.util.ArrayList;
import java.util.List;

public class TimedItem<T> {
    public final T item;
    public final long time;

    public TimedItem(T item, long time) {
        this.item = item;
        this.time = time;
    }

    /**
     * The items of a time-ordered list recorded from from on; with includeCurrent also the last
     * one before from, which was still in effect when the period began. Items after to (the
     * capture time) are kept: they were measured while the capture's rects were collected.
     */
    public static <T> List<TimedItem<T>> selectForPeriod(List<TimedItem<T>> items, long from, long to, boolean includeCurrent) {
        List<TimedItem<T>> selected = new ArrayList<>();
        TimedItem<T> current = null;
        for (TimedItem<T> item : items) {
            if (item.time < from) {
                current = item;
            } else {
                selected.add(item);
            }
        }
        if (includeCurrent && current != null) {
            selected.add(0, current);
        }
        return selected;
    }
}
