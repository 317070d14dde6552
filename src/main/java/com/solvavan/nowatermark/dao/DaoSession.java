/*
 * Builds one DAO per entity type from the master's configs and registers each one under its entity
 * class. The session's generic calls then route Video and DownloadTask objects to the matching
 * DAO.
 */
package com.solvavan.nowatermark.dao;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

/**
 * {@inheritDoc}
 *
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig videoDaoConfig;
    private final DaoConfig downloadTaskDaoConfig;

    private final VideoDao videoDao;
    private final DownloadTaskDao downloadTaskDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Each config is cloned before its identity scope is set, so the master's shared map stays
        // unchanged for sessions made with another scope type.
        videoDaoConfig = daoConfigMap.get(VideoDao.class).clone();
        videoDaoConfig.initIdentityScope(type);

        downloadTaskDaoConfig = daoConfigMap.get(DownloadTaskDao.class).clone();
        downloadTaskDaoConfig.initIdentityScope(type);

        videoDao = new VideoDao(videoDaoConfig, this);
        downloadTaskDao = new DownloadTaskDao(downloadTaskDaoConfig, this);

        // Without these registrations, the session's entity-based methods could not find a DAO for
        // either class.
        registerDao(Video.class, videoDao);
        registerDao(DownloadTask.class, downloadTaskDao);
    }

}
