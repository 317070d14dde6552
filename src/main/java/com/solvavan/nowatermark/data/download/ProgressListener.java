/*
 * Receives per-task download progress, keyed by task id.
 */
package com.solvavan.nowatermark.data.download;

public interface ProgressListener {
    void onProgress(long id, int progress, int total);
}
