// Stand-in for the LanSo video editor SDK's progress listener (com.lansosdk.videoeditor).
package com.lansosdk.videoeditor;

/**
 * Told 0 to 100 while a VideoEditor job runs, on the thread that called the execute method.
 */
public interface onVideoEditorProgressListener {
    void onProgress(VideoEditor v, int percent);
}
