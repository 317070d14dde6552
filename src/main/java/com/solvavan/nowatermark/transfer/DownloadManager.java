/*
 * Downloads a URL into a partial file with OkHttp, resuming from that file's current length, then
 * renames it to its target and reports start, progress, error and completion to a DownloadCallback
 * kept for each URL. The network callback never calls a listener directly. It posts numbered
 * messages (0 start, 3 update, 1 error, 2 complete) through MessageDispatcher, and onMessage,
 * which this class implements as the dispatcher's callback, looks up the URL's listener and
 * invokes it. The calls and listeners maps, keyed by URL, are shared by download, cancel and
 * onMessage. Error and complete remove both entries, so the same URL can be downloaded again
 * afterwards.
 */
package com.solvavan.nowatermark.transfer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class DownloadManager implements MessageDispatcher.MessageCallback {
    private static DownloadManager instance;

    /**
     * Calls in flight, keyed by URL; an entry stops a second request for the same URL until the
     * call ends or is cancelled.
     */
    private HashMap<String, Call> calls;

    /**
     * One listener per URL; download replaces it even while a call is running, so the latest
     * caller receives the remaining events.
     */
    private HashMap<String, DownloadCallback> listeners;
    private OkHttpClient client;

    private DownloadManager() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // A stall longer than six seconds while connecting or between reads fails the call,
        // through onFailure or through an IOException caught in the read loop.
        builder.connectTimeout(6000L, TimeUnit.MILLISECONDS);
        builder.readTimeout(6000L, TimeUnit.MILLISECONDS);
        client = builder.build();
        listeners = new HashMap<>();
        calls = new HashMap<>();
    }

    public static DownloadManager getInstance() {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager();
                }
            }
        }
        return instance;
    }

    private void postProgress(String url, int total, int current) {
        MessageDispatcher.sendMainMessage(this, 0, total, current, url);
    }

    private void postComplete(String url, File target) {
        DownloadResult task = new DownloadResult();
        task.url = url;
        task.file = target;
        MessageDispatcher.sendMainWithObject(this, 2, task);
    }

    private void postError(String url, String msg) {
        DownloadResult task = new DownloadResult();
        task.url = url;
        task.message = msg;
        MessageDispatcher.sendMainWithObject(this, 1, task);
    }

    private void postUpdate(String url, int total, int current) {
        MessageDispatcher.sendMainMessage(this, 3, total, current, url);
    }

    @Override
    public void onMessage(int msg, int total, int current, Object obj) {
        // Start and update messages carry only the URL as obj. If no listener is registered for
        // it, the URL's entries are dropped instead.
        if (msg == 0) {
            String url = (String) obj;
            DownloadCallback listener = listeners.get(url);
            if (listener != null) {
                listener.onStart(url, total, current);
            } else {
                calls.remove(url);
                listeners.remove(url);
            }
        } else if (3 == msg) {
            String url = (String) obj;
            DownloadCallback listener = listeners.get(url);
            if (listener != null) {
                listener.onUpdate(url, total, current);
            } else {
                calls.remove(url);
                listeners.remove(url);
            }
        } else if (1 == msg) {
            // Error and complete end the task. Both map entries are removed before the listener
            // runs, so the listener may call download again for the same URL.
            if (obj instanceof DownloadResult) {
                DownloadResult task = (DownloadResult) obj;
                calls.remove(task.url);
                DownloadCallback listener = listeners.remove(task.url);
                if (listener != null) {
                    listener.onError(task.url, task.message);
                }
            }
        } else if (2 == msg) {
            if (obj instanceof DownloadResult) {
                DownloadResult task = (DownloadResult) obj;
                calls.remove(task.url);
                DownloadCallback listener = listeners.remove(task.url);
                if (listener != null) {
                    listener.onComplete(task.url, task.file);
                }
            }
        }
    }

    /**
     * Removing the entry before cancelling lets a later download of this URL enqueue a fresh call.
     * The cancelled call's errors are suppressed by the isCanceled checks.
     */
    public void cancel(String url) {
        if (calls.containsKey(url)) {
            calls.remove(url).cancel();
        }
    }

    public void download(final String url, final File file, final File target, DownloadCallback listener) {
        // A missing file resumes from offset 0.
        final long downloadedLen = file.exists() ? file.length() : 0L;
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        // Resume from the bytes already on disk
        builder.header("RANGE", "bytes=" + downloadedLen + "-");

        // Each call uses a client built from the shared one, so it has the same timeouts.
        Call call = client.newBuilder().build().newCall(builder.build());
        // The listener is stored before the duplicate check, so calling download for a running URL
        // only swaps the listener and sends no second request.
        listeners.put(url, listener);
        if (calls.containsKey(url))
            return;
        calls.put(url, call);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call currentCall, IOException e1) {
                String error = e1 == null ? "Unknow" : e1.getMessage();
                // A cancelled call (a paused task) reports nothing, as in onResponse: its error would
                // fail the same url's task once resumed.
                if (!currentCall.isCanceled()) {
                    postError(url, error);
                }
            }

            @Override
            public void onResponse(Call currentCall, Response response) {
                InputStream is = null;
                FileOutputStream fos = null;
                ResponseBody body = response.body();
                // Sizes are held as int, so only sizes below 2^31 bytes fit. For example, with
                // 1000 bytes on disk and a 206 response of length 4000, total is 5000 and current
                // starts at 1000. A body without a length gives a total of -1.
                int total = body.contentLength() < 0 ? -1 : (int) (body.contentLength() + downloadedLen);
                int current = (int) downloadedLen;
                int code = response.code();
                try {
                    // 206 means the server honoured the range, so bytes are appended and counting
                    // continues from the offset. 200 means the whole body was sent, so the file is
                    // truncated and both total and current restart from zero. Any other code is
                    // reported as an error and the file is left untouched.
                    if (code == 206) {
                        fos = new FileOutputStream(file, true);
                    } else if (code == 200) {
                        total = (int) body.contentLength();
                        fos = new FileOutputStream(file);
                        current = 0;
                    } else {
                        postError(url, response.message());
                        return;
                    }
                    // This first report arrives at onStart with the starting position, for example
                    // 1000 of 5000 on a resume.
                    postProgress(url, total, current);
                    is = body.byteStream();
                    byte[] buf = new byte[10240];
                    long lastPostTime = 0;
                    int len;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        current += len;
                        long now = System.currentTimeMillis();
                        // Updates are limited to one per 300 ms. Because lastPostTime starts at 0,
                        // the first chunk always posts. The final chunks can fall inside the
                        // window, so the last count may arrive only with completion.
                        if (now - lastPostTime > 300) {
                            postUpdate(url, total, current);
                            lastPostTime = now;
                        }
                    }
                    // Closing before the rename makes sure every write has reached the file. The
                    // second close in finally does nothing on an already closed stream.
                    fos.close();
                    File savedFile;
                    // If the rename to target fails, the partial file is renamed in place with
                    // .temp replaced by .mp4. That path is reported whether or not this second
                    // rename succeeds.
                    if (file.renameTo(target)) {
                        savedFile = target;
                    } else {
                        savedFile = new File(file.getAbsolutePath().replaceAll(".temp", ".mp4"));
                        file.renameTo(savedFile);
                    }
                    postComplete(url, savedFile);
                } catch (Exception e2) {
                    // Exceptions raised because the call was cancelled, such as a closed stream,
                    // are not reported.
                    if (!currentCall.isCanceled()) {
                        postError(url, e2.getMessage());
                    }
                } finally {
                    try {
                        if (fos != null)
                            fos.close();
                        if (is != null)
                            is.close();
                        body.close();
                    } catch (IOException e2) {
                    }
                }
            }
        });
    }

    public interface DownloadCallback {
        void onStart(String url, int total, int current);

        void onError(String url, String error);

        void onComplete(String url, File file);

        void onUpdate(String url, int total, int current);
    }

    /**
     * Payload for error and complete messages: file is set only on completion, and message only on
     * error.
     */
    private class DownloadResult {
        String url;
        File file;
        String message;
    }

}
