package com.jalvibex.library.viewtrack;

import java.util.List;

/**
 * The rects to block in a captured frame; no rects when the whole frame is to be blocked.
 */
public class CollectionResult {
    private final CollectStatus status;
    private final List<RectSample> rects;

    public CollectionResult(CollectStatus status, List<RectSample> rects) {
        this.status = status;
        this.rects = rects;
    }

    public CollectStatus getStatus() {
        return status;
    }

    public List<RectSample> getRects() {
        return rects;
    }
}
