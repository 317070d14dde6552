package com.solvavan.nowatermark.view;

import static org.junit.Assert.assertArrayEquals;

import android.view.View;

import com.solvavan.nowatermark.TestSupport;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class CropViewTest extends TestSupport {
    private static int[] fullBox(int width, int height) {
        CropView view = new CropView(RuntimeEnvironment.getApplication());
        view.setSouce(width, height);
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 400);
        return view.getCropRect();
    }

    @Test
    public void cropRectStaysInsideTheSourceWithEvenSides() {
        // 564x1000 shows 225 px wide (225.6 cut down): its height maps to 1002 source pixels
        assertArrayEquals(new int[]{0, 0, 564, 1000}, fullBox(564, 1000));
        // 641x480 maps to 641x479
        assertArrayEquals(new int[]{0, 0, 640, 478}, fullBox(641, 480));
    }
}
