package com.jalvibex.library.data;

public enum DiskMemoryLevel {
    Normal,
    Low,
    Critical;

    // Null (not measured yet) is not normal.
    public static boolean isNormal(DiskMemoryLevel level) {
        return level == Normal;
    }
}
