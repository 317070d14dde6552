/*
 * Drives the picker reached from MainActivity's cut entry over three files: a 2 s beach clip in
 * Movies, a 1 s cat clip in DCIM/Camera that is 5 s newer, and an empty broken.mp4. The grid
 * labels are durations, so they identify the clips. The default order puts the newer 00:01 first,
 * and the second sort option reverses it. A search for cat leaves only its clip. Choosing the
 * Movies folder leaves the beach clip, and clicking it starts CutVideoActivity with its absolute
 * path.
 */
package com.solvavan.nowatermark.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.solvavan.nowatermark.R;
import com.solvavan.nowatermark.TestSupport;
import com.solvavan.nowatermark.data.VideoListManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SelectVideoActivityTest extends TestSupport {
    @Test
    public void picksAVideoFromAFolder() throws Exception {
        TestSupport.grantStorage();
        File root = Environment.getExternalStorageDirectory();
        File beach = TestSupport.video(new File(root, "Movies"), "beach.mp4", 2, 160, 120);
        // Five seconds newer than the beach clip, so the default order puts it first.
        TestSupport.video(new File(root, "DCIM/Camera"), "cat.mp4", 1, 160, 120).setLastModified(beach.lastModified() + 5000);
        // An empty file with an mp4 name. The grid must still list only the two real clips.
        new File(root, "Movies/broken.mp4").createNewFile();
        // Clears the static VideoListManager instance so the list is built from the files just
        // written.
        ReflectionHelpers.setStaticField(VideoListManager.class, "instance", null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tv_cut).performClick();
        SelectVideoActivity activity = Robolectric.buildActivity(SelectVideoActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView grid = activity.findViewById(R.id.grid);
        TestSupport.waitFor(() -> texts(grid, R.id.video_name).equals(List.of("00:01", "00:02")));

        shadowOf(activity).clickMenuItem(R.id.action_sort);
        AlertDialog sort = (AlertDialog) ShadowDialog.getLatestDialog();
        // Selects the sort option at position 1, with id 1 and no item view, then confirms with
        // the positive button.
        sort.getListView().performItemClick(null, 1, 1);
        sort.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> texts(grid, R.id.video_name).equals(List.of("00:02", "00:01")));

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // Expands the search view first. Passing true submits the query.
        search.setIconified(false);
        search.setQuery("cat", true);
        TestSupport.waitFor(() -> texts(grid, R.id.video_name).equals(List.of("00:01")));

        activity.findViewById(R.id.folder_toggle).performClick();
        RecyclerView folders = activity.findViewById(R.id.group_list);
        // The order of the three folder rows is not fixed, so rows are found by their names.
        TestSupport.waitFor(() -> folders.getVisibility() == View.VISIBLE && folders.getChildCount() == 3);
        List<String> names = texts(folders, R.id.group_name);
        // Movies holds beach.mp4 and broken.mp4, yet the count is 1.
        assertEquals("1 videos", texts(folders, R.id.group_count).get(names.indexOf("Movies")));
        folders.getChildAt(names.indexOf("Movies")).performClick();
        TestSupport.waitFor(() -> folders.getVisibility() == View.GONE && texts(grid, R.id.video_name).equals(List.of("00:02")));
        // After a folder is chosen, the count label shows that folder's name.
        assertEquals("Movies", ((TextView) activity.findViewById(R.id.count)).getText().toString());

        grid.getChildAt(0).performClick();
        Intent cut = shadowOf(activity).getNextStartedActivity();
        assertEquals(CutVideoActivity.class.getName(), cut.getComponent().getClassName());
        // The cut screen receives the path under the key videoPath, the same key
        // CutVideoActivityTest sends.
        assertEquals(beach.getAbsolutePath(), cut.getStringExtra("videoPath"));
    }

    /**
     * Reads the text view with the given id from each attached row, in child order. Rows scrolled
     * off screen are not included.
     */
    private static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }
}
