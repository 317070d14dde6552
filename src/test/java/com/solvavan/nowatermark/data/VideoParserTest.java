/*
 * Tests how VideoParser turns parser-service answers into listener calls, and that a cancelled
 * request stays silent. Each listener call is recorded as a line in heard. onSuccess is fed JSON
 * bodies directly, with arbitrary request numbers, to check both result and error answers.
 * Cancellation is checked by waiting until HttpClient no longer holds the parser as a callback.
 */
package com.solvavan.nowatermark.data;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.util.SparseArray;

import com.solvavan.nowatermark.App;
import com.solvavan.nowatermark.TestSupport;
import com.solvavan.nowatermark.transfer.HttpClient;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VideoParserTest extends TestSupport {
    private final List<String> heard = new ArrayList<>();
    private VideoParser parser;

    @Before
    public void parser() throws Exception {
        // Waits for the start-up config, which brings the parser's address, before building the
        // parser.
        TestSupport.waitFor(() -> App.instance.getSharedPreferences("task", Context.MODE_PRIVATE).contains("parser_url"));
        parser = new VideoParser();
        parser.setListener(new VideoParser.ParseListener() {
            public void onParsed(VideoParser.ParseResult result) {
                heard.add(result.getVideoUrl() + " " + result.getTitle());
            }

            public void onError(int error, String content) {
                heard.add("error " + error);
            }
        });
    }

    @Test
    public void answers() {
        // A non-zero status is reported as error 100, the status value.
        parser.onSuccess(1, "{\"status\":100,\"msg\":\"bad sign\"}");
        // Status 0 with data as a JSON string holding an object yields the video URL and title.
        parser.onSuccess(2, "{\"status\":0,\"data\":\"{\\\"videourl\\\":\\\"http://host/v.mp4\\\",\\\"title\\\":\\\"t\\\"}\"}");
        // Status 0 with data as an object and a relative video URL is reported as error -1.
        parser.onSuccess(3, "{\"status\":0,\"data\":{\"videourl\":\"v.mp4\",\"title\":\"t\"}}");
        assertEquals(Arrays.asList("error 100", "http://host/v.mp4 t", "error -1"), heard);
    }

    @Test
    public void cancelledAnswerIsDropped() throws Exception {
        parser.parse(TestSupport.server.url() + "cancelled.html");
        parser.cancelTask();
        // until the parser's answer has come back through HttpClient
        TestSupport.waitFor(() -> ReflectionHelpers.<SparseArray<Object>>getField(HttpClient.getInstance(), "callbacks").indexOfValue(parser) < 0);
        assertEquals(0, heard.size());
    }
}
