/*
 * greenDAO entity for one VIDEO row, mapped by VideoDao; id stays null until insert, when the DAO
 * writes the new row id into it.
 */
package com.solvavan.nowatermark.dao;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/**
 * A saved video: its file path, the file's last modification time and its duration in ms.
 */
@Entity
public class Video {
    @Id
    private Long id;
    private String path;
    /**
     * last and duration are primitives, 0 in a fresh object, and are stored in NOT NULL columns.
     */
    private long last;
    private long duration;

    /**
     * The argument order matches the column order that VideoDao.readEntity reads.
     */
    public Video(Long id, String path, long last, long duration) {
        this.id = id;
        this.path = path;
        this.last = last;
        this.duration = duration;
    }

    public Video() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPath() {
        return this.path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getLast() {
        return this.last;
    }

    public void setLast(long last) {
        this.last = last;
    }

    public long getDuration() {
        return this.duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
