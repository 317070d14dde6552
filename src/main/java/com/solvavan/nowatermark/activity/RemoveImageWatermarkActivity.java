/*
 * Removes a watermark from a still image: the user marks an area on a crop view, and the
 * VideoEditor delogo routine repaints that rectangle into a new file. The image path arrives in
 * the intent, and without it the activity finishes. Processing runs on a background task behind a
 * progress dialog. On success the share screen opens and the activity finishes with RESULT_OK. A
 * one-time hint covers the screen on first use.
 */
package com.solvavan.nowatermark.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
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
import com.solvavan.nowatermark.dialog.LoadingDialog;
import com.solvavan.nowatermark.transfer.AppUtils;
import com.solvavan.nowatermark.transfer.FileUtils;
import com.solvavan.nowatermark.view.ImageCropView;

import java.io.File;

public class RemoveImageWatermarkActivity extends BaseActivity implements View.OnClickListener {

    private ImageCropView cropView;
    private LoadingDialog progressDialog;

    private SharedPreferences prefs;
    private TextView hintView;

    private String imagePath;
    private String outputPath;

    private DelogoTask delogoTask;

    /**
     * Opened for a result with request code 1; callers see RESULT_OK only after the editor returns
     * a non-empty path.
     */
    public static void start(Activity context, String imagePath) {
        Intent intent = new Intent(context, RemoveImageWatermarkActivity.class);
        intent.putExtra("image_path", imagePath);
        context.startActivityForResult(intent, 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remove_image_watermark);
        initViews();
        // loadImage runs after initViews because it draws into cropView.
        loadImage();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * cancel(true) allows the worker to be interrupted; a missing or already cancelled task is
     * ignored.
     */
    private void cancelTask() {
        if (delogoTask != null && !delogoTask.isCancelled()) {
            delogoTask.cancel(true);
        }
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
            progressDialog.dismiss();
        }
    }

    private void shareAndFinish() {
        ShareActivity.startShare(this, null, outputPath, 1, false);
        setResult(RESULT_OK);
        finish();
    }

    private void loadImage() {
        imagePath = getIntent().getStringExtra("image_path");
        if (imagePath == null) {
            finish();
            return;
        }

        // Decodes the whole file into one bitmap for the crop view.
        cropView.setImageBitmap(BitmapFactory.decodeFile(imagePath));
        EventTracker.getInstance().reportEditAction("去水印");
    }

    private void setupToolbar() {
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
        setupToolbar();
        cropView = findViewById(R.id.crop_view);

        hintView = findViewById(R.id.hint_view);
        prefs = getSharedPreferences("guide", MODE_PRIVATE);
        // The flag is cleared as soon as the hint is shown, so it appears only on the first launch
        // even if the user never taps it.
        if (prefs.getBoolean("first_show_image_removewater_desc", true)) {
            prefs.edit().putBoolean("first_show_image_removewater_desc", false).apply();
            hintView.setVisibility(View.VISIBLE);
            hintView.setOnClickListener(this);
        }

        findViewById(R.id.remove_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // While the hint is visible, any click, the remove button's included, only hides it.
        if (hintView.getVisibility() == View.VISIBLE) {
            hintView.setVisibility(View.GONE);
            return;
        }
        switch (v.getId()) {
            case R.id.remove_btn:
                startRemove();
                break;
        }
    }

    private void startRemove() {
        // cropView.isMoved must be true before any output path is chosen or any file is deleted.
        if (!cropView.isMoved()) {
            AppUtils.showToast(R.string.please_make_sure_select_area);
            return;
        }

        if (outputPath == null) {
            // The output keeps the source's base name and extension; later attempts first delete
            // the previous output at that path.
            outputPath = App.getAvailableFilePath(FileUtils.getFileNameWithoutExtension(imagePath), FileUtils.getExtension(imagePath));
        } else {
            File o = new File(outputPath);
            if (o.exists()) {
                o.delete();
            }
        }

        showProgress();

        // The four values from getCropRect are passed unchanged and in order to the delogo task.
        int[] rect = cropView.getCropRect();
        if (rect != null) {
            delogoTask = new DelogoTask();
            delogoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    rect[0], rect[1], rect[2], rect[3]);
        }
    }

    private void showProgress() {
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

    class DelogoTask extends AsyncTask<Integer, Integer, String> {

        @Override
        protected String doInBackground(final Integer... params) {
            VideoEditor editor = new VideoEditor();
            editor.setOnProgessListener(new onVideoEditorProgressListener() {
                @Override
                public void onProgress(VideoEditor v, final int percent) {
                    // Progress comes in on the worker thread, so updates go through runOnUiThread
                    // and values above 100 are ignored.
                    if (progressDialog != null && !isFinishing()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (percent > 100) {
                                    return;
                                }
                                progressDialog.setProgress(percent);
                            }
                        });
                    }
                }
            });


            // Returns the path the editor reports; onPostExecute shows a failure toast for an
            // empty or null result.
            return editor.executeDelogoImage(imagePath, outputPath, params[0],
                    params[1], params[2], params[3]);
        }

        @Override
        protected void onPostExecute(String outputPath) {
            // A cancelled task returns before dismissProgress, so the dialog is left as it is.
            if (isCancelled()) {
                return;
            }
            dismissProgress();
            if (TextUtils.isEmpty(outputPath)) {
                AppUtils.showToast(R.string.processing_failed);
                return;
            }
            shareAndFinish();
        }
    }

}
