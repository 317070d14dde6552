/*
 * Wraps one OkHttp client with 6-second connect and read timeouts, and gives each GET or signed
 * form POST an int request id that is returned at once. Calls run on OkHttp threads. Their results
 * go through MessageDispatcher to the main thread, where onMessage finds the callback by id, calls
 * it and forgets the request.
 */
package com.solvavan.nowatermark.transfer;

import android.util.SparseArray;

import com.solvavan.nowatermark.App;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.FormBody;

public class HttpClient implements MessageDispatcher.MessageCallback {

    private static volatile HttpClient instance;

    /**
     * Ids run from 0 to Integer.MAX_VALUE - 1, because a counter at the maximum resets to 0 before
     * the next id is taken.
     */
    private int requestCounter;

    /**
     * Pending calls and callbacks share the request id as key and are removed together once a
     * result is delivered.
     */
    private SparseArray<Call> calls;
    private SparseArray<HttpCallback> callbacks;
    private OkHttpClient okHttpClient;

    private HttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
        builder.connectTimeout(6000, TimeUnit.MILLISECONDS);
        builder.readTimeout(6000, TimeUnit.MILLISECONDS);

        okHttpClient = builder.build();

        calls = new SparseArray<>();
        callbacks = new SparseArray<>();
    }

    public static HttpClient getInstance() {
        if (instance == null) {
            synchronized (HttpClient.class) {
                if (instance == null) {
                    instance = new HttpClient();
                }
            }
        }
        return instance;
    }

    private void removeRequest(int id) {
        calls.remove(id);
        callbacks.remove(id);
    }

    /**
     * Failures post message 2 and bodies post message 1, with the request id in arg1 and the text
     * in obj.
     */
    private void postFailure(int id, String msg) {
        MessageDispatcher.sendMainMessage(this, 2, id, 0, msg);
    }

    /**
     * Puts the local time as "yyyyMMddHHmmss" with US digits, replacing any caller value under
     * "timestamp".
     */
    private void addTimestamp(TreeMap<String, String> params) {
        params.put("timestamp", new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()));
    }

    private void postSuccess(int id, String response) {
        MessageDispatcher.sendMainMessage(this, 1, id, 0, response);
    }

    /**
     * The call and callback are registered before enqueue, so a fast response still finds them. A
     * cancelled call posts nothing on response, though a failure still posts.
     */
    public int get(String url, final HttpCallback callback) {
        if (requestCounter == Integer.MAX_VALUE) {
            requestCounter = 0;
        }

        final int requestId = requestCounter++;
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        builder.get();
        final Call call = okHttpClient.newCall(builder.build());
        calls.put(requestId, call);
        callbacks.put(requestId, callback);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                postFailure(requestId, e == null ? null : e.getMessage());
            }

            @Override
            public void onResponse(final Call call, final Response response) throws IOException {
                if (!call.isCanceled()) {
                    // The body is read here on OkHttp's thread, so the main thread only receives
                    // the finished string.
                    String content = response.body().string();
                    postSuccess(requestId, content);
                }
            }
        });
        return requestId;

    }

    /**
     * Appends "&key=value" for each entry in the map's order and drops the first "&", so {a=1,
     * b=2} in that order gives "?a=1&b=2". Keys and values are used as given.
     */
    public int getWithParams(String url, Map<String, String> params, HttpCallback callback) {
        if (params == null || params.isEmpty()) {
            return get(url, callback);
        }
        StringBuilder sb = new StringBuilder();
        for (String key : params.keySet()) {
            sb.append("&").append(key).append("=").append(params.get(key));
        }
        sb.deleteCharAt(0);
        return get(url + "?" + sb.toString(), callback);
    }

    /**
     * A null url fails at once on the calling thread with the current counter as id, without
     * registering a request or advancing the counter. The caller's map gains the timestamp entry,
     * and a null map becomes one holding only that entry.
     */
    public int postForm(String url, TreeMap<String, String> formData,
                        final HttpCallback callback) {
        if (requestCounter == Integer.MAX_VALUE) {
            requestCounter = 0;
        }
        if (url == null) {
            callback.onFailure(requestCounter, "url == null");
            return requestCounter;
        }

        final int requestId = requestCounter++;
        if (formData == null) {
            formData = new TreeMap<>();
        }

        addTimestamp(formData);

        FormBody.Builder rb = new FormBody.Builder();
        // The signature input is the keys in TreeMap order as "k=v&k=v", with the last "&" removed
        // and the package name appended. For example, {a=1, timestamp=T} gives "a=1&timestamp=T"
        // followed by the package name. Its uppercased MD5 is sent as "sign", and "sign" itself is
        // not part of the input.
        StringBuilder signBuilder = new StringBuilder();
        for (String key : formData.keySet()) {
            String value = formData.get(key);
            rb.add(key, value);
            signBuilder.append(key).append("=").append(value).append("&");
        }
        // The builder is never empty here, since the timestamp entry was always added.
        signBuilder.deleteCharAt(signBuilder.length() - 1);
        signBuilder.append(App.instance.getPackageName());
        rb.add("sign", AppUtils.md5(signBuilder.toString()).toUpperCase());
        FormBody body = rb.build();


        Request.Builder builder = new Request.Builder();
        builder.url(url);
        builder.post(body);

        final Call call = okHttpClient.newCall(builder.build());
        calls.put(requestId, call);
        callbacks.put(requestId, callback);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                postFailure(requestId, e == null ? null : e.getMessage());
            }

            @Override
            public void onResponse(final Call call, final Response response) throws IOException {
                if (!call.isCanceled()) {
                    String content = response.body().string();
                    postSuccess(requestId, content);
                }
            }
        });
        return requestId;
    }

    /**
     * Runs on the main thread. Codes 1 and 2 call onSuccess or onFailure on the callback under
     * arg1, skipping a missing one, and then drop that id; other codes return with nothing
     * removed.
     */
    @Override
    public void onMessage(int msg, int arg1, int arg2, Object obj) {
        HttpCallback callback;
        switch (msg) {
            case 1:
                callback = callbacks.get(arg1);
                if (callback != null) {
                    callback.onSuccess(arg1, (String) obj);
                }
                break;
            case 2:
                callback = callbacks.get(arg1);
                if (callback != null) {
                    callback.onFailure(arg1, (String) obj);
                }
                break;
            default:
                return;
        }
        removeRequest(arg1);

    }

    /**
     * Called on the main thread, except postForm's null-url failure, which is called directly on
     * the caller's thread.
     */
    public interface HttpCallback {
        void onSuccess(int id, String result);
        void onFailure(int id, String msg);
    }
}
