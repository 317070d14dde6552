/*
 * Tests the cut screen and the two views it is built on. open() writes a 6 s clip, starts
 * CutVideoActivity with it and waits for the timeline. After that, tests press length buttons or
 * drag the timeline, and compose() follows the ShareActivity intent to the output file. Other
 * tests check the following: closing when no path is given, a length longer than the clip, the
 * slider sliding at the edge, VideoJumpCutView loading after a cancelled or failed load, and
 * EasyExoPlayerView replaying after a playback error.
 */
package com.solvavan.nowatermark.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.solvavan.nowatermark.R;
import com.solvavan.nowatermark.TestSupport;
import com.solvavan.nowatermark.data.VideoManager;
import com.solvavan.nowatermark.view.EasyExoPlayerView;
import com.solvavan.nowatermark.view.jumpcut.VideoJumpCutView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class CutVideoActivityTest extends TestSupport {
    /**
     * source, activity and timeline are set by open(), so compose() and psnr() need open() to run
     * first.
     */
    private File source;
    private CutVideoActivity activity;
    private VideoJumpCutView timeline;

    /**
     * Storage must be granted before the activity starts. The method returns only when the
     * timeline reports a section longer than zero, and waitFor throws after 20 s.
     */
    private void open() throws Exception {
        TestSupport.grantStorage();
        source = TestSupport.video(new File(Environment.getExternalStorageDirectory(), "Movies"), "clip.mp4", 6, 320, 240);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CutVideoActivity.class).putExtra("videoPath", source.getPath());
        activity = Robolectric.buildActivity(CutVideoActivity.class, intent).setup().get();
        timeline = activity.findViewById(R.id.jump_cut_view);
        TestSupport.waitFor(() -> timeline.getSectionDuration() > 0);
    }

    /**
     * Also checks that VideoManager has registered the output.
     */
    private File compose() throws Exception {
        activity.findViewById(R.id.compose_btn).performClick();
        Intent share = TestSupport.sharedResult(activity);
        File output = new File(share.getStringExtra("path"));
        assertNotNull(VideoManager.getInstance().findByPath(output.getPath()));
        return output;
    }

    @Test
    public void composeCutsTheChosenSection() throws Exception {
        open();
        activity.findViewById(R.id.cut_btn_1s).performClick();
        // one thumbnail per second, each as wide as the strip is high: drag the timeline 4 s left
        float x = timeline.getWidth() - 1, to = x - timeline.getHeight() * 4, y = timeline.getHeight() / 2f;
        timeline.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        timeline.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, to, y, 0));
        timeline.dispatchTouchEvent(MotionEvent.obtain(0, 5000, MotionEvent.ACTION_UP, to, y, 0));
        // A drag of 4 strip heights at one second per height gives a start of 4000 ms, checked
        // within 100 ms.
        assertEquals(4000, timeline.getSectionStartTime(), 100);

        File output = compose();
        // The 1 s button sets the section length, so the output lasts 1.0 s within 0.1.
        assertEquals(1.0, Double.parseDouble(TestSupport.probe(output, "format=duration")), 0.1);
        // its first frame is the source's frame at the start, not the one after it (25 fps)
        double start = timeline.getSectionStartTime() / 1000.0;
        // 0.04 s is one frame at 25 fps. A higher psnr means a closer match, so the frame at the
        // start must match better than the frame after it.
        assertTrue(psnr(output, start) > psnr(output, start + 0.04));
    }

    /** How closely the output's first frame matches the source's frame at the given second (ffmpeg's psnr). */
    private double psnr(File output, double at) throws Exception {
        // Seeks the source to the given second and compares one frame from each input. stderr is
        // merged into stdout because ffmpeg writes its psnr summary to its log.
        Process process = new ProcessBuilder("ffmpeg", "-ss", String.valueOf(at), "-i", source.getPath(), "-i",
                output.getPath(), "-frames:v", "1", "-lavfi", "psnr", "-f", "null", "-").redirectErrorStream(true).start();
        String log = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        // (?s) lets the pattern span the whole multi-line log and keep only the text after
        // "average:". If the log has no such text it stays whole and parseDouble throws.
        return Double.parseDouble(log.replaceAll("(?s).*average:(\\S+).*", "$1"));
    }

    @Test
    public void withoutAVideoPathItClosesAndIsDestroyed() {
        // Runs only create, with no extras. The activity must already be finishing, and destroy
        // must then finish without an exception.
        ActivityController<CutVideoActivity> controller = Robolectric.buildActivity(CutVideoActivity.class).create();
        assertTrue(controller.get().isFinishing());
        controller.destroy();
    }

    @Test
    public void aLengthPastTheEndKeepsTheWholeVideo() throws Exception {
        open();
        activity.findViewById(R.id.cut_btn_10s).performClick();
        // The 10 s length is capped at the 6 s clip, so the label reads 6.0 s. mismatch returning
        // -1 means the output equals the source byte for byte.
        assertEquals("Length: 6.0 s", ((TextView) activity.findViewById(R.id.duration_text)).getText().toString());
        assertEquals(-1, Files.mismatch(source.toPath(), compose().toPath()));
    }

    @Test
    public void holdingTheLeftSliderAtTheEdgeSlidesAtOnePace() throws Exception {
        open();
        activity.findViewById(R.id.cut_btn_1s).performClick();
        float y = timeline.getHeight() / 2f;
        // the timeline dragged left under the 1 s section (104 to 168), then its left slider (88 to
        // 104) held past the 40 px margin by two moves
        timeline.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, y, 0));
        // Drags the timeline 200 px left, which moves the video under the fixed 1 s section.
        timeline.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 0, y, 0));
        timeline.dispatchTouchEvent(MotionEvent.obtain(0, 5000, MotionEvent.ACTION_UP, 0, y, 0));
        // Measured after the timeline drag, so only the slider's change is counted.
        long before = timeline.getSectionDuration();
        // 96 falls inside the left slider's 88 to 104, so the press grabs the slider and not the
        // timeline.
        timeline.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 96, y, 0));
        timeline.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 80, y, 0));
        timeline.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 64, y, 0));
        // a 10 px step at once and one 50 ms later; a second of video is as wide as the view is high
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(75));
        // Idling 75 ms runs the step at 50 ms but not one at 100 ms, so two 10 px steps count. The
        // 1 s section spans 104 to 168, which makes the height 64, so 20 px is 20 * 1000 / 64 =
        // 312.5 ms.
        assertEquals(20 * 1000f / timeline.getHeight(), timeline.getSectionDuration() - before, 20);
    }

    /**
     * The 10 s timeout is the interrupt the comment below relies on. The 5 s check tells that case
     * apart from a prompt return.
     */
    @Test(timeout = 10000)
    public void aVideoLoadsAfterACancelledOrFailedLoad() {
        List<Runnable> pool = new ArrayList<>();
        // AsyncTasks go into this list instead of running, so the test decides when the loads run.
        ShadowPausedAsyncTask.overrideExecutor(pool::add);
        // Any retriever opened on /none.mp4 throws, which makes the load fail.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/none.mp4"), new IllegalArgumentException());
        VideoJumpCutView view = new VideoJumpCutView(RuntimeEnvironment.getApplication());
        long start = System.currentTimeMillis();
        // the first load is cancelled before the pool runs it; the second can't open its file
        view.setVideoPath("/none.mp4");
        view.setVideoPath("/none.mp4");
        // The queued loads run only after the second setVideoPath call, so by then the first is
        // cancelled and the second fails.
        pool.forEach(Runnable::run);
        // This third load must not wait on the two earlier ones.
        view.setVideoPath("/none.mp4");
        // a load waiting for a task that never signals goes on only at the timeout's interrupt
        assertTrue(System.currentTimeMillis() - start < 5000);
    }

    @Test
    public void playAfterAPlaybackErrorPreparesTheVideoAgain() throws Exception {
        // The clip is then overwritten with 1000 zero bytes, so the player's first prepare ends in
        // an error.
        File clip = TestSupport.video(new File(Environment.getExternalStorageDirectory(), "Movies"), "clip.mp4", 1, 160, 120);
        byte[] data = Files.readAllBytes(clip.toPath());
        Files.write(clip.toPath(), new byte[1000]);
        EasyExoPlayerView player = new EasyExoPlayerView(RuntimeEnvironment.getApplication());
        player.setVideoSource(clip.getPath());
        // Casts the first child to PlayerView to reach the underlying player and its error state.
        Player exo = ((PlayerView) player.getChildAt(0)).getPlayer();
        TestSupport.waitFor(() -> exo.getPlayerError() != null);
        // Restores the real bytes before replay, so only a fresh prepare can lead to playing.
        Files.write(clip.toPath(), data);
        player.replay();
        TestSupport.waitFor(player::isPlaying);
        player.release();
    }
}
