/*
 * Checks two App behaviours. getAvailableFilePath picks an unused name in the output directory.
 * getChannel reads a number stored in the manifest metadata and returns it as text.
 */
package com.solvavan.nowatermark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

public class AppTest extends TestSupport {
    @Test
    public void availablePathTriesCopyThenCopy2ThenTheTime() throws Exception {
        File dir = App.instance.getOutputDirectory();
        // Neither candidate exists yet, so the first choice is the name plus _copy and the suffix.
        // Creating that file pushes the next call on to _copy2.
        File first = new File(App.getAvailableFilePath("clip", ".mp4"));
        assertEquals(new File(dir, "clip_copy.mp4"), first);
        first.createNewFile();
        File second = new File(App.getAvailableFilePath("clip", ".mp4"));
        assertEquals(new File(dir, "clip_copy2.mp4"), second);
        second.createNewFile();
        // Read before the call, so the time in the third name can be bounded on both sides.
        long before = System.currentTimeMillis();
        File third = new File(App.getAvailableFilePath("clip", ".mp4"));
        assertEquals(dir, third.getParentFile());
        // The third name is the bare millisecond time plus the suffix, so removing ".mp4" must
        // leave a parseable long.
        long time = Long.parseLong(third.getName().replace(".mp4", ""));
        assertTrue(time >= before && time <= System.currentTimeMillis());
    }

    @Test
    public void aNumericChannelIsReadAsItsNumber() {
        shadowOf(App.instance.getPackageManager()).getInternalMutablePackageInfo(App.instance.getPackageName())
                .applicationInfo.metaData.putInt("UMENG_CHANNEL", 7);
        // Sets the field channel back to null before calling getChannel, so the result has to come
        // from the metadata put just above.
        ReflectionHelpers.setField(App.instance, "channel", null);
        assertEquals("7", App.instance.getChannel());
    }
}
