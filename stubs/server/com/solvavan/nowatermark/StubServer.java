// Stand-in for the app's servers, run by tests on 127.0.0.1: the remote config (config/ and version/
// answers published by the test), the video parser that VideoParser posts to, and a file host (the
// shared page and its video) that honours DownloadManager's Range requests.
package com.solvavan.nowatermark;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class StubServer {

    private static final Pattern VIDEO = Pattern.compile("<(?:video|source)[^>]*?\\ssrc=[\"']?([^\"'\\s>]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File folder;
    private final String signKey;
    private final Map<String, String> published = new ConcurrentHashMap<>();

    /** Serves files from folder; signKey is what HttpClient.postForm appends to the signed text (the package name). */
    public StubServer(File folder, String signKey) throws IOException {
        this.folder = folder;
        this.signKey = signKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        // The parser fetches pages from this same server, so requests need more than one thread.
        server.setExecutor(executor);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The base address, ending in "/". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Answers json at path (relative to url(), e.g. "config/v1.0/android/" + package), whatever the query. */
    public void publish(String path, String json) {
        published.put(path, json);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            String json = published.get(path);
            if (json != null) {
                send(ex, 200, json.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("video_parser")) {
                send(ex, 200, parse(ex).getBytes(StandardCharsets.UTF_8));
            } else {
                sendFile(ex, new File(folder, path));
            }
        } finally {
            ex.close();
        }
    }

    private String parse(HttpExchange ex) throws IOException {
        TreeMap<String, String> form = new TreeMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        // Same text as HttpClient.postForm signs: "k=v&k=v" in key order without sign, then the key.
        String sign = form.remove("sign");
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : form.entrySet()) {
            sb.append(e.getKey()).append("=").append(e.getValue()).append("&");
        }
        if (sb.length() > 0) sb.deleteCharAt(sb.length() - 1);
        sb.append(signKey);
        if (!md5(sb.toString()).equals(sign)) {
            return "{\"status\":100,\"msg\":\"bad sign\"}";
        }

        URL pageUrl;
        String page;
        try {
            pageUrl = new URL(form.get("url"));
            try (InputStream in = pageUrl.openStream()) {
                page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            return "{\"status\":1,\"msg\":" + JSONObject.quote("page not loaded: " + e.getMessage()) + "}";
        }
        Matcher video = VIDEO.matcher(page);
        if (!video.find()) {
            return "{\"status\":1,\"msg\":\"no video\"}";
        }
        Matcher title = TITLE.matcher(page);
        return "{\"status\":0,\"data\":{\"videourl\":" + JSONObject.quote(new URL(pageUrl, video.group(1)).toString())
                + ",\"title\":" + JSONObject.quote(title.find() ? title.group(1).trim() : "") + "}}";
    }

    private static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032X", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void sendFile(HttpExchange ex, File file) throws IOException {
        if (!file.isFile()) {
            send(ex, 404, new byte[0]);
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range == null || !range.startsWith("bytes=")) {
            send(ex, 200, data);
            return;
        }
        // Only the "bytes=N-" form that DownloadManager sends.
        int start = Integer.parseInt(range.substring(6, range.indexOf('-')));
        if (start >= data.length) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
            send(ex, 416, new byte[0]);
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (data.length - 1) + "/" + data.length);
        send(ex, 206, Arrays.copyOfRange(data, start, data.length));
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        // Content-Length is set from the length; -1 means an empty body.
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }
}
