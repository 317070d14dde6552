/*
 * Plays one video file in a screen with a back arrow. start puts the path into the intent under
 * "video_path", and onCreate reads it back under the same key, gives it to the player view and
 * starts playback. onStop stops the player and onDestroy releases it.
 */
package com.solvavan.nowatermark.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.solvavan.nowatermark.R;
import com.solvavan.nowatermark.view.EasyExoPlayerView;

/**
 * Plays one video file from the start; playback stops when the screen stops.
 */
public class VideoPreviewActivity extends BaseActivity {
    private EasyExoPlayerView playerView;

    public static void start(Activity activity, String path) {
        Intent intent = new Intent(activity, VideoPreviewActivity.class);
        intent.putExtra("video_path", path);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_preview);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        playerView = findViewById(R.id.player_view);
        // The key must match the one start writes; if the extra is missing, the path is null.
        playerView.setVideoSource(getIntent().getStringExtra("video_path"));
        playerView.replay();
    }

    @Override
    protected void onStop() {
        playerView.stop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player is released after the activity's own teardown, and no later callback here
        // touches it.
        playerView.release();
    }
}
