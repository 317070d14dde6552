/*
 * Builds a horizontal strip of square video thumbnails sized to the strip's height and draws them
 * left to right. loadVideo cancels and waits for any earlier load, then starts FrameLoadTask on
 * the thread pool. The task reads the duration, waits on sizeLock until setBounds gives the strip
 * a height, sets the width to height times frame count, and appends scaled frames to a
 * copy-on-write list that draw iterates. doneLock lets loadVideo block until a running task ends,
 * and the cancelled flag or a null frames list tells the task to stop.
 */
package com.solvavan.nowatermark.view.jumpcut;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class VideoFrameStrip {
    public static boolean DEBUG = false;
    private Paint paint;
    private Rect bounds;
    private FrameLoadTask loadTask;
    private List<Bitmap> frames;
    private long totalDuration;
    private int frameHeight;
    /**
     * Spacing between sampled frames in milliseconds, set by the task from totalDuration.
     */
    private int frameInterval;
    private FrameCallback callback;
    private Object doneLock = new Object();
    private Object sizeLock = new Object();
    private boolean cancelled;
    private long startTime;
    /**
     * startTime and duration, in ms, pick the sampled range; a duration of zero or less, or
     * Long.MAX_VALUE, makes the task read the file's own length.
     */
    private long duration;

    VideoFrameStrip() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bounds = new Rect();
    }

    private void setWidth(int width) {
        setBounds(bounds.left, bounds.top, bounds.left + width, bounds.bottom);
    }

    int timeToX(long time) {
        int width = bounds.width();
        // Maps a time in ms to a pixel offset from the strip's left edge: 12000 ms total on a 400
        // px strip puts 3000 ms at 100. Returns 0 before the width is known.
        return width > 0 ? (int) ((time / (float) totalDuration) * width) : 0;
    }

    Rect getBounds() {
        return bounds;
    }

    void offset(int dx, int dy) {
        setBounds(bounds.left + dx, bounds.top + dy, bounds.right + dx, bounds.bottom + dy);
    }

    void setBounds(int left, int top, int right, int bottom) {
        bounds.set(left, top, right, bottom);
        // Each bounds change wakes a loader waiting for a height; once the task has read its
        // height it sets sizeLock to null and later calls skip the notify.
        Object lock = sizeLock;
        if (lock != null) {
            synchronized (lock) {
                lock.notify();
            }
        }
    }

    void draw(Canvas canvas) {
        int x = bounds.left, y = bounds.top;
        // The copy-on-write list is iterated as a snapshot, so frames added by the loader during a
        // draw appear on the next one.
        for (Bitmap frame : frames) {
            canvas.drawBitmap(frame, x, y, paint);
            x += frame.getWidth();
        }
    }

    void setCallback(FrameCallback callback) {
        this.callback = callback;
    }

    void loadVideo(String path) {
        // An unfinished earlier task is cancelled with interruption and its frames recycled;
        // clearFrames nulling the list also makes a running task abort at its next add.
        if (loadTask != null) {
            if (DEBUG)
                Log.i("Frame", "frame cancel");
            if (!loadTask.isFinished())
                loadTask.cancel(true);

            clearFrames();

            synchronized (doneLock) {
                // A task cancelled before it started never runs, so there is nothing to wait for.
                if (loadTask.started && !loadTask.isFinished())
                    try {
                        doneLock.wait();
                    } catch (InterruptedException ex) {}
            }
        }

        // Reset only after the old task has stopped, so the new task does not inherit the previous
        // cancel.
        cancelled = false;

        if (frames == null)
            frames = new CopyOnWriteArrayList<>();

        loadTask = new FrameLoadTask();
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
    }

    long getTotalDuration() {
        return totalDuration;
    }

    void setDuration(long duration) {
        this.duration = duration;
    }

    void clearFrames() {
        // Set first so a running loader stops before decoding more frames.
        cancelled = true;
        if (frames == null)
            return;

        for (Bitmap bitmap : frames)
            bitmap.recycle();
        frames.clear();
        frames = null;
    }

    void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    interface FrameCallback {
        void onLoadStarted();

        void onFrameAdded();
    }

    class FrameLoadTask extends AsyncTask<String, Void, Void> {
        private boolean aborted = false;
        /**
         * Volatile because loadVideo reads it on its own thread while the task sets it on a pool
         * thread.
         */
        private volatile boolean finished = false;
        private boolean started = false;

        @Override
        protected Void doInBackground(String... params) {
            // Checking isCancelled and setting started under doneLock pairs with loadVideo's check
            // under the same lock, so loadVideo waits only on a task that will notify.
            synchronized (doneLock) {
                if (isCancelled())
                    return null;
                started = true;
            }

            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(params[0]);
            } catch (Exception ex) {
                // A source that fails to open still marks the task finished and notifies doneLock,
                // releasing a waiting loadVideo.
                try {
                    retriever.release();
                } catch (IOException e) {
                }
                finished = true;
                synchronized (doneLock) {
                    doneLock.notify();
                }
                return null;
            }

            if (duration > 0 && duration < Long.MAX_VALUE) {
                totalDuration = duration;
            } else {
                String timeStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                try {
                    totalDuration = Long.parseLong(timeStr);
                } catch (Exception ex) {
                    totalDuration = 0;
                }
            }

            // Videos over 9 s are sampled every 3 s, shorter ones every second.
            frameInterval = totalDuration > 9000 ? 3000 : 1000;

            int size = bounds.height();
            if (size == 0) {
                // wait until the strip has been laid out
                synchronized (sizeLock) {
                    try {
                        // Checked under the lock, so a layout that came after the check above is
                        // not waited for.
                        if (bounds.height() == 0)
                            sizeLock.wait();
                        size = bounds.height();
                        sizeLock = null;
                    } catch (InterruptedException ex) {}
                }
            }

            // Ceiling division: 10000 ms at 3000 ms intervals gives 3 with remainder 1000, so 4
            // frames.
            int frameCount = (int) (totalDuration / frameInterval);
            if (totalDuration % frameInterval != 0)
                frameCount++;
            frameHeight = size;
            // Each frame is drawn as a square of the strip height, so with height 60 and 4 frames
            // the strip becomes 240 px wide.
            setWidth(frameHeight * frameCount);

            if (DEBUG)
                Log.i("Frame", "frame count " + frameCount);

            if (callback != null)
                callback.onLoadStarted();

            long start = startTime;
            while (start < startTime + totalDuration) {
                // Times are in ms and getFrameAtTime takes microseconds, hence the factor 1000; a
                // null frame is skipped, leaving the list shorter than frameCount.
                Bitmap frame = retriever.getFrameAtTime(start * 1000, MediaMetadataRetriever.OPTION_CLOSEST);
                start += frameInterval;
                if (frame == null)
                    continue;

                int newWidth = frame.getWidth(), newHeight = frame.getHeight();
                int x = 0, y = 0;
                // Center crop to a square: a 1920x1080 frame gives x 420 and a 1080x1080 region.
                if (newWidth > newHeight) {
                    // landscape
                    x = (newWidth - newHeight)/2;
                    newWidth = newHeight;
                } else if (newHeight > newWidth) {
                    // portrait
                    y = (newHeight - newWidth)/2;
                    newHeight = newWidth;
                }

                if (cancelled) {
                    break;
                }

                if (frame.getWidth() != frame.getHeight()) {
                    Bitmap squared = Bitmap.createBitmap(frame, x, y, newWidth, newHeight);
                    frame.recycle();
                    frame = squared;
                }

                // Scaled to size by size without filtering; each intermediate bitmap is recycled
                // at once.
                Bitmap scaled = Bitmap.createScaledBitmap(frame, size, size, false);
                frame.recycle();
                // frames becomes null when clearFrames runs mid-load; aborted then skips the
                // padding step.
                if (frames == null) {
                    aborted = true;
                    break;
                }

                frames.add(scaled);

                if (callback != null)
                    callback.onFrameAdded();
            }

            try {
                retriever.release();
            } catch (IOException e) {
            }

            // Cancelled or aborted runs notify doneLock the same way as a completed run, releasing
            // a loadVideo waiting on it.
            if (aborted || cancelled) {
                finished = true;
                synchronized (doneLock) {
                    doneLock.notify();
                }
                return null;
            }

            if (DEBUG)
                Log.i("Frame", "frame size " + frames.size());
            if (frames.size() > 0) {
                // pad the strip with the last frame up to the expected count
                int more = frameCount - frames.size();
                Bitmap last = frames.get(frames.size() - 1);
                for (int i = 0; i < more; i++) {
                    frames.add(last);
                    if (callback != null)
                        callback.onFrameAdded();
                }
            }

            finished = true;
            synchronized (doneLock) {
                doneLock.notify();
            }
            return null;
        }

        public boolean isFinished() {
            return finished;
        }
    }
}
