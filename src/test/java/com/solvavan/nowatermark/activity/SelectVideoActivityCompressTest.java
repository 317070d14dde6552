/*
 * Goes from MainActivity's compress entry to ShareActivity. A 3 s 640x480 clip is written and
 * picked in the grid. The picker must close and start ShareActivity with the compress type and a
 * smaller output. That screen must show both sizes, and confirming delete must remove the source.
 */
package com.solvavan.nowatermark.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.text.format.Formatter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solvavan.nowatermark.R;
import com.solvavan.nowatermark.TestSupport;
import com.solvavan.nowatermark.data.VideoListManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

public class SelectVideoActivityCompressTest extends TestSupport {
    @Test
    public void compressShowsBothSizesAndDeletesTheOriginal() throws Exception {
        TestSupport.grantStorage();
        File source = TestSupport.video(new File(Environment.getExternalStorageDirectory(), "Movies"), "big.mp4", 3, 640, 480);
        // Clears the static VideoListManager instance so the list is built again and includes the
        // clip just written.
        ReflectionHelpers.setStaticField(VideoListManager.class, "instance", null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tv_compress).performClick();
        SelectVideoActivity picker = Robolectric.buildActivity(SelectVideoActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView grid = picker.findViewById(R.id.grid);
        // The grid fills in the background. One child means the single clip.
        TestSupport.waitFor(() -> grid.getChildCount() == 1);
        grid.getChildAt(0).performClick();

        TestSupport.waitFor(picker::isFinishing);
        Intent intent = shadowOf(picker).getNextStartedActivity();
        assertEquals(ShareActivity.TYPE_COMPRESS, intent.getIntExtra("type", 0));
        File output = new File(intent.getStringExtra("path"));
        assertTrue(output.length() > 0 && output.length() < source.length());
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        // Both sizes are compared as Formatter strings, so they must match the screen's text
        // exactly, unit included.
        assertEquals(Formatter.formatFileSize(share, source.length()), ((TextView) share.findViewById(R.id.origin)).getText().toString());
        assertEquals(Formatter.formatFileSize(share, output.length()), ((TextView) share.findViewById(R.id.compress)).getText().toString());
        share.findViewById(R.id.delete).performClick();
        // The delete button opens a confirmation dialog, and the source is removed only after its
        // OK button.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_ok).performClick();
        assertFalse(source.exists());
    }
}
