/*
 * Lets the user mark one span of a video on a jump-cut timeline, preview it in the player, and
 * export only that span as a new MP4. Timeline callbacks drive the player and the labels. Clicks
 * switch between choosing a length from preset buttons and previewing or deleting the marked
 * section. Export takes the first segment from the timeline: a span close to the full length is
 * copied, and anything else is cut on a background task in two passes. When output exists, it is
 * registered with the video lists, the share screen opens and the activity finishes with
 * RESULT_OK.
 */
package com.solvavan.nowatermark.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.lansosdk.videoeditor.VideoEditor;
import com.lansosdk.videoeditor.onVideoEditorProgressListener;
import com.solvavan.nowatermark.App;
import com.solvavan.nowatermark.R;
import com.solvavan.nowatermark.data.VideoListManager;
import com.solvavan.nowatermark.data.VideoManager;
import com.solvavan.nowatermark.data.EventTracker;
import com.solvavan.nowatermark.dialog.LoadingDialog;
import com.solvavan.nowatermark.transfer.AppUtils;
import com.solvavan.nowatermark.transfer.FileUtils;
import com.solvavan.nowatermark.transfer.ScreenKeeper;
import com.solvavan.nowatermark.view.EasyExoPlayerView;
import com.solvavan.nowatermark.view.jumpcut.VideoJumpCutView;
import com.solvavan.nowatermark.view.jumpcut.CutSegment;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class CutVideoActivity extends BaseActivity implements View.OnClickListener, VideoJumpCutView.IndicatorListener,
        VideoJumpCutView.SectionChangedListener, EasyExoPlayerView.PlayerStateListener {

    private EasyExoPlayerView playerView;
    private TextView durationText;
    private TextView positionText;
    private LinearLayout controlsLayout;
    private TextView actionText;
    private VideoJumpCutView jumpCutView;
    private ImageView playIcon;
    private LoadingDialog progressDialog;
    private ScreenKeeper screenKeeper;

    /**
     * Defaults in milliseconds, pushed to the timeline in initViews; previewDuration also fills
     * the first duration label, so 3300 shows as 3.3 in the preview_duration format.
     */
    private long previewDuration = 3300L;
    private long cutDuration = 1000L;
    private long minDuration = 500;
    /**
     * Set by onIndicatorChanged from the section count and read when the action text is clicked:
     * true reopens the length buttons, false calls deleteCutSegment on the timeline.
     */
    private boolean singleSection = true;

    private String videoPath;
    /**
     * Chosen on the first export and reused afterwards, so a later export deletes the earlier file
     * before writing to the same path.
     */
    private String outputPath;
    private CutSegment cutSegment;

    private CutTask cutTask;

    /**
     * Opened for a result with request code 1; callers see RESULT_OK only after an export produces
     * a file.
     */
    public static void start(Activity context, String videoPath) {
        Intent intent = new Intent(context, CutVideoActivity.class);
        intent.putExtra("videoPath", videoPath);
        context.startActivityForResult(intent, 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cut_video);

        // Without this extra there is nothing to edit, so the activity closes before any view is
        // bound.
        videoPath = getIntent().getStringExtra("videoPath");
        if (videoPath == null) {
            finish();
            return;
        }

        initViews();
        screenKeeper = new ScreenKeeper(this);
    }

    private void initViews() {
        setupToolbar();

        playerView = findViewById(R.id.player_view);
        actionText = findViewById(R.id.action_text);
        controlsLayout = findViewById(R.id.controls_layout);
        durationText = findViewById(R.id.duration_text);
        positionText = findViewById(R.id.position_text);
        playIcon = findViewById(R.id.play_icon);
        jumpCutView = findViewById(R.id.jump_cut_view);

        playerView.setVideoSource(getVideoPath());
        playerView.setOnPlayerStateChangeListener(this);
        playerView.setOnClickListener(this);
        actionText.setOnClickListener(this);
        findViewById(R.id.compose_btn).setOnClickListener(this);
        findViewById(R.id.play_btn).setOnClickListener(this);
        // Each child of the controls row gets the shared click handler, where the preset length
        // ids are matched.
        for (int i = 0; i < controlsLayout.getChildCount(); i ++) {
            controlsLayout.getChildAt(i).setOnClickListener(this);
        }

        jumpCutView.setMinDuration(minDuration);
        jumpCutView.setPreviewDuration(previewDuration);
        jumpCutView.setCutDuration(cutDuration);
        jumpCutView.setVideoPath(getVideoPath());
        jumpCutView.setOnIndicatorChangedListener(this);
        jumpCutView.setOnSectionChangedListener(this);

        durationText.setText(Html.fromHtml(String.format(Locale.getDefault(), getString(R.string.preview_duration), previewDuration / 1000f)));
        EventTracker.getInstance().reportEditAction("时长剪切");
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.controller_cut);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private String getVideoPath() {
        return videoPath;
    }

    @Override
    public void onClick(View v) {
        // Preset buttons only set duration here and showDuration at the end applies it; for every
        // other id it stays 0, so that call is skipped.
        long duration = 0;
        switch (v.getId()) {
            case R.id.cut_btn_0_5_s:
                duration = 500;
                break;
            case R.id.cut_btn_1s:
                duration = 1000L;
                break;
            case R.id.cut_btn_2s:
                duration = 2000L;
                break;
            case R.id.cut_btn_3_3s:
                duration = 3300L;
                break;
            case R.id.cut_btn_10s:
                duration = 10000L;
                break;
            case R.id.cut_btn_remaining:
                // Long.MAX_VALUE stands for all that remains; showDuration clamps it to the
                // timeline's maximum.
                duration = Long.MAX_VALUE;
                break;

            case R.id.play_btn:
            case R.id.player_view:
                // Toggles the preview: stopping also cancels the timeline's pending update, while
                // starting hides the preset buttons and plays from the section start.
                if (playerView.isPlaying()) {
                    playerView.stopAndReset();
                    jumpCutView.cancelPendingUpdate();
                } else {
                    actionText.setVisibility(View.VISIBLE);
                    durationText.setVisibility(View.VISIBLE);
                    controlsLayout.setVisibility(View.INVISIBLE);
                    playerView.seekAndPlay(jumpCutView.getSectionStartTime());
                    jumpCutView.adjustSelection();
                }
                break;

            case R.id.compose_btn:
                // Only the first segment is exported, even when the timeline holds more; an empty
                // or null list does nothing.
                List<CutSegment> segments = jumpCutView.getCutSegment();
                if (segments != null && segments.size() > 0) {
                    cutSegment = segments.get(0);
                    startCut();
                }
                break;

            case R.id.action_text:
                if (playerView.isPlaying()) {
                    playerView.stopAndReset();
                    jumpCutView.cancelPendingUpdate();
                }
                // singleSection, as last set by onIndicatorChanged, decides between reopening the
                // length buttons and deleting the section.
                if (singleSection) {
                    actionText.setVisibility(View.INVISIBLE);
                    durationText.setVisibility(View.INVISIBLE);
                    controlsLayout.setVisibility(View.VISIBLE);
                } else {
                    jumpCutView.deleteCutSegment();
                    actionText.setVisibility(View.INVISIBLE);
                    durationText.setVisibility(View.INVISIBLE);
                }
            default:
                break;

        }
        if (duration > 0L) {
            showDuration(duration);
        }
    }

    /**
     * Applies a chosen length to the timeline, clamped to getMaxDuration; with 7000 ms available,
     * the 10 s button sets 7000 and the label reads 7.0. Nothing changes when the timeline reports
     * a maximum of 0 or less.
     */
    private void showDuration(long duration) {
        if (duration <= 0) {
            return;
        }
        long max = jumpCutView.getMaxDuration();
        if (max <= 0) {
            return;
        }
        if (duration == Long.MAX_VALUE || duration > max) {
            duration = max;
        }

        actionText.setVisibility(View.VISIBLE);
        durationText.setVisibility(View.VISIBLE);
        controlsLayout.setVisibility(View.INVISIBLE);
        jumpCutView.setDuration(duration);
        durationText.setText(Html.fromHtml(String.format(Locale.getDefault(), getString(R.string.preview_duration), duration / 1000f)));
    }


    @Override
    public void onIdle() {
        playIcon.setImageResource(R.drawable.ic_play_arrow_grey_500_24dp);
    }

    /**
     * In CUT mode the action and duration labels appear only while the indicator sits inside a
     * segment, and the section count picks the action text. Only changes not made by the user move
     * the player, which seeks there and pauses; the position label updates in both cases.
     */
    @Override
    public void onIndicatorChanged(long position, boolean fromUser) {
        switch (jumpCutView.getMode()) {
            default:
                break;
            case CUT:
                if (jumpCutView.isIndicatorInSegment()) {
                    actionText.setVisibility(View.VISIBLE);
                    if (jumpCutView.getSectionCount() > 1) {
                        actionText.setText(R.string.delete_section);
                        singleSection = false;
                    } else {
                        actionText.setText(R.string.select_audio);
                        singleSection = true;
                    }
                    durationText.setVisibility(View.VISIBLE);
                    durationText.setText(Html.fromHtml(String.format(Locale.getDefault(), getString(R.string.preview_duration), jumpCutView.getSectionDuration() / 1000f)));
                } else {
                    actionText.setVisibility(View.INVISIBLE);
                    durationText.setVisibility(View.INVISIBLE);
                }
                break;
        }
        if (!fromUser) {
            playerView.seekAndPause(position);
        }
        positionText.setText(AppUtils.formatDuration(position));
    }

    /**
     * Moves the player to the section start reported by the timeline.
     */
    @Override
    public void onSectionStart(long startPosition) {
        playerView.seekTo(startPosition, true);
    }

    @Override
    public void onSectionChanged(long duration) {
        if (duration > 0) {
            durationText.setText(Html.fromHtml(String.format(Locale.getDefault(), getString(R.string.preview_duration), duration / 1000f)));
        }
    }

    /**
     * Supplies the live player position to the timeline through the section listener interface.
     */
    @Override
    public long getPlaybackPosition() {
        return playerView.getCurrentPosition();
    }

    /**
     * The timeline reports the end of the section, so playback stops and resets there instead of
     * running on.
     */
    @Override
    public void onSectionEnded() {
        playerView.stopAndReset();
    }

    @Override
    public void onPlayingChanged(boolean playing) {
        playIcon.setImageResource(playing ? R.drawable.ic_pause_grey_500_24dp : R.drawable.ic_play_arrow_grey_500_24dp);
    }

    @Override
    protected void onPause() {
        super.onPause();
        playerView.stop();
    }

    /**
     * onPause stops the player, and onResume only pauses it, so coming back does not restart
     * playback by itself.
     */
    @Override
    protected void onResume() {
        super.onResume();
        playerView.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without a video path onCreate finished before any view was bound.
        if (playerView != null) {
            playerView.release();
            jumpCutView.clearTrack();
        }
    }

    /**
     * The output path keeps the source's base name with an .mp4 extension, taken from
     * App.getAvailableFilePath.
     */
    private void startCut() {
        if (outputPath == null) {
            outputPath = App.getAvailableFilePath(FileUtils.getFileNameWithoutExtension(videoPath), ".mp4");
        } else {
            File o = new File(outputPath);
            if (o.exists()) {
                o.delete();
            }
        }

        showProgress();
        // The segment covers (almost) the whole video: copy the file instead of cutting
        if (cutSegment.getDuration() > (AppUtils.getVideoDuration(videoPath) - 500)) {
            // With a 20000 ms video the threshold is 19500, so a 19600 ms segment is copied; the
            // dialog then closes at once and the share screen opens.
            FileUtils.copyFile(cutSegment.getVideoPath(), outputPath, false, true, false);
            dismissProgress();
            shareAndFinish();
            return;
        }
        // The screen stays on while the cut runs; CutTask.onPostExecute releases it.
        screenKeeper.keepScreenOn();
        cutTask = new CutTask();
        // Start and length are passed in seconds: a segment starting at 12500 ms that lasts 4000
        // ms passes 12.5 and 4.0.
        cutTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                cutSegment.getStartTime() / 1000f,
                cutSegment.getDuration() / 1000f
        );
    }

    private void showProgress() {
        // The dialog is built once and reused; its cancel listener drops it and cancels the
        // running task.
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(this, true);
            progressDialog.setCancelable(false);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    progressDialog = null;
                    cancelCutTask();
                }
            });

        }
        progressDialog.show();

    }

    /**
     * cancel(true) allows the worker thread to be interrupted; a null or already cancelled task is
     * left alone.
     */
    private void cancelCutTask() {
        if (cutTask != null && !cutTask.isCancelled()) {
            cutTask.cancel(true);
        }
    }

    /**
     * The new file is added through VideoManager and recorded in VideoListManager before its path
     * goes to the share screen.
     */
    private void shareAndFinish() {
        VideoListManager.getInstance().addRecordedVideo(
                VideoManager.getInstance().addFile(new File(outputPath)));
        ShareActivity.startShare(this, outputPath);
        setResult(RESULT_OK);
        finish();
    }

    private void dismissProgress() {
        // Dismissal is skipped while the activity is finishing, since its window may already be
        // going away.
        if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
            progressDialog.dismiss();
        }
    }


    /**
     * Runs the cut off the UI thread; params are the start and the length in seconds, and an empty
     * or null result is shown as a failure.
     */
    class CutTask extends AsyncTask<Float, Integer, String> {

        /**
         * Both values are in seconds. cutStart is relative to whichever file is cut last, and
         * cutLength holds the segment length rather than an end time.
         */
        float cutStart, cutLength;

        @Override
        protected String doInBackground(final Float... params) {
            VideoEditor editor = new VideoEditor();
            editor.setOnProgessListener(new onVideoEditorProgressListener() {
                @Override
                public void onProgress(VideoEditor v, final int percent) {
                    // Progress arrives on the worker thread, so updates are posted to the UI
                    // thread and percentages above 100 are dropped.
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
            String cutTempPath;
            // First cut from the key frame before the start into a temp file, then cut exactly from it
            float offset = AppUtils.getKeyFrameTime(videoPath, (long) (params[0] * 1000)) / 1000f;
            // A start at 12.5 s with the preceding key frame at 10 s gives offset 10 and a
            // cutStart of 2.5 within the temp file, which begins at 10.01 s and runs to the end of
            // the source.
            cutStart = params[0] - offset;
            cutLength = params[1];
            File f = new File(App.instance.getTempDirectory(), "nw_temp_cut.mp4");
            cutTempPath = f.getAbsolutePath();
            cutTempPath = editor.executeCutVideo(videoPath, cutTempPath, offset + 0.01f
                    , (AppUtils.getVideoDuration(videoPath) / 1000f) - offset);
            // If the coarse cut yields no path, the exact cut runs on the source itself with the
            // original start.
            if (cutTempPath == null) {
                cutStart = params[0];
                cutTempPath = videoPath;
            }
            String cutPath = editor.executeCutVideoExact(cutTempPath, outputPath, cutStart, cutLength);

            return cutPath;
        }

        @Override
        protected void onPostExecute(String outputPath) {
            // The screen-on hold is released before the cancel check, so a cancelled task also
            // lets the screen turn off.
            screenKeeper.allowScreenOff();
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
