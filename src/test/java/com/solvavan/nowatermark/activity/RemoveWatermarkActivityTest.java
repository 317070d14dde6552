/*
 * Tests the video logo removal screen. open() writes a 2 s 320x240 clip, opens the screen and
 * presses start once to dismiss the tip. The tests then move the box and press start again. A
 * moved box must give a same-size output that VideoManager knows. An unmoved box must give the
 * not-modified toast. A deleted source must give the failure toast, with no new activity started
 * and the screen left open.
 */
package com.solvavan.nowatermark.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;

import com.solvavan.nowatermark.R;
import com.solvavan.nowatermark.TestSupport;
import com.solvavan.nowatermark.data.VideoManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class RemoveWatermarkActivityTest extends TestSupport {
    /**
     * These are set by open() and shared by both tests and moveTheBox().
     */
    private File source;
    private RemoveWatermarkActivity activity;
    private View start;

    private void open() throws Exception {
        TestSupport.grantStorage();
        source = TestSupport.video(new File(Environment.getExternalStorageDirectory(), "Movies"), "logo.mp4", 2, 320, 240);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RemoveWatermarkActivity.class).putExtra("video_path", source.getPath());
        activity = Robolectric.buildActivity(RemoveWatermarkActivity.class, intent).setup().get();
        start = activity.findViewById(R.id.btn_start);
        // This first press only hides the tip, as the check below confirms, so edits begin on a
        // later press.
        start.performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.tip).getVisibility());
    }

    private void moveTheBox() {
        View box = activity.findViewById(R.id.cropView);
        // Drags from the view's centre 30 px to the right.
        float x = box.getWidth() / 2f, y = box.getHeight() / 2f;
        box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        box.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x + 30, y, 0));
        box.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x + 30, y, 0));
    }

    @Test
    public void startRemovesTheLogoInTheBox() throws Exception {
        open();
        moveTheBox();
        start.performClick();

        Intent share = TestSupport.sharedResult(activity);
        File output = new File(share.getStringExtra("path"));
        assertEquals("320,240", TestSupport.probe(output, "stream=width,height"));
        assertNotNull(VideoManager.getInstance().findByPath(output.getPath()));
    }

    @Test
    public void startWantsAMovedBoxAndReportsAFailedEdit() throws Exception {
        open();
        // The box has not moved since open(), so start is refused with the not-modified message.
        start.performClick();
        assertEquals(activity.getString(R.string.error_watermark_not_modify), ShadowToast.getTextOfLatestToast());

        moveTheBox();
        // Deleting the source lets the box check pass, so the edit itself is what fails.
        source.delete();
        start.performClick();
        String failed = activity.getString(R.string.error_watermark_fail);
        // The failure is reported after the background work, so the test waits for the toast.
        TestSupport.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }
}
