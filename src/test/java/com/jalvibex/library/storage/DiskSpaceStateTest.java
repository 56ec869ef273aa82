package com.jalvibex.library.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalvibex.library.JalvibexContext;
import com.jalvibex.library.SdkContext;
import com.jalvibex.library.data.DiskMemoryLevel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DiskSpaceStateTest {
    private final JalvibexContext context = JalvibexContext.getInstance();

    private DiskSpaceState measure(int freeBlocks) {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        ShadowStatFs.registerStats(files, 1_000_000, freeBlocks, freeBlocks);
        DiskSpaceState state = new DiskSpaceState();
        state.loadFrom(context);
        return state;
    }

    @Test
    public void writableOnlyWithNormalFreeSpaceAndNoRestriction() {
        context.setContext(RuntimeEnvironment.getApplication());
        int blocksPerMb = 1024 * 1024 / ShadowStatFs.BLOCK_SIZE;
        assertTrue(measure(500 * blocksPerMb).isDiskWritable());

        DiskSpaceState low = measure(100 * blocksPerMb);
        assertEquals(DiskMemoryLevel.Low, low.diskMemoryLevel);
        assertFalse(low.isDiskWritable());
        assertEquals(DiskMemoryLevel.Critical, measure(10 * blocksPerMb).diskMemoryLevel);

        // Killed by its server, the SDK writes nothing from its next start on.
        SdkContext.init(RuntimeEnvironment.getApplication(), null).kill();
        context.setContext(RuntimeEnvironment.getApplication());
        assertFalse(measure(500 * blocksPerMb).isDiskWritable());
    }
}
