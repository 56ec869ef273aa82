/*
 * Snapshots the restriction flag and disk memory level from the context in loadFrom.
 * isDiskWritable then needs a normal level and no restriction, and it reflects only the most
 * recent load.
 */
package com.jalvibex.library.storage;

import com.jalvibex.library.JalvibexContext;
import com.jalvibex.library.data.DiskMemoryLevel;

public class DiskSpaceState {
    public DiskMemoryLevel diskMemoryLevel;
    public boolean restricted;

    public void loadFrom(JalvibexContext context) {
        restricted = context.isRestricted();
        diskMemoryLevel = context.getDiskMemoryLevel();
    }

    public boolean isDiskWritable() {
        return DiskMemoryLevel.isNormal(diskMemoryLevel) && !restricted;
    }
}
