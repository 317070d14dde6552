/*
 * Tests the paste-a-link screen from parsing to deletion. Before each test, the download, database
 * and network singletons are cleared by reflection and the active network is set to Wi-Fi. Setup
 * then waits until the start-up remote config has saved "parser_url" and starts TaskActivity. Each
 * test types text into the link field and clicks parse. A served page with a video must become one
 * task row, downloaded under the page title, that opens a preview and can be deleted. A page
 * without a video must yield a parse-failed toast and no row.
 */
package com.solvavan.nowatermark.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solvavan.nowatermark.App;
import com.solvavan.nowatermark.R;
import com.solvavan.nowatermark.TestSupport;
import com.solvavan.nowatermark.dao.DaoManager;
import com.solvavan.nowatermark.data.NetworkHelper;
import com.solvavan.nowatermark.data.download.DownloadManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

public class TaskActivityTest extends TestSupport {
    /**
     * Rebuilt in start for every test, after the singletons are reset.
     */
    private TaskActivity activity;

    @Before
    public void start() throws Exception {
        // A download manager (and its database) of this test's app, on Wi-Fi.
        ReflectionHelpers.setStaticField(DownloadManager.class, "instance", null);
        ReflectionHelpers.setStaticField(DaoManager.class, "instance", null);
        ReflectionHelpers.setStaticField(NetworkHelper.class, "instance", null);
        // Wi-Fi is set before the activity starts; on a mobile network a new download task waits
        // instead of running, as DownloadManagerTest shows.
        shadowOf((ConnectivityManager) App.instance.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The parser's address comes with the remote config fetched at start.
        TestSupport.waitFor(() -> App.instance.getSharedPreferences("task", Context.MODE_PRIVATE).contains("parser_url"));
        // setup() takes the activity through create, start and resume, so its views are ready for
        // clicks.
        activity = Robolectric.buildActivity(TaskActivity.class).setup().get();
    }

    /**
     * The parse button reads whatever the link field holds at click time, so the text must be set
     * first.
     */
    private void paste(String text) {
        ((EditText) activity.findViewById(R.id.et_link)).setText(text);
        activity.findViewById(R.id.btn_parse).performClick();
    }

    @Test
    public void pastedLinkIsDownloaded() throws Exception {
        // A lone space counts as empty input and yields the task_empty toast instead of a request.
        paste(" ");
        assertEquals(activity.getString(R.string.task_empty), ShadowToast.getTextOfLatestToast());

        // The page refers to its video by a relative src, and its title "clip8" becomes the name
        // of the saved file.
        File video = TestSupport.video(TestSupport.www, "job8.mp4", 1, 160, 120);
        Files.writeString(new File(TestSupport.www, "job8.html").toPath(),
                "<html><title>clip8</title><body><video src=\"job8.mp4\"></video></body></html>");
        // The link sits inside surrounding words, so the activity has to pick the URL out of the
        // pasted sentence.
        paste("Look at this: " + TestSupport.server.url() + "job8.html shared from the app");
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Downloading is asynchronous; this waits for one row whose state text equals the
        // task_done string.
        TestSupport.waitFor(() -> list.getChildCount() == 1
                && activity.getString(R.string.task_done).equals(((TextView) list.getChildAt(0).findViewById(R.id.state)).getText().toString()));
        TextView title = list.getChildAt(0).findViewById(R.id.title);
        assertEquals("clip8", title.getText().toString());
        // The saved file is named after the page title plus ".mp4", and its bytes must equal the
        // served video's.
        File saved = new File(App.instance.getOutputDirectory(), "clip8.mp4");
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(saved.toPath()));

        // Clicking the row starts VideoPreviewActivity with the file's absolute path under
        // "video_path".
        list.getChildAt(0).performClick();
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(saved.getAbsolutePath(), preview.getStringExtra("video_path"));

        // Delete asks for confirmation; only after btn_dialog_ok is clicked are the row and the
        // file removed.
        list.getChildAt(0).findViewById(R.id.delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_ok).performClick();
        TestSupport.waitFor(() -> list.getChildCount() == 0);
        assertFalse(saved.exists());
    }

    @Test
    public void pageWithoutVideoShowsError() throws Exception {
        // The page has a title but no video element, so parsing has nothing to download.
        Files.writeString(new File(TestSupport.www, "novideo.html").toPath(), "<html><title>text</title><p>no video</p></html>");
        paste(TestSupport.server.url() + "novideo.html");
        String failed = activity.getString(R.string.task_parse_failed);
        TestSupport.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        // After the failure no task was added, so the adapter holds zero items.
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }
}
