/*
 * Tests the DownloadManager's task states under network changes, its limit on concurrent
 * downloads, duplicate URLs, the Wi-Fi-only switch and the restoring of stored tasks. Each test
 * clears the download, database and network singletons by reflection. connect() changes the active
 * network and delivers CONNECTIVITY_ACTION straight to the receivers App registered, so state
 * changes can be asserted right after it returns. Served files come from TestSupport.www through
 * TestSupport.server. Observed states are 0 off Wi-Fi, 1 once started on Wi-Fi, and 3 after the
 * file is complete.
 */
package com.solvavan.nowatermark.data.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.solvavan.nowatermark.App;
import com.solvavan.nowatermark.R;
import com.solvavan.nowatermark.TestSupport;
import com.solvavan.nowatermark.dao.DaoManager;
import com.solvavan.nowatermark.dao.DownloadTask;
import com.solvavan.nowatermark.data.EntityDao;
import com.solvavan.nowatermark.data.NetworkHelper;
import com.solvavan.nowatermark.transfer.MessageDispatcher;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

public class DownloadManagerTest extends TestSupport {
    @Before
    public void fresh() throws Exception {
        // A download manager (and its database) of this test's app; Robolectric's network is mobile.
        ReflectionHelpers.setStaticField(DownloadManager.class, "instance", null);
        ReflectionHelpers.setStaticField(DaoManager.class, "instance", null);
        ReflectionHelpers.setStaticField(NetworkHelper.class, "instance", null);
    }

    /** The network becomes type, and the system tells the receivers App registered. */
    private static void connect(int type) {
        shadowOf((ConnectivityManager) App.instance.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // Only receivers whose filter lists the connectivity action get the intent, and each one
        // runs synchronously on this thread.
        for (ShadowApplication.Wrapper receiver : shadowOf(App.instance).getRegisteredReceivers()) {
            if (receiver.getIntentFilter().hasAction(intent.getAction())) {
                receiver.getBroadcastReceiver().onReceive(App.instance, intent);
            }
        }
    }

    private static String file(String name) throws Exception {
        // Serves 30000 zero bytes under the given name and returns their URL.
        Files.write(new File(TestSupport.www, name).toPath(), new byte[30000]);
        return TestSupport.server.url() + name;
    }

    @Test
    public void networkChangesPauseAndResume() throws Exception {
        File video = TestSupport.video(TestSupport.www, "job13.mp4", 1, 160, 120);
        // Created on Robolectric's default mobile network, so the task does not start and stays in
        // state 0.
        DownloadTask task = DownloadManager.getInstance().createTask(TestSupport.server.url() + "job13.mp4", "clip13").getTask();
        assertEquals(0, task.getState());
        connect(ConnectivityManager.TYPE_WIFI);
        assertEquals(1, task.getState());
        connect(ConnectivityManager.TYPE_MOBILE);
        // Moving back to mobile takes the running task back to state 0.
        assertEquals(0, task.getState());
        connect(ConnectivityManager.TYPE_WIFI);
        // After Wi-Fi returns, the task finishes, and the saved file, named after the title plus
        // ".mp4", matches the served video byte for byte.
        TestSupport.waitFor(() -> task.getState() == 3);
        assertArrayEquals(Files.readAllBytes(video.toPath()),
                Files.readAllBytes(new File(App.instance.getOutputDirectory(), "clip13.mp4").toPath()));
    }

    @Test
    public void atMostTwoAtOnce() throws Exception {
        connect(ConnectivityManager.TYPE_WIFI);
        DownloadManager manager = DownloadManager.getInstance();
        DownloadTask[] tasks = new DownloadTask[3];
        for (int i = 0; i < 3; i++) {
            tasks[i] = manager.createTask(file("two" + i + ".bin"), "two" + i).getTask();
            Thread.sleep(2); // a task's id is its creation millisecond
        }
        // The first two tasks start and the third stays in state 0, so at most two run at once;
        // all three still finish.
        assertArrayEquals(new int[]{1, 1, 0}, new int[]{tasks[0].getState(), tasks[1].getState(), tasks[2].getState()});
        TestSupport.waitFor(() -> tasks[0].getState() == 3 && tasks[1].getState() == 3 && tasks[2].getState() == 3);
    }

    @Test
    public void sameUrlTwice() throws Exception {
        connect(ConnectivityManager.TYPE_WIFI);
        DownloadManager manager = DownloadManager.getInstance();
        String url = file("twice.bin");
        // Two tasks for the same URL with different titles; the sleep keeps their ids apart.
        DownloadTask first = manager.createTask(url, "twice1").getTask();
        Thread.sleep(2);
        DownloadTask second = manager.createTask(url, "twice2").getTask();
        TestSupport.waitFor(() -> first.getState() == 3 && second.getState() == 3);
        // Both finish, and the first title's file holds all 30000 bytes.
        assertEquals(30000, new File(App.instance.getOutputDirectory(), "twice1.mp4").length());
    }

    @Test
    public void wifiOnlyPausesOnMobile() throws Exception {
        DownloadManager manager = DownloadManager.getInstance();
        DownloadTask task = manager.createTask(file("mobile.bin"), "mobile").getTask();
        // On mobile a new task shows the current_not_wifi toast and does not start.
        assertEquals(App.instance.getString(R.string.current_not_wifi), ShadowToast.getTextOfLatestToast());
        assertEquals(0, task.getState());
        // Turning off Wi-Fi-only starts the task at once, and turning it back on takes it back to
        // state 0.
        manager.setOnlyWifi(false);
        assertEquals(1, task.getState());
        manager.setOnlyWifi(true);
        assertEquals(0, task.getState());
    }

    @Test
    public void restoredTaskWaits() throws Exception {
        EntityDao<DownloadTask> store = new EntityDao<>(App.instance);
        // Stored tasks with ids 1 and 2, saved with state 1 and state 3.
        store.insert(new DownloadTask(1L, file("restored.bin"), "restored", 1, 0));
        store.insert(new DownloadTask(2L, file("finished.bin"), "finished", 3, 0));
        DownloadManager manager = DownloadManager.getInstance();
        AtomicBoolean restored = new AtomicBoolean();
        // A no-op worker message serves as a marker: once it has run, the test treats the restore
        // as done.
        MessageDispatcher.sendWorker((msg, arg1, arg2, obj) -> restored.set(true), 0);
        TestSupport.waitFor(restored::get);
        // Only the task stored with state 1 is restored as a job; the one stored with state 3 is
        // not.
        assertEquals(1, manager.getJobs().size());
        connect(ConnectivityManager.TYPE_WIFI);
        // After Wi-Fi connects, the restored task is in state 2, not 1 like a newly started one.
        assertEquals(2, manager.getJobs().get(1L).getTask().getState());
    }
}
