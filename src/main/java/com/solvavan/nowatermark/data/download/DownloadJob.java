/*
 * Pairs one download task with its files in a given directory. The first is a temporary file named
 * "oth_" plus the current time in milliseconds plus ".temp", and the second is a target file.
 */
package com.solvavan.nowatermark.data.download;

import android.text.TextUtils;

import com.solvavan.nowatermark.dao.DownloadTask;

import java.io.File;

public class DownloadJob {

    private DownloadTask task;
    private File targetFile;
    private File tempFile;

    DownloadJob(DownloadTask task, File directory) {
        this.task = task;
        tempFile = new File(directory, "oth_" + System.currentTimeMillis() + ".temp");
        String body = task.getBody();
        // The target name is the task body plus ".mp4", so body "clip" gives "clip.mp4". An empty
        // or null body uses the current milliseconds instead.
        String title = TextUtils.isEmpty(body) ? System.currentTimeMillis() + ".mp4" : body + ".mp4";
        targetFile = new File(directory, title);
        if (!tempFile.exists()) {
            return;
        }

        tempFile.length();
    }

    public DownloadTask getTask() {
        return task;
    }

    public void setProgress(int progress) {

    }

    public void setFile(File f) {
        targetFile = f;
    }

    public File getFile() {
        return targetFile;
    }

    public File getTempFile() {
        return tempFile;
    }
}
