package com.jalvibex.library.data;

/** One recorded video fragment. */
public class VideoInfoItem {

    /** Start of the fragment, ms since the epoch. */
    public long TimestampMs;

    /** Null while the fragment was not closed, e.g. after a crash. */
    public Long DurationMs;

    public VideoInfoItem(long timestampMs, Long durationMs) {
        TimestampMs = timestampMs;
        DurationMs = durationMs;
    }

    public void setEndTimestamp(long endTimestamp) {
        DurationMs = endTimestamp - TimestampMs;
    }
}
