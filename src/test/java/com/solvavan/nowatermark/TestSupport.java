package com.solvavan.nowatermark;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;

import com.solvavan.nowatermark.activity.ShareActivity;
import com.solvavan.nowatermark.transfer.MessageDispatcher;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * The base of the tests: the server stand-in on 127.0.0.1 (started before any App is created, so
 * RemoteConfig's base address points at it), sample media made with ffmpeg, and waiting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TestSupport {
    public static StubServer server;
    public static File www;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server != null) {
            return;
        }
        www = Files.createTempDirectory("www").toFile();
        server = new StubServer(www, "com.solvavan.nowatermark");
        server.start();
        System.setProperty("nowatermark.config_url", server.url());
        publishConfig("{\"parser_url\":\"" + server.url() + "video_parser?src=video\"}");
    }

    public static void publishConfig(String json) {
        server.publish("config/v1.0/android/com.solvavan.nowatermark", json);
    }

    public static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** A test-pattern mp4 made by ffmpeg, whose size and duration the retriever's shadow reports. */
    public static File video(File dir, String name, int seconds, int width, int height) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=" + width + "x" + height + ":rate=25:duration=" + seconds,
                "-pix_fmt", "yuv420p", "-g", "25", file.getPath());
        DataSource source = DataSource.toDataSource(file.getPath());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + seconds * 1000);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + width);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + height);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        return file;
    }

    public static File image(File dir, String name) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=320x240", "-frames:v", "1", file.getPath());
        return file;
    }

    /** What ffprobe reports for the first video stream or the file, e.g. "stream=width,height" or "format=duration". */
    public static String probe(File file, String entries) throws Exception {
        Process process = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                entries, "-of", "csv=p=0", file.getPath()).start();
        String out = new String(process.getInputStream().readAllBytes()).trim();
        process.waitFor();
        return out;
    }

    private static void ffmpeg(String... args) throws Exception {
        String[] command = new String[args.length + 4];
        command[0] = "ffmpeg";
        command[1] = "-y";
        command[2] = "-loglevel";
        command[3] = "error";
        System.arraycopy(args, 0, command, 4, args.length);
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
            throw new IllegalStateException("ffmpeg failed");
        }
    }

    /**
     * Robolectric drops the loopers' messages after each test, while MessageDispatcher keeps their
     * callbacks queued and would pair later messages with the wrong callbacks. Drops those stale
     * callbacks (the oldest ones beyond the pending messages) before each test.
     */
    @Before
    public void alignDispatcher() throws InterruptedException {
        trim("mainQueue", MessageDispatcher.getMainHandler());
        // On the worker thread, so that no message is being handled meanwhile.
        CountDownLatch done = new CountDownLatch(1);
        MessageDispatcher.getWorkerHandler().post(() -> {
            trim("workerQueue", MessageDispatcher.getWorkerHandler());
            done.countDown();
        });
        done.await();
    }

    private static void trim(String name, Handler handler) {
        Vector<?> callbacks = ReflectionHelpers.getStaticField(MessageDispatcher.class, name);
        MessageQueue queue = handler.getLooper().getQueue();
        if (callbacks == null) {
            return;
        }
        synchronized (MessageDispatcher.class) {
            synchronized (queue) {
                int pending = 0;
                for (Message m = ReflectionHelpers.getField(queue, "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next")) {
                    if (m.getTarget() == handler && m.getCallback() == null) {
                        pending++;
                    }
                }
                while (callbacks.size() > pending) {
                    callbacks.remove(0);
                }
            }
        }
    }

    /** Waits until the edit screen opens ShareActivity, and returns that intent. */
    public static Intent sharedResult(Activity activity) throws InterruptedException {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        return share;
    }

    /** Runs the main looper and lets background threads work until the condition holds (20 s at most). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }
}
