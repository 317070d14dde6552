/*
 * Shows the result of an edit: a thumbnail, name and size of the new file, with buttons to play,
 * rename and share it. The intent carries the new path, an optional original path, a type and an
 * isVideo flag. For videos, bindMedia waits for the file to appear in the VideoManager index,
 * looking again every 300 ms up to three more times, and closes the screen if it never shows up.
 * For TYPE_COMPRESS the screen also compares the original and new sizes and offers to delete the
 * original, and a native ad is loaded into its frame last.
 */
package com.solvavan.nowatermark.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.solvavan.nowatermark.R;
import com.solvavan.nowatermark.data.VideoManager;
import com.solvavan.nowatermark.ads.AdManager;
import com.solvavan.nowatermark.dialog.EmptyDialogCallback;
import com.solvavan.nowatermark.dialog.InputDialog;
import com.solvavan.nowatermark.dialog.MessageDialog;
import com.solvavan.nowatermark.transfer.AppUtils;
import com.solvavan.nowatermark.transfer.FileUtils;
import com.solvavan.nowatermark.transfer.MessageDispatcher;
import com.solvavan.nowatermark.view.ShareView;

import java.io.File;

public class ShareActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Type values carried in the intent; only TYPE_COMPRESS changes the layout, and TYPE_CUT is
     * the default when the extra is absent.
     */
    public static final int TYPE_CUT = 1;
    public static final int TYPE_COMPRESS = 3;

    private int shareType;
    private ShareView shareView;
    private String filePath, mimeType;
    private ImageView thumbView;
    private TextView infoView, titleView, subtitleView;
    /**
     * Extra lookups bindMedia may schedule while the file is not yet indexed; decremented on each
     * miss.
     */
    private int retryCount = 3;
    /**
     * Set by bindMedia for videos and used by rename; stays null for images.
     */
    VideoManager.VideoFile mediaInfo;

    public static void startShare(Activity actv, String path) {
        // A video with no original path, shown as TYPE_CUT.
        startShare(actv, null, path, TYPE_CUT, true);
    }

    public static void startShare(Activity actv, String oldPath, String newPath, int type) {
        startShare(actv, oldPath, newPath, type, true);
    }

    public static void startShare(Activity actv, String oldPath, String newPath, int type, boolean isVideo) {
        Intent intent = new Intent(actv, ShareActivity.class);
        intent.putExtra("oldPath", oldPath);
        intent.putExtra("path", newPath);
        intent.putExtra("type", type);
        intent.putExtra("isVideo", isVideo);
        actv.startActivity(intent);
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.finish);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    private void bindMedia() {
        // Defaults to true when the extra is absent.
        boolean isVideo = getIntent().getBooleanExtra("isVideo", true);
        if (isVideo) {
            mimeType = "video/*";
            mediaInfo = VideoManager.getInstance().findByPath(filePath);
            if (mediaInfo == null) {
                // Retry a few times before giving up
                if (retryCount-- > 0) {
                    // With retryCount at 3 this gives up to four lookups about 300 ms apart, and
                    // the fourth miss finishes the screen.
                    MessageDispatcher.getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bindMedia();
                        }
                    }, 300);
                } else {
                    finish();
                }
                // Returns before any buttons are wired, so nothing is clickable until a lookup
                // succeeds.
                return;
            }
            infoView.setText(mediaInfo.getSizeText());
            subtitleView.setText(mediaInfo.getFileName());
            // Glide is given the application context, so the load follows the application's
            // lifecycle rather than this activity's.
            Glide.with(this.getApplicationContext()).load(new File(mediaInfo.getPath())).into(thumbView);
            titleView.setText(R.string.share_and_save);

            findViewById(R.id.play_video).setOnClickListener(this);
            findViewById(R.id.modify_name).setOnClickListener(this);
        } else {
            mimeType = "image/*";
            File file = new File(filePath);
            infoView.setText(FileUtils.formatSize(file.length()));
            subtitleView.setText(file.getName());
            Glide.with(this.getApplicationContext()).load(filePath).into(thumbView);
            titleView.setText(R.string.saved_to);
            // For images, the title shows where the file was saved.
            titleView.append("\n"+filePath);

            // Play and rename rely on a VideoFile, so both are hidden for images.
            findViewById(R.id.play_video).setVisibility(View.GONE);
            findViewById(R.id.modify_name).setVisibility(View.GONE);
        }
        findViewById(R.id.btn_share).setOnClickListener(this);
        // Runs after media is bound, because the share view needs filePath and mimeType.
        showCompressionStats();
    }

    private void showCompressionStats() {
        shareView = findViewById(R.id.facebook);
        final String oldPath = getIntent().getStringExtra("oldPath");
        // oldPath is only used for TYPE_COMPRESS.
        if (shareType == TYPE_COMPRESS) {
            findViewById(R.id.compress_info).setVisibility(View.VISIBLE);
            TextView oldSizeText = findViewById(R.id.origin);
            TextView newSizeText = findViewById(R.id.compress);
            ProgressBar progressBar = findViewById(R.id.progress_bar);
            long oldSize = new File(oldPath).length();
            long newSize = new File(filePath).length();
            // The title shows the bytes saved; for example, 10 MB shrinking to 4 MB reports 6 MB.
            titleView.setText(String.format(getString(R.string.reduced_size), Formatter.formatFileSize(this, oldSize - newSize)));
            oldSizeText.setText(Formatter.formatFileSize(this, oldSize));
            newSizeText.setText(Formatter.formatFileSize(this, newSize));
            // The bar shows the new size as a percent of the old one; 4 MB of 10 MB sets it to 40.
            progressBar.setProgress((int) (newSize * 100f / oldSize));
            findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    MessageDialog dialog = new MessageDialog(ShareActivity.this, R.string.delete_origin_confirm);
                    dialog.setConfirmText(R.string.delete);
                    dialog.setCallback(new EmptyDialogCallback<Void>() {
                        @Override
                        public void onConfirm(Void data) {
                            // The original is removed from the index before its file is deleted,
                            // and the delete button is then hidden and made unclickable so it
                            // cannot be pressed twice.
                            VideoManager.getInstance().removeByPath(oldPath);
                            new File(oldPath).delete();
                            v.setVisibility(View.INVISIBLE);
                            v.setClickable(false);
                            AppUtils.showToast(R.string.success_delete);
                        }
                    });
                    dialog.show();
                }
            });
        }
        // Set for every type, so the share button works for both images and videos.
        shareView.setActivity(this);
        shareView.setShareFile(filePath, mimeType);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_share:
                if (shareView != null) {
                    shareView.showShareDialog();
                }
                break;
            case R.id.play_video:
                VideoPreviewActivity.start(ShareActivity.this, filePath);
                break;
            case R.id.modify_name:
                // Only reachable for videos, where mediaInfo has been set.
                InputDialog dialog = new InputDialog(this, mediaInfo.getBaseName());
                dialog.setCallback(new EmptyDialogCallback<String>() {
                    @Override
                    public void onConfirm(String data) {
                        VideoManager.getInstance().rename(mediaInfo, data);
                        // filePath is re-read from mediaInfo after the rename and passed to the
                        // share view, so sharing uses the current name.
                        filePath = mediaInfo.getPath();
                        shareView.replaceShareFile(filePath);
                        subtitleView.setText(mediaInfo.getFileName());
                        AppUtils.showToast(R.string.success_ranme);
                    }
                });
                dialog.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    protected void initViews() {
        setupToolbar();
        filePath = getIntent().getStringExtra("path");
        shareType = getIntent().getIntExtra("type", TYPE_CUT);
        thumbView = findViewById(R.id.thumb);
        infoView = findViewById(R.id.file_info);
        subtitleView = findViewById(R.id.subtitle);
        titleView = findViewById(R.id.success_title);
        titleView.setFocusable(true);
        titleView.setFocusableInTouchMode(true);
        titleView.requestFocus();
        // filePath and shareType must be read first, because bindMedia uses both through
        // showCompressionStats.
        bindMedia();

        FrameLayout nativeAdView = findViewById(R.id.nativeAdView);
        // Ad loading starts last, after the media has been bound.
        AdManager
                .getInstance()
                .loadNativeAd(this, nativeAdView, "YOUR_NATIVE_AD_ID", new AdManager.NoOpAdCallback());
    }
}
