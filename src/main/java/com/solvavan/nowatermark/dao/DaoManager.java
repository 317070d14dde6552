/*
 * Keeps one lazily built DaoManager. Once initManager has run with a context, it holds one
 * writable session over nowatermark.db that every caller gets through getDaoSession.
 */
package com.solvavan.nowatermark.dao;

import android.content.Context;

/**
 * Holds the one session over the app's database.
 */
public class DaoManager {
    private static final String DB_NAME = "nowatermark.db";
    private static volatile DaoManager instance;
    private DaoSession daoSession;

    private DaoManager() {
    }

    public static DaoManager getInstance() {
        // Double-checked locking: the volatile field makes the instance built inside the lock
        // visible to threads that only read it outside.
        if (instance == null) {
            synchronized (DaoManager.class) {
                if (instance == null) {
                    instance = new DaoManager();
                }
            }
        }
        return instance;
    }

    /**
     * Opens the database on the first call; later calls change nothing.
     */
    public synchronized void initManager(Context context) {
        if (daoSession == null) {
            DaoMaster.OpenHelper helper = new DaoMaster.OpenHelper(context, DB_NAME);
            daoSession = new DaoMaster(helper.getWritableDb()).newSession();
        }
    }

    /**
     * Returns null until initManager has been called.
     */
    public DaoSession getDaoSession() {
        return daoSession;
    }
}
