/*
 * Follows the image flow from MainActivity. The picker answers with a 320x240 test image, and the
 * edit screen opens from the intent MainActivity starts next. The box is dragged over part of the
 * image and removal runs. The ShareActivity intent must mark the result as an image and name a new
 * file of the same size.
 */
package com.solvavan.nowatermark.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;

import com.solvavan.nowatermark.R;
import com.solvavan.nowatermark.TestSupport;
import com.solvavan.nowatermark.view.ImageCropView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

public class RemoveImageWatermarkActivityTest extends TestSupport {
    @Test
    public void removeWritesANewImage() throws Exception {
        TestSupport.grantStorage();
        File source = TestSupport.image(new File(Environment.getExternalStorageDirectory(), "Pictures"), "pic.jpg");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.vw_img_remove).performClick();
        // Answers the picker that MainActivity started with the image's file Uri, as a gallery app
        // would.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(source)));
        // Builds the edit screen from the intent MainActivity started after receiving that result.
        RemoveImageWatermarkActivity activity = Robolectric.buildActivity(RemoveImageWatermarkActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        activity.findViewById(R.id.hint_view).performClick();

        // drag the box's top left corner (the image's) to the image's centre
        ImageCropView box = activity.findViewById(R.id.crop_view);
        // Maps the drawable's bounds through the image matrix to find where the image sits in view
        // coordinates, since the view may scale and offset it.
        RectF image = new RectF(box.getDrawable().getBounds());
        box.getImageMatrix().mapRect(image);
        box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, image.left + 1, image.top + 1, 0));
        box.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, image.centerX(), image.centerY(), 0));
        box.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, image.centerX(), image.centerY(), 0));
        activity.findViewById(R.id.remove_btn).performClick();

        Intent share = TestSupport.sharedResult(activity);
        // The default is true, so a missing extra fails the test.
        assertFalse(share.getBooleanExtra("isVideo", true));
        File output = new File(share.getStringExtra("path"));
        // No pic_copy.jpg exists yet, so the first candidate from App.getAvailableFilePath, the
        // name plus _copy, is used.
        assertEquals("pic_copy.jpg", output.getName());
        assertEquals("320,240", TestSupport.probe(output, "stream=width,height"));
    }
}
