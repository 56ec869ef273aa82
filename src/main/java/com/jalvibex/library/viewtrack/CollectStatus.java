package com.jalvibex.library.viewtrack;

/**
 * Outcome of collecting the rects to block: nothing, some rects, or the whole frame.
 */
public enum CollectStatus {
    None,
    Rects,
    WholeScreen
}
