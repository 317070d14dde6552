package com.solvavan.nowatermark.view.jumpcut;

/**
 * One part of a video to cut out. Times are in milliseconds.
 */
public class CutSegment {
    private String videoPath;
    private long startTime;
    private long duration;

    public CutSegment(String videoPath, long startTime, long duration) {
        this.videoPath = videoPath;
        this.startTime = startTime;
        this.duration = duration;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getDuration() {
        return duration;
    }
}
