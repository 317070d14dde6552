/*
 * Checks HttpClient's GET query building and its form POST against the local test server.
 * getWithParams returns an id that keys the pending call in the client's private calls map, read
 * here by reflection, and the test waits until both GET entries are gone. Both callbacks write
 * into answer, so the test can poll one string and compare it.
 */
package com.solvavan.nowatermark.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.SparseArray;

import com.solvavan.nowatermark.TestSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.TreeMap;

import okhttp3.Call;

public class HttpClientTest extends TestSupport {
    private final String[] answer = new String[1];
    private final HttpClient.HttpCallback callback = new HttpClient.HttpCallback() {
        public void onSuccess(int id, String result) {
            answer[0] = result;
        }

        public void onFailure(int id, String msg) {
            answer[0] = "failure: " + msg;
        }
    };

    @Test
    public void queryAndSignedForm() throws Exception {
        HttpClient client = HttpClient.getInstance();
        TreeMap<String, String> params = new TreeMap<>();
        params.put("channel", "store");
        params.put("version_code", "7");
        int id = client.getWithParams(TestSupport.server.url() + "query", params, callback);
        SparseArray<Call> calls = ReflectionHelpers.getField(client, "calls");
        // The params come from a TreeMap, so they are joined with & in key order; an empty map
        // gives no query at all, null rather than an empty string.
        assertEquals("channel=store&version_code=7", calls.get(id).request().url().query());
        int empty = client.getWithParams(TestSupport.server.url() + "query", new TreeMap<>(), callback);
        assertNull(calls.get(empty).request().url().query());
        TestSupport.waitFor(() -> calls.get(id) == null && calls.get(empty) == null);

        // The stand-in parser answers status 100 unless the form's sign matches; values need encoding.
        Files.writeString(new File(TestSupport.www, "form.html").toPath(), "<video src=\"form.mp4\">");
        TreeMap<String, String> form = new TreeMap<>();
        // The value carries ?, &, = and a percent escape of its own, and a status of 0 in the
        // reply means the server accepted the form's sign.
        form.put("url", TestSupport.server.url() + "form.html?a=1&b=%C3%A9");
        answer[0] = null;
        client.postForm(TestSupport.server.url() + "video_parser", form, callback);
        TestSupport.waitFor(() -> answer[0] != null);
        assertEquals(0, new JSONObject(answer[0]).getInt("status"));

        // A null url fails at once through onFailure with the text url == null, so no wait is
        // needed before the check.
        client.postForm(null, form, callback);
        assertEquals("failure: url == null", answer[0]);
    }
}
