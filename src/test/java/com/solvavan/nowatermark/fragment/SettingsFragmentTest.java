/*
 * Drives the settings page of MainActivity under Robolectric and checks each row in turn: output
 * path, cache size and clearing, update check, feedback, the group row and the Wi-Fi-only switch.
 * The 300000-byte cached file and the version reply on the test server are put in place before the
 * activity is built. The main looper is idled after switching to page 2 so the settings fragment's
 * views exist before they are read.
 */
package com.solvavan.nowatermark.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.solvavan.nowatermark.App;
import com.solvavan.nowatermark.R;
import com.solvavan.nowatermark.TestSupport;
import com.solvavan.nowatermark.activity.MainActivity;
import com.solvavan.nowatermark.data.download.DownloadManager;
import com.solvavan.nowatermark.transfer.FileUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class SettingsFragmentTest extends TestSupport {
    /**
     * Reads the text of the child with id value inside one settings row; the rows share that inner
     * id, so only the row id tells them apart.
     */
    private static String value(MainActivity activity, int item) {
        return ((TextView) activity.findViewById(item).findViewById(R.id.value)).getText().toString();
    }

    @Test
    public void eachSettingDoesItsJob() throws Exception {
        TestSupport.grantStorage();
        File cached = new File(App.instance.getTempDirectory(), "nw_temp_cut.mp4");
        Files.write(cached.toPath(), new byte[300000]);
        TestSupport.server.publish("version/v1.0/android/com.solvavan.nowatermark",
                "{\"version_name\":\"2.0\",\"version_code\":2,\"download_url\":\"http://127.0.0.1/a.apk\"}");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(App.instance.getOutputDirectory().getAbsolutePath(),
                ((TextView) activity.findViewById(R.id.tv_path)).getText().toString());
        assertEquals(FileUtils.formatSize(300000), value(activity, R.id.item_cache));
        activity.findViewById(R.id.item_cache).performClick();
        assertFalse(cached.exists());
        assertEquals(FileUtils.formatSize(0), value(activity, R.id.item_cache));

        activity.findViewById(R.id.item_version).performClick();
        // The update dialog shows only after the reply from the test server arrives, so the test
        // polls for it; its title takes version_name 2.0 from the published JSON.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("New version 2.0 found", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());

        activity.findViewById(R.id.item_feedback).performClick();
        // The feedback stub only writes a log line, so that line is the proof the row opened
        // feedback.
        assertTrue(ShadowLog.getLogsForTag("FeedbackAPI").toString().contains("openFeedbackActivity"));

        // With checkActivities on, Robolectric throws when an intent resolves to no activity, so
        // the group row cannot open its target app and takes its fallback: the group number on the
        // clipboard and the no_support_and_copy toast.
        shadowOf(App.instance).checkActivities(true);
        activity.findViewById(R.id.item_join_qq).performClick();
        assertEquals(activity.getString(R.string.qq_group_num), ((ClipboardManager) App.instance
                .getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.no_support_and_copy), ShadowToast.getTextOfLatestToast());

        // Compared with the state before the click, so the check holds whichever way the switch
        // starts.
        boolean wifiOnly = DownloadManager.getInstance().isOnlyWifi();
        activity.findViewById(R.id.sw_wifi_only).performClick();
        assertNotEquals(wifiOnly, DownloadManager.getInstance().isOnlyWifi());
    }
}
