/*
 * Checks how DownloadManager handles the server's reply to a resumed download. download() seeds a
 * temp file with the given bytes, downloads the name from the test server into that temp and a
 * .mp4 target, and blocks until the callback records either the finished File or the error text.
 * responseCodes covers a partial reply appended to the seed, a full reply that replaces it, and a
 * not-found reply that leaves no target.
 */
package com.solvavan.nowatermark.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.solvavan.nowatermark.TestSupport;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

public class DownloadManagerTest extends TestSupport {
    /** Downloads name into temp (holding old) and target; answers the completed file or the error. */
    private static Object download(String name, byte[] old) throws Exception {
        File dir = Files.createTempDirectory("dl").toFile();
        File temp = new File(dir, name + ".temp");
        Files.write(temp.toPath(), old);
        // A one-slot array lets the anonymous callback hand its result back; waitFor polls until
        // onComplete or onError fills it, and onStart and onUpdate are ignored.
        Object[] result = new Object[1];
        DownloadManager.getInstance().download(TestSupport.server.url() + name, temp, new File(dir, name + ".mp4"),
                new DownloadManager.DownloadCallback() {
                    public void onStart(String url, int total, int current) {
                    }

                    public void onError(String url, String error) {
                        result[0] = error;
                    }

                    public void onComplete(String url, File file) {
                        result[0] = file;
                    }

                    public void onUpdate(String url, int total, int current) {
                    }
                });
        TestSupport.waitFor(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void responseCodes() throws Exception {
        byte[] data = new byte[50000];
        // A fixed seed gives the same 50000 bytes each run; the temp holds the first 20000, so the
        // server must send only the last 30000 for the file to match.
        new Random(1).nextBytes(data);
        Files.write(new File(TestSupport.www, "range.bin").toPath(), data);
        // 206 for the missing part: appended to what the temp file holds
        File file = (File) download("range.bin", Arrays.copyOf(data, 20000));
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));

        // 200, the whole body whatever the range: the temp file starts over
        TestSupport.server.publish("whole.json", "{\"a\":1}");
        file = (File) download("whole.json", "old bytes".getBytes(StandardCharsets.UTF_8));
        assertEquals("{\"a\":1}", Files.readString(file.toPath()));

        // any other code fails
        assertEquals("Not Found", download("missing.bin", new byte[0]));
        assertFalse(new File(file.getParentFile(), "missing.bin.mp4").exists());
    }
}
