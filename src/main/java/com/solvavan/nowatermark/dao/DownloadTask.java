/*
 * greenDAO entity for one DOWNLOAD_TASK row; DownloadTaskDao maps its five fields to columns in
 * the order of the full constructor.
 */
package com.solvavan.nowatermark.dao;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/**
 * A download of url, saved under body's name. state is one of DownloadManager's task states;
 * size is the total byte count the transfer reported.
 */
@Entity
public class DownloadTask {
    /**
     * taskId stays null until the row is inserted; the DAO then writes the SQLite row id back, and
     * a null id is what marks the task as not yet stored.
     */
    @Id
    private Long taskId;
    private String url;
    private String body;
    /**
     * state and size are primitives, so a fresh task holds 0 in both, and their columns are NOT
     * NULL.
     */
    private int state;
    private int size;

    /**
     * The parameter order matches the column order that DownloadTaskDao.readEntity reads.
     */
    public DownloadTask(Long taskId, String url, String body, int state, int size) {
        this.taskId = taskId;
        this.url = url;
        this.body = body;
        this.state = state;
        this.size = size;
    }

    public DownloadTask() {
    }

    public Long getTaskId() {
        return this.taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getBody() {
        return this.body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public int getState() {
        return this.state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getSize() {
        return this.size;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
