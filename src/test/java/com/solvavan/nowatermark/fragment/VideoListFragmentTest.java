/*
 * Exercises the saved-videos page of MainActivity. Each test clears the DaoManager and
 * VideoManager singletons by reflection, registers one clip made by TestSupport.video in the
 * output folder, opens page 1 and waits for the list to show it. The first test walks the row
 * actions in turn (preview, rename, share, cut, compress, delete) and checks the started intents,
 * toasts and files. The second checks how repeated compressions of one clip are named and that
 * destroying the activity ends a running compression. assertStarted pops and checks the next
 * started intent, and text reads labels of the first row.
 */
package com.solvavan.nowatermark.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.solvavan.nowatermark.App;
import com.solvavan.nowatermark.R;
import com.solvavan.nowatermark.TestSupport;
import com.solvavan.nowatermark.activity.CutVideoActivity;
import com.solvavan.nowatermark.activity.MainActivity;
import com.solvavan.nowatermark.activity.ShareActivity;
import com.solvavan.nowatermark.activity.VideoPreviewActivity;
import com.solvavan.nowatermark.dao.DaoManager;
import com.solvavan.nowatermark.data.VideoManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

public class VideoListFragmentTest extends TestSupport {
    @Test
    public void savedVideoActions() throws Exception {
        TestSupport.grantStorage();
        ReflectionHelpers.setStaticField(DaoManager.class, "instance", null);
        ReflectionHelpers.setStaticField(VideoManager.class, "instance", null);
        File dir = App.instance.getOutputDirectory();
        VideoManager.getInstance().addFile(TestSupport.video(dir, "clip.mp4", 1, 160, 120));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(1);
        RecyclerView list = main.findViewById(R.id.recycler_view);
        // Rows can appear after setup returns, so the test polls until the single clip is listed
        // instead of asserting at once.
        TestSupport.waitFor(() -> list.getChildCount() == 1);

        list.getChildAt(0).performClick();
        assertStarted(main, VideoPreviewActivity.class, "video_path", new File(dir, "clip.mp4"));

        // The view with id play opens the rename dialog here; typing holiday and confirming
        // renames the file to holiday.mp4 in the same folder, which the cut step below relies on.
        list.getChildAt(0).findViewById(R.id.play).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.et_dialog_content)).setText("holiday");
        rename.findViewById(R.id.btn_dialog_confirm).performClick();
        File holiday = new File(dir, "holiday.mp4");
        // The name label changes only once the rename has gone through, so the wait is on the row
        // text rather than on the file.
        TestSupport.waitFor(() -> "holiday.mp4".equals(text(list, R.id.name)));
        assertEquals("00:01", text(list, R.id.duration));
        assertEquals(main.getString(R.string.rename_ok), ShadowToast.getTextOfLatestToast());

        list.getChildAt(0).findViewById(R.id.share).performClick();
        Dialog share = ShadowDialog.getLatestDialog();
        assertTrue(share.isShowing() && share.findViewById(R.id.rv_share) != null);

        // Fragment index 1 matches page 1 of the pager; the instance is needed to read its private
        // popupWindow, and the field is read again after each edit click since it may then hold
        // another window.
        VideoListFragment fragment = (VideoListFragment) main.getSupportFragmentManager().getFragments().get(1);
        list.getChildAt(0).findViewById(R.id.edit).performClick();
        PopupWindow popup = ReflectionHelpers.getField(fragment, "popupWindow");
        popup.getContentView().findViewById(R.id.tv_cut).performClick();
        assertStarted(main, CutVideoActivity.class, "videoPath", holiday);

        list.getChildAt(0).findViewById(R.id.edit).performClick();
        popup = ReflectionHelpers.getField(fragment, "popupWindow");
        popup.getContentView().findViewById(R.id.tv_compress).performClick();
        // Compressing holiday.mp4 writes holiday_copy.mp4 beside it, adds a second row and opens
        // ShareActivity with that path and TYPE_COMPRESS.
        File copy = new File(dir, "holiday_copy.mp4");
        TestSupport.waitFor(() -> list.getChildCount() == 2);
        Intent result = assertStarted(main, ShareActivity.class, "path", copy);
        assertEquals(ShareActivity.TYPE_COMPRESS, result.getIntExtra("type", 0));

        // The new copy is row 0, so deleting that row and confirming removes holiday_copy.mp4
        // while holiday.mp4 stays and the list shrinks back to one.
        list.getChildAt(0).findViewById(R.id.delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_ok).performClick();
        TestSupport.waitFor(() -> list.getChildCount() == 1);
        assertFalse(copy.exists());
        assertTrue(holiday.exists());
        assertEquals(main.getString(R.string.delete_ok), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void compressionsKeepEachResultAndStopWithTheScreen() throws Exception {
        TestSupport.grantStorage();
        ReflectionHelpers.setStaticField(DaoManager.class, "instance", null);
        ReflectionHelpers.setStaticField(VideoManager.class, "instance", null);
        File dir = App.instance.getOutputDirectory();
        VideoManager.getInstance().addFile(TestSupport.video(dir, "clip.mp4", 1, 160, 120));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(1);
        RecyclerView list = main.findViewById(R.id.recycler_view);
        TestSupport.waitFor(() -> list.getChildCount() == 1);
        VideoListFragment fragment = (VideoListFragment) main.getSupportFragmentManager().getFragments().get(1);

        // the second compression of the clip gets a name of its own, and the first result stays
        compress(fragment, list, 0);
        // The first run writes clip_copy.mp4; the second, with that name taken, writes
        // clip_copy2.mp4, and both files are checked after the second run so an overwrite would be
        // caught.
        File copy = new File(TestSupport.sharedResult(main).getStringExtra("path"));
        TestSupport.waitFor(() -> list.getChildCount() == 2);
        // After the first copy took row 0, position 1 holds clip.mp4 again, so this compresses the
        // same source a second time.
        compress(fragment, list, 1);
        assertEquals(new File(dir, "clip_copy2.mp4").getPath(), TestSupport.sharedResult(main).getStringExtra("path"));
        assertEquals(new File(dir, "clip_copy.mp4"), copy);
        assertTrue(copy.length() > 0);

        // closing the screen mid-compression cancels it and drops the fragment's listener
        compress(fragment, list, 0);
        // Read right after the click, while the task runs, so the test can wait for it to reach
        // FINISHED once the activity is destroyed.
        AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(fragment, "compressTask");
        controller.destroy();
        TestSupport.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertTrue(((List<?>) ReflectionHelpers.getField(VideoManager.getInstance(), "listeners")).isEmpty());
    }

    /**
     * Calls onEdit directly with the row view and position instead of clicking the edit button,
     * then picks compress in the popup that call opened.
     */
    private static void compress(VideoListFragment fragment, RecyclerView list, int position) {
        fragment.onEdit(list.getChildAt(position), position);
        PopupWindow popup = ReflectionHelpers.getField(fragment, "popupWindow");
        popup.getContentView().findViewById(R.id.tv_compress).performClick();
    }

    /**
     * Pops the next intent the activity started, checks its target class and that the named extra
     * holds the file's absolute path, and returns it for further checks; with no started intent,
     * getComponent fails on null.
     */
    private static Intent assertStarted(MainActivity main, Class<?> screen, String extra, File file) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(file.getAbsolutePath(), intent.getStringExtra(extra));
        return intent;
    }

    /**
     * Always reads row 0, which is the renamed clip in the first test.
     */
    private static String text(RecyclerView list, int id) {
        return ((TextView) list.getChildAt(0).findViewById(id)).getText().toString();
    }
}
