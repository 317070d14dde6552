/*
 * Plays media through an ExoPlayer, reading it with a file data source, shows it in a wrapped
 * PlayerView, and reports ready and idle states to a listener. The player is built once in the
 * constructor, with this view registered as its listener. setVideoSource builds a progressive
 * source and leaves it prepared and paused. The seek and play methods call preparePlayback, which
 * prepares the current source once and sets playWhenReady, and then seek. stopAndReset and player
 * errors clear prepared, so the next call prepares again. playing is refreshed only when the
 * player reaches STATE_READY.
 */
package com.solvavan.nowatermark.view;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.FileDataSource;

/**
 * Wraps a PlayerView. prepared tracks whether the current mediaSource has been passed to
 * prepare. playing mirrors playWhenReady as seen in the last STATE_READY.
 */
public class EasyExoPlayerView extends FrameLayout implements Player.Listener {
    private PlayerView playerView;
    SimpleExoPlayer player;
    private DataSource.Factory dataSourceFactory;
    private ExtractorsFactory extractorsFactory;
    private MediaSource mediaSource;
    private PlayerStateListener stateListener;
    boolean playing;
    boolean prepared;
    private String videoUrl;

    public interface PlayerStateListener {

        void onPlayingChanged(boolean playing);
        void onIdle();

    }

    public EasyExoPlayerView(Context context) {
        this(context, null);
    }

    public EasyExoPlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EasyExoPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The inner PlayerView is built from the same attributes and style as this layout.
        playerView = new PlayerView(context, attrs, defStyleAttr);

        addView(playerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        initPlayer(context);
    }

    private void initPlayer(Context context) {
        DefaultBandwidthMeter bandwidthMeter = DefaultBandwidthMeter.getSingletonInstance(context);
        AdaptiveTrackSelection.Factory factory = new AdaptiveTrackSelection.Factory();
        player = new SimpleExoPlayer.Builder(context).setTrackSelector(new DefaultTrackSelector(context, factory)).build();
        player.addListener(this);
        playerView.setPlayer(player);
        // The shared bandwidth meter is registered as the file data source's transfer listener.
        dataSourceFactory = new FileDataSource.Factory().setListener(bandwidthMeter);
        extractorsFactory = new DefaultExtractorsFactory();
    }

    /**
     * prepared makes prepare run once per source, until stopAndReset, an error or a new source
     * clears it. playWhenReady is written only when it differs from the wanted value.
     */
    private void preparePlayback(boolean autoPlay) {
        if (!prepared) {
            player.prepare(mediaSource);
            prepared = true;
        }
        if (player.getPlayWhenReady() != autoPlay) {
            player.setPlayWhenReady(autoPlay);
        }
    }

    public void seekAndPause(long position) {
        seekTo(position, false);
    }

    /**
     * The play state is set before the seek, so a first call both prepares the source and moves to
     * the position. seekThenSetPlay does the same.
     */
    public void seekTo(long position, boolean autoPlay) {
        preparePlayback(autoPlay);
        player.seekTo(position);
    }

    /**
     * Re-seeks to the current position with the new play state, which also prepares the source if
     * needed. isPlaying changes only when the player next reports STATE_READY.
     */
    public void setPlaying(boolean playing) {
        if (playing) {
            seekAndPlay(player.getCurrentPosition());
        } else {
            seekAndPause(player.getCurrentPosition());
        }
    }

    public boolean isPlaying() {
        return playing;
    }

    public void release() {
        if (player != null) {
            player.release();
        }
    }

    public void seekAndPlay(long position) {
        seekThenSetPlay(position, true);
    }

    public void seekThenSetPlay(long position, boolean autoPlay) {
        preparePlayback(autoPlay);
        player.seekTo(position);
    }

    public void replay() {
        seekAndPlay(0);
    }

    /**
     * After stop the player is idle, so prepared is cleared and the next preparePlayback prepares
     * mediaSource again.
     */
    public void stopAndReset() {
        player.stop();
        prepared = false;
        playing = false;
    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
        // ignore
    }

    @Override
    public void onTracksChanged(Tracks tracks) {
        // ignore
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        // ignore
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Only IDLE and READY reach stateListener. BUFFERING does nothing, and ENDED only runs
        // onEnded, so after playback ends playing keeps its last READY value.
        switch (playbackState) {
            case Player.STATE_IDLE:
                onIdleState();
                if (stateListener != null) {
                    stateListener.onIdle();
                }
                break;
            case Player.STATE_BUFFERING:

                break;
            case Player.STATE_READY:
                // playing takes playWhenReady at READY, so a ready player that is paused reports
                // false.
                playing = player.getPlayWhenReady();
                onReady();
                if (stateListener != null) {
                    stateListener.onPlayingChanged(playing);
                }
                break;
            case Player.STATE_ENDED:
                onEnded();
                break;
        }
    }

    /**
     * These empty hooks are called from onPlayerStateChanged so that a subclass in this package
     * can override them.
     */
    void onIdleState() {

    }

    void onReady() {

    }

    void onEnded() {

    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
        // ignore
    }

    public void stop() {
        stopAndReset();
    }
    @Override
    public void onPlayerError(PlaybackException error) {
        // The player is idle after an error, so the next play or seek prepares it again.
        prepared = false;
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        // ignore now
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        // ignore
    }

    public void pause() {
        setPlaying(false);
    }

    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public void setOnPlayerStateChangeListener(PlayerStateListener stateChangeListener) {
        this.stateListener = stateChangeListener;
    }

    public void setVideoSource(String url) {
        // A new source is built only when no URL was set yet or the URL differs; the same URL
        // keeps the current source. A playing player is stopped first, and prepared is cleared on
        // every replacement. In either case preparePlayback(false) leaves the source prepared and
        // paused.
        if (TextUtils.isEmpty(videoUrl) || !videoUrl.equals(url)) {
            videoUrl = url;
            mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(MediaItem.fromUri(Uri.parse(url)));
            if (playing) {
                stopAndReset();
            }
            prepared = false;
        }
        preparePlayback(false);
    }

    public void setVolume(float volume) {
        player.setVolume(volume);
    }
}
