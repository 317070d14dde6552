/*
 * Lets the user mark a rectangle over a video and runs the editor's delogo operation on that area
 * into a new file, then hands the result to the share screen. onCreate wires the views, then
 * loadVideoInfo reads the path from the launching intent, gives the crop view the video's pixel
 * size and starts the preview. Pressing start runs startRemoval, which picks or clears the output
 * file, shows a progress dialog and launches WatermarkRemoveTask with the crop rectangle. The task
 * posts percent progress to the dialog on the UI thread, and on a non-empty result
 * finishWithResult registers the output and returns RESULT_OK to the caller.
 */
package com.solvavan.nowatermark.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.lansosdk.videoeditor.VideoEditor;
import com.lansosdk.videoeditor.onVideoEditorProgressListener;
import com.solvavan.nowatermark.App;
import com.solvavan.nowatermark.R;
import com.solvavan.nowatermark.data.EventTracker;
import com.solvavan.nowatermark.data.VideoListManager;
import com.solvavan.nowatermark.data.VideoManager;
import com.solvavan.nowatermark.dialog.LoadingDialog;
import com.solvavan.nowatermark.transfer.AppUtils;
import com.solvavan.nowatermark.transfer.FileUtils;
import com.solvavan.nowatermark.view.CropView;
import com.solvavan.nowatermark.view.EasyExoPlayerView;

import java.io.File;

public class RemoveWatermarkActivity extends BaseActivity implements View.OnClickListener {
    private CropView cropView;
    private TextView tipView;
    private LoadingDialog progressDialog;
    private EasyExoPlayerView playerView;
    private String videoPath, outputPath;
    private WatermarkRemoveTask removeTask;
    private SharedPreferences prefs;

    /**
     * Launches with request code 1; the caller gets RESULT_OK only after a successful run, while a
     * missing or unreadable path makes this screen finish without setting a result.
     */
    public static void startActivityFor(Activity from, String path) {
        Intent it = new Intent(from, RemoveWatermarkActivity.class);
        it.putExtra("video_path", path);
        from.startActivityForResult(it, 1);
    }

    /**
     * Called from the progress dialog's cancel listener; once an AsyncTask is cancelled it
     * delivers onCancelled instead of onPostExecute, so no result is published.
     */
    private void cancelTask() {
        if (removeTask != null && !removeTask.isCancelled()) {
            removeTask.cancel(true);
        }
    }

    private void dismissProgress() {
        // Skipped while the activity is finishing so the dialog is not dismissed on a window that
        // is going away.
        if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
            progressDialog.dismiss();
        }
    }

    private void finishWithResult() {
        // The file is registered with the video index before the share screen opens, because
        // ShareActivity looks it up by this same path.
        VideoManager.VideoFile mediaInfo = VideoManager.getInstance().addFile(new File(outputPath));
        VideoListManager.getInstance().addRecordedVideo(mediaInfo);

        ShareActivity.startShare(this, outputPath);
        // RESULT_OK makes SelectVideoActivity's onActivityResult finish as well, so the user lands
        // back where the picker was opened.
        setResult(RESULT_OK);
        finish();
    }

    private void loadVideoInfo() {
        videoPath = getIntent().getStringExtra("video_path");
        if (videoPath == null) {
            finish();
            return;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            // Width and height come back as decimal strings; a missing key yields null, parseInt
            // throws, and the catch closes the screen just as for an unreadable file.
            int videoWidth = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int videoHeight = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            cropView.setSource(videoWidth, videoHeight);
        } catch (Exception e) {
            finish();
            return;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }

        // The preview only starts once the metadata read has succeeded.
        playerView.setVideoSource(videoPath);
        playerView.replay();
        EventTracker.getInstance().reportEditAction("去水印");
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.remove_watermark);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initViews() {
        initToolbar();
        playerView = findViewById(R.id.video_preview);
        cropView = findViewById(R.id.cropView);
        cropView.setDefaultSelectedMode(1);
        tipView = findViewById(R.id.tip);
        prefs = getSharedPreferences("guide", MODE_PRIVATE);
        // The description tip is only shown the first time
        if (prefs.getBoolean("first_show_removewater_desc", true)) {
            // The flag is cleared as soon as the tip is shown, so it will not reappear even if the
            // screen is closed without tapping it.
            prefs.edit().putBoolean("first_show_removewater_desc", false).apply();
            tipView.setVisibility(View.VISIBLE);
            // While the tip is visible, onClick uses the next click only to hide it.
            tipView.setOnClickListener(this);
        }

        findViewById(R.id.btn_start).setOnClickListener(this);
    }

    private void startRemoval() {
        // Nothing is processed until the user has changed the crop selection.
        if (!cropView.isModified()) {
            AppUtils.showToast(R.string.error_watermark_not_modify);
            return;
        }
        // The first run derives a fresh .mp4 path from the input's base name; a later run, such as
        // a retry after failure, reuses that path and deletes the earlier output first.
        if (outputPath == null) {
            outputPath = App.getAvailableFilePath(FileUtils.getFileNameWithoutExtension(videoPath), ".mp4");
        } else {
            File file = new File(outputPath);
            if (file.exists()) {
                file.delete();
            }
        }
        // Preview playback is stopped before encoding starts.
        if (playerView.isPlaying()) {
            playerView.stopAndReset();
        }
        showProgress();
        // The rectangle's four ints are passed in order as params[0] to params[3] to
        // executeDelogoVideo; when it is null no task is started.
        int[] rect = cropView.getCropRect();
        if (rect != null) {
            removeTask = new WatermarkRemoveTask();
            removeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, rect[0],
                    rect[1], rect[2], rect[3]);
        }
    }

    private void showProgress() {
        // The dialog is built once and reused; its cancel listener drops the reference so the next
        // showProgress builds a new one.
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(this, true);
            progressDialog.setCancelable(false);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    progressDialog = null;
                    cancelTask();
                }
            });
        }
        progressDialog.show();
    }

    @Override
    public void onClick(View v) {
        // Any click while the tip is shown only hides it, including a press on start.
        if (tipView.getVisibility() == View.VISIBLE) {
            tipView.setVisibility(View.GONE);
            return;
        }

        if (v.getId() == R.id.btn_start) {
            startRemoval();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remove_watermark);
        initViews();
        loadVideoInfo();
    }

    @Override
    protected void onStop() {
        // Playback is stopped and reset whenever the screen leaves view.
        playerView.stopAndReset();
        super.onStop();
    }

    /**
     * Runs the editor on a pool thread with the crop rectangle as params; the returned string is
     * the result, and null or empty counts as failure.
     */
    class WatermarkRemoveTask extends AsyncTask<Integer, Integer, String> {
        @Override
        protected String doInBackground(Integer... params) {
            onVideoEditorProgressListener progressListener = new onVideoEditorProgressListener() {
                @Override
                public void onProgress(VideoEditor v, int percent) {
                    // Called on the editor's thread; posting is skipped once the dialog is gone or
                    // the activity is finishing.
                    if (progressDialog == null || isFinishing()) {
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Values above 100 are dropped, so the dialog never receives more than
                            // full progress.
                            if (percent > 100) {
                                return;
                            }
                            progressDialog.setProgress(percent);
                        }
                    });
                }
            };

            VideoEditor editor = new VideoEditor();
            editor.setOnProgessListener(progressListener);
            // videoPath and outputPath are read from the activity fields, which startRemoval sets
            // before the task is executed.
            String result=editor.executeDelogoVideo(videoPath, outputPath, params[0], params[1], params[2], params[3]);
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            if (isCancelled()) {
                return;
            }
            dismissProgress();
            if (TextUtils.isEmpty(s)) {
                AppUtils.showToast(R.string.error_watermark_fail);
            } else {
                finishWithResult();
            }
        }
    }
}
