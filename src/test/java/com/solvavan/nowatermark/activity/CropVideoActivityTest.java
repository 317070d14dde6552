/*
 * Crops a 2 s 320x240 clip using the 16:9 button and OK. The output reached through the
 * ShareActivity intent must measure 320 by 180, and VideoManager must know it.
 */
package com.solvavan.nowatermark.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.solvavan.nowatermark.R;
import com.solvavan.nowatermark.TestSupport;
import com.solvavan.nowatermark.data.VideoManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

public class CropVideoActivityTest extends TestSupport {
    @Test
    public void okCropsToTheChosenRatio() throws Exception {
        TestSupport.grantStorage();
        File source = TestSupport.video(new File(Environment.getExternalStorageDirectory(), "Movies"), "clip.mp4", 2, 320, 240);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropVideoActivity.class).putExtra("video_path", source.getPath());
        CropVideoActivity activity = Robolectric.buildActivity(CropVideoActivity.class, intent).setup().get();
        activity.findViewById(R.id.btn_169).performClick();
        shadowOf(activity).clickMenuItem(R.id.action_ok);

        Intent share = TestSupport.sharedResult(activity);
        File output = new File(share.getStringExtra("path"));
        // A 16:9 crop at the full width of 320 keeps 320 * 9 / 16 = 180 rows. ffprobe reports them
        // as "width,height".
        assertEquals("320,180", TestSupport.probe(output, "stream=width,height"));
        assertNotNull(VideoManager.getInstance().findByPath(output.getPath()));
    }
}
