// Stand-in for the LanSo video editor SDK's VideoEditor (com.lansosdk.videoeditor): each job is
// handed to the system's ffmpeg (Debian's /usr/bin/ffmpeg, with ffprobe), run as a process.
package com.lansosdk.videoeditor;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Every execute method blocks until ffmpeg ends, reporting 0 to 100 to the progress listener on
 * the calling thread meanwhile, and returns the output path, or null on failure. Times are
 * seconds; rectangles are x, y, width, height in the source's pixels.
 */
public class VideoEditor {
    private static final String TAG = "VideoEditor";
    private static final String[] H264 = {"-c:v", "libx264", "-preset", "veryfast", "-pix_fmt", "yuv420p"};

    private onVideoEditorProgressListener progressListener;

    public void setOnProgessListener(onVideoEditorProgressListener listener) {
        progressListener = listener;
    }

    /**
     * Re-encodes to H.264 at a lower quality, its rate capped at half the source's, with AAC
     * sound.
     */
    public String executeCompressVideo(String srcPath, String dstPath) {
        Map<String, String> info = probe(srcPath);
        List<String> args = new ArrayList<>(Arrays.asList("-i", srcPath));
        args.addAll(Arrays.asList(H264));
        args.addAll(Arrays.asList("-crf", "28"));
        long bitRate = parseLong(info.get("bit_rate"));
        if (bitRate > 0) {
            args.addAll(Arrays.asList("-maxrate", String.valueOf(bitRate / 2), "-bufsize", String.valueOf(bitRate)));
        }
        args.addAll(Arrays.asList("-c:a", "aac", "-b:a", "64k"));
        return run(durationUs(info), dstPath, args);
    }

    /**
     * Copies the streams, so the output begins at the key frame at or before startS.
     */
    public String executeCutVideo(String srcPath, String dstPath, float startS, float durationS) {
        return run(cutUs(srcPath, startS, durationS), dstPath, Arrays.asList(
                "-ss", seconds(startS), "-i", srcPath, "-t", seconds(durationS), "-c", "copy",
                "-avoid_negative_ts", "make_zero"));
    }

    /**
     * Re-encodes, so the output begins at exactly startS.
     */
    public String executeCutVideoExact(String srcPath, String dstPath, float startS, float durationS) {
        List<String> args = new ArrayList<>(Arrays.asList(
                "-ss", seconds(startS), "-i", srcPath, "-t", seconds(durationS)));
        args.addAll(Arrays.asList(H264));
        args.addAll(Arrays.asList("-c:a", "aac"));
        return run(cutUs(srcPath, startS, durationS), dstPath, args);
    }

    public String executeCropVideoFrame(String srcPath, String dstPath, int x, int y, int width, int height) {
        List<String> args = new ArrayList<>(Arrays.asList(
                "-i", srcPath, "-vf", "crop=" + width + ":" + height + ":" + x + ":" + y));
        args.addAll(Arrays.asList(H264));
        args.addAll(Arrays.asList("-c:a", "copy"));
        return run(durationUs(probe(srcPath)), dstPath, args);
    }

    public String executeDelogoVideo(String srcPath, String dstPath, int x, int y, int width, int height) {
        Map<String, String> info = probe(srcPath);
        List<String> args = new ArrayList<>(Arrays.asList(
                "-i", srcPath, "-vf", delogo(info, x, y, width, height)));
        args.addAll(Arrays.asList(H264));
        args.addAll(Arrays.asList("-c:a", "copy"));
        return run(durationUs(info), dstPath, args);
    }

    /**
     * The output's format follows dstPath's extension (.jpg, .png, .webp...).
     */
    public String executeDelogoImage(String srcPath, String dstPath, int x, int y, int width, int height) {
        return run(0, dstPath, Arrays.asList("-i", srcPath, "-vf", delogo(probe(srcPath), x, y, width, height),
                "-frames:v", "1", "-q:v", "2"));
    }

    /**
     * delogo refuses a rectangle that touches the frame's edge, as it rebuilds the area from the
     * pixels around it, so the rectangle is moved inside a one-pixel border.
     */
    private static String delogo(Map<String, String> info, int x, int y, int width, int height) {
        int frameWidth = (int) parseLong(info.get("width"));
        int frameHeight = (int) parseLong(info.get("height"));
        x = Math.max(1, Math.min(x, frameWidth - 2));
        y = Math.max(1, Math.min(y, frameHeight - 2));
        width = Math.max(1, Math.min(width, frameWidth - 1 - x));
        height = Math.max(1, Math.min(height, frameHeight - 1 - y));
        return "delogo=x=" + x + ":y=" + y + ":w=" + width + ":h=" + height;
    }

    /**
     * Runs ffmpeg with args and dstPath as its output; totalUs is the output's expected length,
     * against which progress is measured (0 when unknown: only 100 at the end is reported).
     */
    private String run(long totalUs, String dstPath, List<String> args) {
        List<String> command = new ArrayList<>(Arrays.asList(
                "ffmpeg", "-y", "-v", "error", "-nostats", "-progress", "pipe:1"));
        command.addAll(args);
        command.add(dstPath);
        Process process = null;
        try {
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            String error = null;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith("out_time_us=")) {
                        long us = parseLong(line.substring("out_time_us=".length()));
                        if (totalUs > 0 && us >= 0) {
                            report((int) Math.min(100, us * 100 / totalUs));
                        }
                    } else if (line.equals("progress=end")) {
                        report(100);
                    } else if (line.indexOf('=') < 0) {
                        error = line;
                    }
                }
            }
            int exit = process.waitFor();
            File output = new File(dstPath);
            if (exit == 0 && output.length() > 0) {
                return dstPath;
            }
            Log.e(TAG, "ffmpeg exit " + exit + ": " + error);
        } catch (IOException e) {
            Log.e(TAG, "ffmpeg failed", e);
        } catch (InterruptedException e) {
            // The caller's task was cancelled: stop ffmpeg rather than let it write on.
            process.destroy();
            Thread.currentThread().interrupt();
        }
        return null;
    }

    private void report(int percent) {
        if (progressListener != null) {
            progressListener.onProgress(this, percent);
        }
    }

    /**
     * The first video stream's width and height, and the file's duration (seconds) and bit_rate,
     * as ffprobe prints them; empty when ffprobe fails.
     */
    private static Map<String, String> probe(String path) {
        Map<String, String> info = new HashMap<>();
        try {
            Process process = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0",
                    "-show_entries", "stream=width,height:format=duration,bit_rate",
                    "-of", "default=noprint_wrappers=1", path).redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    int eq = line.indexOf('=');
                    if (eq > 0) {
                        info.put(line.substring(0, eq), line.substring(eq + 1));
                    }
                }
            }
            process.waitFor();
        } catch (IOException e) {
            Log.e(TAG, "ffprobe failed", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return info;
    }

    private static long durationUs(Map<String, String> info) {
        try {
            return (long) (Double.parseDouble(info.get("duration")) * 1000000);
        } catch (NullPointerException | NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The length of the part from startS for durationS, within the source's end.
     */
    private static long cutUs(String srcPath, float startS, float durationS) {
        long total = durationUs(probe(srcPath));
        long cut = (long) (durationS * 1000000);
        return total > 0 ? Math.min(cut, total - (long) (startS * 1000000)) : cut;
    }

    private static long parseLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Plain decimal seconds for ffmpeg, which reads no exponent ("1.0E-4").
     */
    private static String seconds(float s) {
        return String.format(Locale.US, "%.3f", s);
    }
}
