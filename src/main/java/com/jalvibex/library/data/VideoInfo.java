package com.jalvibex.library.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/** The video fragments of a report, keyed by fragment file path, and the report's bundle id. */
public class VideoInfo {

    private final String bundleId;

    private final Map<String, VideoInfoItem> items = new LinkedHashMap<String, VideoInfoItem>();

    public VideoInfo(String bundleId) {
        this.bundleId = bundleId;
    }

    public String getBundleId() {
        return bundleId;
    }

    public ArrayList<String> getKeys() {
        return new ArrayList<String>(items.keySet());
    }

    public VideoInfoItem get(String key) {
        return items.get(key);
    }

    public void put(String key, VideoInfoItem item) {
        items.put(key, item);
    }
}
