package com.jalvibex.library.video;

import com.jalvibex.library.data.VideoInfo;
import com.jalvibex.library.data.VideoInfoItem;
import com.jalvibex.library.resourcestore.ResourceStore;
import com.jalvibex.library.util.DebugLog;

import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.mp4parser.muxer.tracks.AppendTrack;
import org.mp4parser.muxer.tracks.ClippedTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Merges a report's recorded MP4 fragments (their video tracks) into one movie.
 */
public class VideoEditor {

    private static final String LOG_TAG = VideoEditor.class.getSimpleName();

    /** Free space kept besides a copy of the fragments when merging. */
    private static final long DISK_MARGIN_BYTES = 20L * 1024 * 1024;

    /** A stretch of wall-clock time the movie shows, ms since the epoch. */
    public static class Segment {
        public final long start;
        public final long end;

        public Segment(long start, long end) {
            this.start = start;
            this.end = end;
        }
    }

    public static class MovieInfo {
        /** Wall-clock start and end of the movie, ms since the epoch. */
        public long startTimestamp;
        public long endTimestamp;
        public final List<Segment> segments = new ArrayList<Segment>();
        /** Whether the movie file was written. */
        public boolean hasVideo;

        /** The movie's length in ms. */
        public long getTime() {
            return endTimestamp - startTimestamp;
        }
    }

    private static class Fragment {
        final Track track;
        final long start;
        final long durationMs;

        Fragment(Track track, long start, long durationMs) {
            this.track = track;
            this.start = start;
            this.durationMs = durationMs;
        }
    }

    /** True when the fragments' disk has no room for their merged copy and a margin. */
    public static boolean isDiskMemoryCritical(String[] fragmentFiles, VideoInfo videoInfo) {
        long needed = DISK_MARGIN_BYTES;
        File dir = null;
        for (String fragmentFile : fragmentFiles) {
            File file = new File(fragmentFile);
            needed += file.length();
            dir = file.getParentFile();
        }
        return dir != null && dir.getUsableSpace() < needed;
    }

    /**
     * Appends the fragments in time order and cuts the start, at the first key frame from which
     * at most maxDurationMs is left, into outFile. After an NDK crash an unreadable fragment (one
     * the crash left unfinished) is skipped.
     */
    public MovieInfo mergeAndTrimFromStart(String[] fragmentFiles, String outFile, long maxDurationMs, VideoInfo videoInfo, boolean isNdkCrash) throws IOException {
        List<Fragment> fragments = load(fragmentFiles, videoInfo, isNdkCrash);
        long durationMs = 0;
        for (Fragment fragment : fragments) {
            durationMs += fragment.durationMs;
        }
        return write(fragments, outFile, Math.max(0, durationMs - maxDurationMs));
    }

    /**
     * Fallback: appends the newest whole fragments that fit in maxDurationMs (at least one),
     * skipping unreadable ones. If that fails too, the movie has no video, and its segments are
     * the fragments' recorded times.
     */
    public MovieInfo mergeFragments(String[] fragmentFiles, String outFile, long maxDurationMs, VideoInfo videoInfo) {
        try {
            List<Fragment> fragments = load(fragmentFiles, videoInfo, true);
            int first = fragments.size();
            long durationMs = 0;
            while (first > 0 && (first == fragments.size() || durationMs + fragments.get(first - 1).durationMs <= maxDurationMs)) {
                durationMs += fragments.get(--first).durationMs;
            }
            return write(fragments.subList(first, fragments.size()), outFile, 0);
        } catch (Exception ex) {
            DebugLog.error(LOG_TAG, "Failed to merge fragments", ex);
            MovieInfo movieInfo = new MovieInfo();
            for (String key : videoInfo.getKeys()) {
                VideoInfoItem item = videoInfo.get(key);
                if (item != null && item.DurationMs != null) {
                    movieInfo.segments.add(new Segment(item.TimestampMs, item.TimestampMs + item.DurationMs));
                }
            }
            setTimestamps(movieInfo);
            return movieInfo;
        }
    }

    /** The fragments' video tracks in time order. */
    private static List<Fragment> load(String[] fragmentFiles, VideoInfo videoInfo, boolean skipUnreadable) throws IOException {
        List<Fragment> fragments = new ArrayList<Fragment>();
        for (String fragmentFile : fragmentFiles) {
            try {
                Track track = null;
                for (Track candidate : MovieCreator.build(fragmentFile).getTracks()) {
                    if ("vide".equals(candidate.getHandler())) {
                        track = candidate;
                    }
                }
                if (track == null) {
                    throw new IOException("No video track in " + fragmentFile);
                }
                VideoInfoItem item = videoInfo.get(fragmentFile);
                long start = item != null ? item.TimestampMs : ResourceStore.getFragmentTimestamp(fragmentFile);
                fragments.add(new Fragment(track, start, track.getDuration() * 1000 / track.getTrackMetaData().getTimescale()));
            } catch (IOException | RuntimeException ex) {
                if (!skipUnreadable) {
                    throw ex;
                }
                DebugLog.warn(LOG_TAG, "Skipped unreadable fragment " + fragmentFile + ": " + ex);
            }
        }
        Collections.sort(fragments, new Comparator<Fragment>() {
            @Override
            public int compare(Fragment a, Fragment b) {
                return Long.compare(a.start, b.start);
            }
        });
        return fragments;
    }

    /** Writes the fragments from the first key frame at or after cutMs (else the last one). */
    private static MovieInfo write(List<Fragment> fragments, String outFile, long cutMs) throws IOException {
        MovieInfo movieInfo = new MovieInfo();
        if (fragments.isEmpty()) {
            return movieInfo;
        }
        Track[] tracks = new Track[fragments.size()];
        for (int i = 0; i < tracks.length; i++) {
            tracks[i] = fragments.get(i).track;
        }
        Track track = new AppendTrack(tracks);
        try {
            long timescale = track.getTrackMetaData().getTimescale();
            long[] durations = track.getSampleDurations();
            long[] syncSamples = track.getSyncSamples();
            int from = 0;
            long fromTime = 0;
            long time = 0;
            for (int i = 0; i < durations.length; time += durations[i++]) {
                if (syncSamples == null || Arrays.binarySearch(syncSamples, i + 1) >= 0) {
                    from = i;
                    fromTime = time;
                    if (time * 1000 / timescale >= cutMs) {
                        break;
                    }
                }
            }
            Movie movie = new Movie();
            movie.addTrack(from == 0 ? track : new ClippedTrack(track, from, durations.length));
            FileOutputStream out = new FileOutputStream(outFile);
            try {
                new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
            } finally {
                out.close();
            }
            cutMs = fromTime * 1000 / timescale;
        } finally {
            track.close();
        }
        long offset = 0;
        for (Fragment fragment : fragments) {
            long skippedMs = Math.max(0, cutMs - offset);
            offset += fragment.durationMs;
            if (skippedMs < fragment.durationMs) {
                movieInfo.segments.add(new Segment(fragment.start + skippedMs, fragment.start + fragment.durationMs));
            }
        }
        setTimestamps(movieInfo);
        movieInfo.hasVideo = true;
        return movieInfo;
    }

    private static void setTimestamps(MovieInfo movieInfo) {
        for (Segment segment : movieInfo.segments) {
            if (movieInfo.startTimestamp == 0 || segment.start < movieInfo.startTimestamp) {
                movieInfo.startTimestamp = segment.start;
            }
            movieInfo.endTimestamp = Math.max(movieInfo.endTimestamp, segment.end);
        }
    }
}
