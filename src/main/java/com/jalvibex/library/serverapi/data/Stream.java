/*
 * Describes one file of a bundle: its name, its type as a string, its filename, and optional
 * video, log or free-form attributes. The nested enum lists the kinds of file, and VideoAttrs
 * carries a video's width, height and frame rate.
 */
package com.jalvibex.library.serverapi.data;

import java.util.Map;

/** One file of a bundle as its manifest lists it. */
public class Stream {

    public enum Type { Video, Screenshot, CustomAttachment, Touch, Traces, Events, Log, InternalLog, Network, Crash }

    public static class VideoAttrs {
        public int width;
        public int height;
        public int fps;

        public VideoAttrs(int width, int height, int fps) {
            this.width = width;
            this.height = height;
            this.fps = fps;
        }
    }

    public String name;
    public String type;
    public String filename;
    public VideoAttrs video_attrs;
    public Map<String, Object> attrs;
    public LogAttrs log_attrs;
}
