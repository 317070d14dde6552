/*
 * Keeps the queue of download jobs, keyed by task id, and drives the transfer downloader so that
 * each pass keeps at most maxConcurrent jobs running. scheduleDownloads is the central step:
 * creating or removing a job, network or Wi-Fi setting changes, and handled completions and errors
 * all call it. Transfer callbacks arrive by url and reach their job through urlToTaskId, which is
 * filled when a transfer starts and cleared when it stops, completes or fails. Store writes and
 * the restore of saved tasks run as worker-thread messages 1 to 4.
 */
package com.solvavan.nowatermark.data.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.util.LongSparseArray;

import com.solvavan.nowatermark.App;
import com.solvavan.nowatermark.R;
import com.solvavan.nowatermark.dao.DownloadTask;
import com.solvavan.nowatermark.data.EntityDao;
import com.solvavan.nowatermark.data.NetworkHelper;
import com.solvavan.nowatermark.transfer.AppUtils;
import com.solvavan.nowatermark.transfer.FileUtils;
import com.solvavan.nowatermark.transfer.MessageDispatcher;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class DownloadManager implements com.solvavan.nowatermark.transfer.DownloadManager.DownloadCallback,
        NetworkHelper.NetworkListener, MessageDispatcher.MessageCallback {

    private static volatile DownloadManager instance;

    /**
     * Limit per scheduling pass. Jobs in state 0 or 1 beyond it, in key order, are held at state 0
     * or stopped back to it.
     */
    private int maxConcurrent = 2;
    /**
     * Completions on the current day of year. The count is saved under "today_fished_task" and
     * reset by loadTodayCount when the saved day differs.
     */
    private int todayFinishedCount;
    /**
     * When true, scheduling pauses every running job unless the network type is Wi-Fi. With no
     * saved preference it starts true.
     */
    private boolean onlyWifi;
    private File downloadDir;
    /**
     * LongSparseArray keeps its keys sorted, and ids come from creation time in milliseconds, so
     * scheduling visits older jobs first.
     */
    private LongSparseArray<DownloadJob> taskJobs = new LongSparseArray<>();
    /**
     * task url --> taskId
     */
    private HashMap<String, Long> urlToTaskId = new HashMap<>();
    private EntityDao<DownloadTask> taskStore;
    private SharedPreferences prefs;
    private ArrayList<TaskChangeListener> changeListeners = new ArrayList<>();
    private ArrayList<ProgressListener> progressListeners = new ArrayList<>();

    private DownloadManager() {
        taskStore = new EntityDao<>(App.instance);
        prefs = App.instance.getSharedPreferences("task", Context.MODE_PRIVATE);
        onlyWifi = prefs.getBoolean("only_wifi_download", true);
        downloadDir = App.instance.getOutputDirectory();
        // The ".nomedia" marker tells the Android media scanner to skip this directory. The
        // directory is made when the marker is missing, so createNewFile has a parent.
        try {
            File noMedia = new File(downloadDir, ".nomedia");
            if (!noMedia.exists()) {
                downloadDir.mkdirs();
            }
            noMedia.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        NetworkHelper.getInstance().addNetworkListener(this);
        // Saved tasks are restored as worker message 1, so they appear in taskJobs some time after
        // this constructor returns, not during it.
        MessageDispatcher.sendWorker(this, 1);
        init();
    }

    /**
     * Cancels the url's transfer and drops its mapping, so late callbacks for that url are
     * ignored. Callers set the task state themselves.
     */
    private void stopTask(DownloadTask task) {
        String url = task.getUrl();
        com.solvavan.nowatermark.transfer.DownloadManager.getInstance().cancel(url);
        urlToTaskId.remove(url);
    }

    /**
     * The url is mapped before the state becomes 1, so transfer callbacks can find this task. A
     * task whose url another task is transferring stays waiting until that one ends.
     */
    private void startTask(DownloadTask task, File tempFile, File targetFile) {
        String url = task.getUrl();
        if (urlToTaskId.containsKey(url)) {
            return;
        }
        com.solvavan.nowatermark.transfer.DownloadManager.getInstance().download(
                url, tempFile, targetFile, this);
        urlToTaskId.put(url, task.getTaskId());
        task.setState(1);
    }

    private void postUpdate(DownloadTask task) {
        MessageDispatcher.sendWorkerWithObject(this, 3, task);
    }

    private void postRemove(DownloadJob job) {
        MessageDispatcher.sendWorkerWithObject(this, 4, job);
    }

    private void startJob(DownloadJob job) {
        DownloadTask task = job.getTask();
        File tempFile = job.getTempFile();
        File parentFile = tempFile.getParentFile();
        if (!parentFile.exists()) {
            parentFile.mkdir();
        }
        startTask(task, tempFile, job.getFile());
        postUpdate(task);
    }

    public static DownloadManager getInstance() {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager();
                }
            }
        }
        return instance;
    }

    /**
     * Runs on the worker thread. Only tasks saved in state 0 or 1 return to taskJobs, and they
     * come back in state 2, which scheduleDownloads neither starts nor counts. Tasks in other
     * states are not kept.
     */
    private void restoreTasks() {
        for (DownloadTask task : taskStore.loadAll(DownloadTask.class)) {
            DownloadJob job = new DownloadJob(task, downloadDir);
            int state = task.getState();
            if (state == 0 || state == 1) {
                task.setState(2);
                taskJobs.put(task.getTaskId(), job);
            }
        }
    }

    /**
     * A matching saved day reuses the saved count. Any other day resets both the count and the
     * saved day to today.
     */
    private void loadTodayCount() {
        Calendar calendar = Calendar.getInstance();
        int today = calendar.get(Calendar.DAY_OF_YEAR);
        int savedDay = prefs.getInt("day_of_year", 0);
        if (today == savedDay) {
            todayFinishedCount = prefs.getInt("today_fished_task", 0);
        } else {
            todayFinishedCount = 0;
            prefs.edit()
                    .putInt("day_of_year", today)
                    .putInt("today_fished_task", 0)
                    .apply();
        }
    }

    /**
     * Without a usable network, every running job is paused. Otherwise the first maxConcurrent
     * jobs in state 0 or 1 are kept or started, and any later one in state 1 is stopped back to 0.
     * With limit 2 and states [1, 0, 1], the first stays, the second starts and the third stops.
     * Listeners are notified either way.
     */
    private void scheduleDownloads() {
        int type = NetworkHelper.getNetworkType();
        if (type == -1 || (onlyWifi && type != ConnectivityManager.TYPE_WIFI)) {
            pauseAllTasks();
        } else {
            int downloading = 0;
            for (int idx = 0; idx < taskJobs.size(); ++idx) {
                DownloadJob job = taskJobs.valueAt(idx);
                DownloadTask task = job.getTask();
                int state = task.getState();
                if (downloading < maxConcurrent) {
                    if (state == 0 || state == 1) {
                        if (state == 0) {
                            startJob(job);
                        }
                        ++downloading;
                    }
                } else if (state == 1) {
                    task.setState(0);
                    stopTask(task);
                    postUpdate(task);
                }
            }
        }
        notifyListeners();
    }

    private void notifyListeners() {
        for (TaskChangeListener cl : changeListeners) {
            cl.onChanged();
        }
    }

    /**
     * Running jobs go back to state 0, so the next pass with a usable network starts them again.
     */
    private void pauseAllTasks() {
        for (int idx = 0; idx < taskJobs.size(); ++idx) {
            DownloadJob job = taskJobs.valueAt(idx);
            DownloadTask task = job.getTask();
            int state = task.getState();
            if (state == 1) {
                task.setState(0);
                stopTask(task);
                postUpdate(task);
            }
        }
    }

    @Override
    public void onNetworkChanged() {
        scheduleDownloads();
    }

    public void setTodayFinishedCount(int todayFinishedCount) {
        this.todayFinishedCount = todayFinishedCount;
        prefs.edit()
                .putInt("today_fished_task", this.todayFinishedCount)
                .apply();
    }

    /**
     * Runs on the worker thread. Code 1 restores saved tasks, 2 inserts, 3 updates, and 4 deletes
     * a job's task and its temp file; other codes do nothing.
     */
    @Override
    public void onMessage(int msg, int arg1, int arg2, Object obj) {
        switch (msg) {
            case 1:
                restoreTasks();
                break;
            case 2:
                taskStore.insert((DownloadTask) obj);
                break;
            case 3:
                taskStore.update((DownloadTask) obj);
                break;
            case 4:
                DownloadJob job = (DownloadJob) obj;
                DownloadTask task = job.getTask();
                if (task != null) {
                    taskStore.delete(task);
                }
                FileUtils.deleteAll(job.getTempFile());
                break;
        }
    }

    public void addChangeListener(TaskChangeListener changeListener) {
        changeListeners.add(changeListener);
    }

    public void addProgressListener(ProgressListener progressListener) {
        progressListeners.add(progressListener);
    }

    public boolean isOnlyWifi() {
        return onlyWifi;
    }

    public void removeChangeListener(TaskChangeListener changeListener) {
        changeListeners.remove(changeListener);
    }

    /**
     * The transfer is stopped only when this task owns the url mapping, since another task with
     * the same url may be the one transferring. Both files are deleted here, and message 4 also
     * deletes the stored task and the temp file on the worker.
     */
    public void removeJob(DownloadJob job) {
        if (job != null) {
            DownloadTask task = job.getTask();
            if (task != null) {
                String url = task.getUrl();
                if (task.getTaskId().equals(urlToTaskId.get(url))) {
                    stopTask(task);
                    scheduleDownloads();
                }
                postRemove(job);
            }
            FileUtils.deleteAll(job.getTempFile());
            FileUtils.deleteAll(job.getFile());
            taskJobs.remove(task.getTaskId());
        }
        scheduleDownloads();
    }

    public void init() {
        loadTodayCount();
    }

    @Override
    public void onStart(String url, int total, int progress) {
        Long jobId = urlToTaskId.get(url);
        if (jobId == null) {
            return;
        }
        long id = jobId;
        DownloadJob job = taskJobs.get(id);
        job.getTask().setSize(total);
        job.setProgress(progress);
    }

    /**
     * Progress goes to every progress listener under the task id. Urls with no mapping or no job
     * are ignored.
     */
    @Override
    public void onUpdate(String url, int total, int progress) {
        Long jobId = urlToTaskId.get(url);
        if (jobId == null) {
            return;
        }
        long id = jobId;
        DownloadJob job = taskJobs.get(id);
        if (job == null) {
            return;
        }
        job.setProgress(progress);
        for (ProgressListener listener : progressListeners) {
            listener.onProgress(id, progress, total);
        }
    }

    /**
     * Removing the mapping both finds the job and frees the url for another task. The task moves
     * to state 3 and is saved, the day's count rises by one, and scheduling fills the freed slot.
     */
    @Override
    public void onComplete(String url, File saveFile) {
        Long jobId = urlToTaskId.remove(url);
        if (jobId == null) {
            return;
        }
        long id = jobId;
        DownloadJob job = taskJobs.get(id);
        job.setFile(saveFile);
        DownloadTask jobTask = job.getTask();
        jobTask.setState(3);
        postUpdate(jobTask);
        setTodayFinishedCount(todayFinishedCount + 1);
        scheduleDownloads();
    }

    /**
     * Works like onComplete, but the task moves to state 4 and the count is unchanged. Scheduling
     * starts only state 0, so failed tasks stay failed.
     */
    @Override
    public void onError(String url, String msg) {
        Long jobId = urlToTaskId.remove(url);
        if (jobId == null) {
            return;
        }
        long id = jobId;
        DownloadJob job = taskJobs.get(id);
        DownloadTask jobTask = job.getTask();
        jobTask.setState(4);
        postUpdate(jobTask);
        scheduleDownloads();
    }

    /**
     * Saves the setting and reschedules at once, so turning it on while on mobile data pauses
     * running jobs.
     */
    public void setOnlyWifi(boolean onlyWifi) {
        this.onlyWifi = onlyWifi;
        prefs.edit().putBoolean("only_wifi_download", this.onlyWifi)
                .apply();
        scheduleDownloads();
    }

    /**
     * The id is the current time in milliseconds, so a second task created in the same millisecond
     * replaces the first in taskJobs. The insert (message 2) is queued before scheduling, so the
     * worker runs it before the update that startJob posts.
     */
    public DownloadJob createTask(String url, String title) {
        long taskId = System.currentTimeMillis();
        DownloadTask jobTask = new DownloadTask();
        jobTask.setTaskId(taskId);
        jobTask.setUrl(url);
        jobTask.setBody(title);
        jobTask.setState(0);
        DownloadJob job = new DownloadJob(jobTask, downloadDir);
        taskJobs.put(taskId, job);
        MessageDispatcher.sendWorkerWithObject(this, 2, jobTask);
        scheduleDownloads();
        int type = NetworkHelper.getNetworkType();
        if (type == -1) {
            AppUtils.showToast(R.string.network_unavailable);
        } else if (onlyWifi && type != ConnectivityManager.TYPE_WIFI) {
            AppUtils.showToast(R.string.current_not_wifi);
        }
        return job;
    }

    public void clearProgressListeners() {
        progressListeners.clear();
    }

    public LongSparseArray<DownloadJob> getJobs() {
        return taskJobs;
    }

    public int getTodayFinishedCount() {
        return todayFinishedCount;
    }
}
