/*
 * Drives the share screen end to end under Robolectric. It registers five fake video share
 * targets, saves a clip through VideoManager and opens ShareActivity on its path. It checks that
 * the target grid shows three targets and a "more" cell, and that the dialog behind "more" lists
 * the fifth target. Sharing to that target sends an ACTION_SEND intent carrying the file and
 * finishes the activity. A second ShareActivity on the same intent must then list that target
 * first, and its play, rename and share actions must follow the renamed file.
 */
package com.solvavan.nowatermark.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solvavan.nowatermark.App;
import com.solvavan.nowatermark.R;
import com.solvavan.nowatermark.TestSupport;
import com.solvavan.nowatermark.data.VideoManager;
import com.solvavan.nowatermark.transfer.ShareManagerTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

public class ShareActivityTest extends TestSupport {
    /**
     * The grid fills in asynchronously, so this waits until the RecyclerView inside the
     * R.id.facebook container holds exactly four cells; a test that registers a different number
     * of targets would wait forever here.
     */
    private static RecyclerView targets(ShareActivity activity) throws Exception {
        ViewGroup shareView = activity.findViewById(R.id.facebook);
        TestSupport.waitFor(() -> ((ViewGroup) shareView.getChildAt(0)).getChildCount() == 4);
        return (RecyclerView) shareView.getChildAt(0);
    }

    /**
     * The position counts laid-out child views of the list, not adapter positions, so it only
     * works while every wanted row is on screen.
     */
    private static String label(ViewGroup list, int position, int id) {
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    @Test
    public void sharedTargetIsListedFirstNextTime() throws Exception {
        TestSupport.grantStorage();
        for (String name : new String[]{"a", "b", "c", "d", "e"}) {
            ShareManagerTest.addTarget("app." + name, "app." + name + ".Send", name, "video/*");
        }
        File video = TestSupport.video(App.instance.getOutputDirectory(), "clip.mp4", 1, 160, 120);
        VideoManager.getInstance().addFile(video);
        Intent intent = new Intent(App.instance, ShareActivity.class).putExtra("path", video.getPath());
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        RecyclerView cells = targets(activity);
        // Expected text is "abc" followed by the "more" string: targets a, b and c in registration
        // order, then the "more" cell in the fourth slot.
        assertEquals("abc" + activity.getString(R.string.more), label(cells, 0, R.id.title)
                + label(cells, 1, R.id.title) + label(cells, 2, R.id.title) + label(cells, 3, R.id.title));

        // The fourth cell is the "more" cell; clicking it opens the dialog that getLatestDialog
        // returns.
        cells.getChildAt(3).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView more = dialog.findViewById(R.id.rv_share);
        TestSupport.waitFor(() -> more.getChildCount() == 2);
        assertEquals("e", label(more, 1, R.id.tv_label));
        more.getChildAt(1).performClick();
        // Robolectric records started activities, and getNextStartedActivity pops the oldest one
        // not yet read.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("app.e.Send", sent.getComponent().getClassName());
        assertTrue(sent.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(video.getPath()));
        assertTrue(activity.isFinishing());

        // A fresh activity on the same intent; the target just used, "e", must now be in the first
        // cell.
        activity = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        assertEquals("e", label(targets(activity), 0, R.id.title));
        activity.findViewById(R.id.play_video).performClick();
        assertEquals(video.getPath(), shadowOf(activity).getNextStartedActivity().getStringExtra("video_path"));
        activity.findViewById(R.id.modify_name).performClick();
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_dialog_content)).setText("holiday");
        dialog.findViewById(R.id.btn_dialog_confirm).performClick();
        // The new name is given without an extension and the file must still end in ".mp4" in the
        // same directory.
        File renamed = new File(video.getParent(), "holiday.mp4");
        assertTrue(renamed.exists());
        // Sharing again from the first cell must carry the renamed path, so the activity's path
        // follows the rename.
        targets(activity).getChildAt(0).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(renamed.getPath()));
    }
}
