/*
 * Lets the user draw a rectangle over a playing video and writes that region to a new MP4 file.
 * onCreate binds the views. It then reads the path from the launching intent, sizes the crop
 * overlay from the video's width and height metadata, and starts playback; a failure in any of
 * these steps finishes the activity. The toolbar's OK item runs startCrop, which picks the output
 * path and hands the crop rectangle to a background CropTask while a progress dialog and a
 * screen-on lock are held. On success the new file is registered with the video managers, the
 * share screen opens, and RESULT_OK goes back to the caller.
 */
package com.solvavan.nowatermark.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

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
import com.solvavan.nowatermark.transfer.ScreenKeeper;
import com.solvavan.nowatermark.view.CropView;
import com.solvavan.nowatermark.view.EasyExoPlayerView;

import java.io.File;

public class CropVideoActivity extends BaseActivity implements View.OnClickListener {
    private String videoPath;
    /**
     * Null until the first crop. Later crops in the same activity reuse this path and overwrite
     * the file.
     */
    private String outputPath;
    /**
     * The most recent crop task, kept so the dialog's cancel listener can cancel it.
     */
    private CropTask cropTask;
    private EasyExoPlayerView playerView;
    private CropView cropView;
    private LoadingDialog progressDialog;
    private ScreenKeeper screenKeeper;

    public static void start(Activity activity, String videoPath){
        Intent intent = new Intent(activity,CropVideoActivity.class);
        intent.putExtra("video_path", videoPath);
        // Uses request code 1. The caller gets RESULT_OK only from onCropFinished, after a
        // successful crop.
        activity.startActivityForResult(intent, 1);
    }

    private void cancelCropTask(){
        if( cropTask != null && !cropTask.isCancelled()){
            cropTask.cancel(true);
        }
    }

    private void dismissProgressDialog(){
        // Does nothing while the activity is finishing, or when the dialog was never created or is
        // already hidden.
        if(progressDialog != null &&
                progressDialog.isShowing() &&
                !isFinishing()){
            progressDialog.dismiss();
        }
    }

    private void onCropFinished(){
        File file = new File(outputPath);
        // The output file is registered with VideoManager first, and the entry it returns is added
        // to VideoListManager's recorded list.
        VideoManager manager = VideoManager.getInstance();
        VideoListManager.getInstance().addRecordedVideo(manager.addFile(file));
        // The share screen is started before finish(), so it opens as this activity closes with
        // RESULT_OK.
        ShareActivity.startShare(CropVideoActivity.this,outputPath);
        setResult(RESULT_OK);
        finish();
    }

    private void initVideoSource(){
        // Created before any early return, because onDestroy calls allowScreenOff on it even when
        // the activity finishes here.
        screenKeeper = new ScreenKeeper(this);
        videoPath = getIntent().getStringExtra("video_path");
        // Without a path there is nothing to crop, so the activity closes.
        if(videoPath == null){
            finish();
            return;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            // extractMetadata can return null, and then parseInt throws and the catch below closes
            // the activity. A 1920x1080 video gives the crop view a 1920 by 1080 source.
            int videoWidth = Integer.parseInt(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int videoHeight = Integer.parseInt(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            cropView.setSource(videoWidth, videoHeight);
        }catch (Exception e){
            finish();
            return;
        }finally {
            // release can itself throw, so it is wrapped to keep that exception from replacing the
            // return in the try or catch.
            try {
                retriever.release();
            }catch (Exception ignored){
            }
        }
        // Playback starts only after the metadata read has succeeded.
        playerView.setVideoSource(videoPath);
        playerView.replay();
        // Reports a fixed label for this edit action.
        EventTracker.getInstance().reportEditAction("\u533a\u57df\u88c1\u526a");
    }

    private void initToolbar(){
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.title_crop);
        // The navigation arrow behaves like the back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    private void initViews(){
        initToolbar();
        findViewById(R.id.btn_free).setOnClickListener(this);
        findViewById(R.id.btn_11).setOnClickListener(this);
        findViewById(R.id.btn_43).setOnClickListener(this);
        findViewById(R.id.btn_169).setOnClickListener(this);
        playerView = findViewById(R.id.player_view);
        cropView = findViewById(R.id.crop_view);
    }

    private void startCrop(){
        // On the first crop, a free path is built from the source file name, without its
        // extension, plus ".mp4". Later crops reuse that path and delete the earlier output first,
        // so the editor writes a fresh file.
        if(outputPath == null){
            outputPath = App.getAvailableFilePath(
                    FileUtils.getFileNameWithoutExtension(videoPath),
                    ".mp4");
        }else{
            File file = new File(outputPath);
            if(file.exists()){
                file.delete();
            }
        }

        if(playerView.isPlaying()) playerView.stopAndReset();
        screenKeeper.keepScreenOn();
        showProgressDialog();
        // The four values are passed on in the order CropView returns them. When it returns null,
        // no task is started.
        int[] rect = cropView.getCropRect();
        if(rect != null){
            cropTask = new CropTask();
            // THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks instead of waiting
            // in the default serial queue.
            cropTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    rect[0], rect[1], rect[2], rect[3]
            );
        }
    }

    private void showProgressDialog(){
        // The dialog is built once and reused for later crops.
        if(progressDialog == null) {
            progressDialog = new LoadingDialog(this, true);
            // Not cancelable, so the back key or a tap outside the dialog does not close it during
            // a crop.
            progressDialog.setCancelable(false);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Clearing the field makes the next showProgressDialog build a new dialog, and
                    // the progress callback skips updates while it is null.
                    progressDialog = null;
                    cancelCropTask();
                }
            });
        }
        progressDialog.show();
    }

    @Override
    public void onClick(View v) {
        // Each ratio button sets a fixed value: 0 for free, 1 for 1:1, and 0.75 and 0.5625 (3/4
        // and 9/16) for the 4:3 and 16:9 buttons. Other ids are ignored.
        switch (v.getId()){
            case R.id.btn_free:
                cropView.setAspectRatio(0);
                break;
            case R.id.btn_11:
                cropView.setAspectRatio(1f);
                break;
            case R.id.btn_43:
                cropView.setAspectRatio(0.75f);
                break;
            case R.id.btn_169:
                cropView.setAspectRatio(0.5625f);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_video);
        // Views are bound first because initVideoSource uses playerView and cropView.
        initViews();
        initVideoSource();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_ok_menu, menu);
        // Returning true makes the OK item appear in the toolbar.
        return true;
    }

    @Override
    protected void onDestroy() {
        // Releases the screen-on lock in case the activity is destroyed while a crop is still
        // running.
        screenKeeper.allowScreenOff();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.action_ok:
                startCrop();
                break;
        }
        // Every item is reported as handled, whatever its id.
        return true;
    }

    @Override
    protected void onStop() {
        playerView.stopAndReset();
        super.onStop();
    }

    /**
     * Takes the four crop values as parameters and returns the editor's result string. An empty or
     * null result means the crop failed.
     */
    class CropTask extends AsyncTask<Integer, Integer, String> {
        @Override
        protected String doInBackground(Integer... params) {
            VideoEditor editor=new VideoEditor();
            // Progress callbacks arrive while doInBackground runs on a worker thread, so each
            // update is posted to the UI thread before it touches the dialog.
            editor.setOnProgessListener(new onVideoEditorProgressListener() {
                @Override
                public void onProgress(VideoEditor v, int percent) {
                    if(progressDialog != null && !isFinishing()) {
                        final int progress = percent;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Values above 100 are dropped, so the dialog never shows more
                                // than 100.
                                if(progress > 100) return;
                                progressDialog.setProgress(progress);
                            }
                        });
                    }
                }
            });
            // Blocks until the editor finishes. Its return value becomes the result passed to
            // onPostExecute.
            return editor.executeCropVideoFrame(videoPath,outputPath,
                    params[0], params[1], params[2], params[3]
                    );
        }

        @Override
        protected void onPostExecute(String result) {
            // The screen-on lock is released before the cancel check, so it is let go on every
            // path.
            screenKeeper.allowScreenOff();
            if(isCancelled()){
                return;
            }
            dismissProgressDialog();
            // Both null and empty results count as failure. A toast is shown and the user stays on
            // this screen and can try again.
            if(TextUtils.isEmpty(result)){
                AppUtils.showToast(R.string.ev_operation_failure);
                return;
            }
            onCropFinished();
        }
    }
}
