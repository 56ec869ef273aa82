/*
 * Keeps every recorded event in memory, grouped by Kind, and writes one kind at a time to a JSON
 * file. Each kind's writer keeps only the events that fall inside the given video segments and
 * shifts their times to start from the given start, so they line up with the merged movie. SDK
 * errors are written whole, with their absolute times. All reads and writes of the lists lock this
 * object, so events may be added from any thread while a bundle is being written. Nothing in this
 * class removes an event once it is added.
 */
package com.jalvibex.library.events.filter;

import com.jalvibex.library.json.JsonUtils;
import com.jalvibex.library.resourcestore.ResourceStore;
import com.jalvibex.library.video.VideoEditor;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the events recorded during the session, one list per bundle stream, and writes each
 * stream for a movie: the events inside its segments, timed from its start.
 */
public class EventsFilter {

    public enum Kind { Events, UserEvents, SystemTraces, UserTraces, SystemLogs, UserLogs, NetworkEvents, SdkErrors }

    private static class Event {
        final long timestamp;
        final Map<String, Object> data;

        Event(long timestamp, Map<String, Object> data) {
            this.timestamp = timestamp;
            this.data = data;
        }
    }

    /**
     * Filled with an empty list for every Kind in the constructor, so events.get(kind) never
     * returns null in addEvent or write.
     */
    private final Map<Kind, List<Event>> events = new EnumMap<Kind, List<Event>>(Kind.class);

    public EventsFilter() {
        for (Kind kind : Kind.values()) {
            events.put(kind, new ArrayList<Event>());
        }
    }

    /** timestampMs: ms since the epoch. */
    public synchronized void addEvent(Kind kind, long timestampMs, Map<String, Object> data) {
        // Events keep the order they were added in. Their timestamps need not be sorted, and
        // nothing here sorts them.
        events.get(kind).add(new Event(timestampMs, data));
    }

    public void writeEvents(List<VideoEditor.Segment> segments, long startTimestamp, String path) throws IOException {
        write(Kind.Events, segments, startTimestamp, path);
    }

    public void writeUserEvents(List<VideoEditor.Segment> segments, long startTimestamp, String path) throws IOException {
        write(Kind.UserEvents, segments, startTimestamp, path);
    }

    public void writeSystemTraces(List<VideoEditor.Segment> segments, long startTimestamp, String path) throws IOException {
        write(Kind.SystemTraces, segments, startTimestamp, path);
    }

    public void writeUserTraces(List<VideoEditor.Segment> segments, long startTimestamp, String path) throws IOException {
        write(Kind.UserTraces, segments, startTimestamp, path);
    }

    public void writeSystemLogs(List<VideoEditor.Segment> segments, long startTimestamp, String path) throws IOException {
        write(Kind.SystemLogs, segments, startTimestamp, path);
    }

    public void writeUserLogs(List<VideoEditor.Segment> segments, long startTimestamp, String path) throws IOException {
        write(Kind.UserLogs, segments, startTimestamp, path);
    }

    public void writeNetworkEvents(List<VideoEditor.Segment> segments, long startTimestamp, String path) throws IOException {
        write(Kind.NetworkEvents, segments, startTimestamp, path);
    }

    /** Writes all the SDK's own errors, with their own times; true if there was any. */
    public boolean writeSdkErrors(String path) throws IOException {
        // Passing null segments keeps every SdkErrors event, and a start of 0 leaves each
        // timestamp as it was recorded.
        return write(Kind.SdkErrors, null, 0, path) > 0;
    }

    /** The time of the last event recorded since the earliest of these fragments began, or 0. */
    public synchronized long getFragmentsEndTimestamp(List<String> fragmentKeys) {
        // With an empty key list, start stays Long.MAX_VALUE, so almost no event passes the test
        // below and the result is 0. Example: fragments starting at 1000 and 1500 with events at
        // 900, 1200 and 1700 give start 1000 and end 1700.
        long start = Long.MAX_VALUE;
        for (String key : fragmentKeys) {
            // The start time is parsed from the fragment's file name, so a key without the
            // NAME_STARTMS.ext form throws here.
            start = Math.min(start, ResourceStore.getFragmentTimestamp(key));
        }
        long end = 0;
        for (List<Event> list : events.values()) {
            for (Event event : list) {
                // This looks at events of every kind, not just Events. Events from before the
                // earliest fragment are ignored.
                if (event.timestamp >= start) {
                    end = Math.max(end, event.timestamp);
                }
            }
        }
        return end;
    }

    /** Writes the events of the kind inside the segments (all when null) as a JSON array. */
    private synchronized int write(Kind kind, List<VideoEditor.Segment> segments, long startTimestamp, String path) throws IOException {
        List<Map<String, Object>> written = new ArrayList<Map<String, Object>>();
        for (Event event : events.get(kind)) {
            if (segments == null || isInSegments(segments, event.timestamp)) {
                // The stored map is copied, so adding "timestamp" below leaves the recorded event
                // as it was. A "timestamp" key already in the data is overwritten in the copy.
                Map<String, Object> item = new LinkedHashMap<String, Object>(event.data);
                // The time becomes relative to the movie start. For example, an event at 10500
                // with startTimestamp 10000 is written as 500. An event from before the start
                // would be written as a negative number.
                item.put("timestamp", event.timestamp - startTimestamp);
                written.add(item);
            }
        }
        // The file is written even when nothing matched, holding an empty JSON array, and any
        // earlier file at that path is replaced.
        FileUtils.write(new File(path), JsonUtils.GSON.toJson(written), StandardCharsets.UTF_8);
        return written.size();
    }

    private static boolean isInSegments(List<VideoEditor.Segment> segments, long timestamp) {
        for (VideoEditor.Segment segment : segments) {
            // Both ends of a segment count. For example, with a segment from 1000 to 2000, events
            // at exactly 1000 and exactly 2000 are both kept. An event in several segments is
            // still written only once.
            if (timestamp >= segment.start && timestamp <= segment.end) {
                return true;
            }
        }
        return false;
    }
}
