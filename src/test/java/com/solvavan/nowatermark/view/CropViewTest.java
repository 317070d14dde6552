/*
 * Checks the crop rectangle CropView reports in source pixels after layout in a square 400x400
 * view or a wide one. The full-source box must stay inside the source with even sides, a source
 * given after a first layout is fitted on the next one, and a drag of the bottom edge maps view
 * pixels back to source rows.
 */
package com.solvavan.nowatermark.view;

import static org.junit.Assert.assertArrayEquals;

import android.view.MotionEvent;
import android.view.View;

import com.solvavan.nowatermark.TestSupport;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class CropViewTest extends TestSupport {
    /**
     * Forces an exact size with EXACTLY specs and lays the view out at the origin, as a parent
     * would.
     */
    private static void layout(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    /**
     * Sets the source before the first 400x400 layout, so the rectangle returned is the untouched
     * full-source box.
     */
    private static int[] fullBox(int width, int height) {
        CropView view = new CropView(RuntimeEnvironment.getApplication());
        view.setSource(width, height);
        layout(view, 400, 400);
        return view.getCropRect();
    }

    @Test
    public void cropRectStaysInsideTheSourceWithEvenSides() {
        // 564x1000 shows 225 px wide (225.6 cut down): its height maps to 1002 source pixels
        assertArrayEquals(new int[]{0, 0, 564, 1000}, fullBox(564, 1000));
        // 641x480 maps to 641x479
        assertArrayEquals(new int[]{0, 0, 640, 478}, fullBox(641, 480));
    }

    @Test
    public void aSourceSetAfterLayoutIsFittedOnTheNextLayout() {
        CropView view = new CropView(RuntimeEnvironment.getApplication());
        layout(view, 400, 400);
        // The second layout at the same size is what fits the new source, giving the whole
        // 640x480.
        view.setSource(640, 480);
        layout(view, 400, 400);
        assertArrayEquals(new int[]{0, 0, 640, 480}, view.getCropRect());
    }

    @Test
    public void aWideViewFitsA43SourceToItsHeight() {
        // 640x480 shows 400x300 in the middle of an 800x300 view; its bottom edge dragged to
        // three quarters of the height keeps the top 360 rows
        CropView view = new CropView(RuntimeEnvironment.getApplication());
        view.setSource(640, 480);
        layout(view, 800, 300);
        // Touch points are view pixels: y 295 lies near the bottom edge of the image shown over
        // rows 0 to 300, and y 225 is three quarters of 300; three quarters of 480 source rows is
        // 360.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, 295, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 400, 225, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 400, 225, 0));
        assertArrayEquals(new int[]{0, 0, 640, 360}, view.getCropRect());
    }
}
