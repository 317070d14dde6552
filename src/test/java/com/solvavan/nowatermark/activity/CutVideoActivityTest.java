package com.solvavan.nowatermark.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.view.MotionEvent;
import android.widget.TextView;

import com.solvavan.nowatermark.R;
import com.solvavan.nowatermark.TestSupport;
import com.solvavan.nowatermark.data.VideoManager;
import com.solvavan.nowatermark.view.jumpcut.VideoJumpCutView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

public class CutVideoActivityTest extends TestSupport {
    private File source;
    private CutVideoActivity activity;
    private VideoJumpCutView timeline;

    private void open() throws Exception {
        TestSupport.grantStorage();
        source = TestSupport.video(new File(Environment.getExternalStorageDirectory(), "Movies"), "clip.mp4", 6, 320, 240);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CutVideoActivity.class).putExtra("videoPath", source.getPath());
        activity = Robolectric.buildActivity(CutVideoActivity.class, intent).setup().get();
        timeline = activity.findViewById(R.id.jump_cut_view);
        TestSupport.waitFor(() -> timeline.getSectionDuration() > 0);
    }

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
        assertEquals(4000, timeline.getSectionStartTime(), 100);

        File output = compose();
        assertEquals(1.0, Double.parseDouble(TestSupport.probe(output, "format=duration")), 0.1);
        // its first frame is the source's frame at the start, not the one after it (25 fps)
        double start = timeline.getSectionStartTime() / 1000.0;
        assertTrue(psnr(output, start) > psnr(output, start + 0.04));
    }

    /** How closely the output's first frame matches the source's frame at the given second (ffmpeg's psnr). */
    private double psnr(File output, double at) throws Exception {
        Process process = new ProcessBuilder("ffmpeg", "-ss", String.valueOf(at), "-i", source.getPath(), "-i",
                output.getPath(), "-frames:v", "1", "-lavfi", "psnr", "-f", "null", "-").redirectErrorStream(true).start();
        String log = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return Double.parseDouble(log.replaceAll("(?s).*average:(\\S+).*", "$1"));
    }

    @Test
    public void withoutAVideoPathItClosesAndIsDestroyed() {
        ActivityController<CutVideoActivity> controller = Robolectric.buildActivity(CutVideoActivity.class).create();
        assertTrue(controller.get().isFinishing());
        controller.destroy();
    }

    @Test
    public void aLengthPastTheEndKeepsTheWholeVideo() throws Exception {
        open();
        activity.findViewById(R.id.cut_btn_10s).performClick();
        assertEquals("Length: 6.0 s", ((TextView) activity.findViewById(R.id.duration_text)).getText().toString());
        assertEquals(-1, Files.mismatch(source.toPath(), compose().toPath()));
    }
}
