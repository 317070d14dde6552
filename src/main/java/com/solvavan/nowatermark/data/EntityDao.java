/*
 * Wraps the shared DaoManager session in a generic helper so callers can load, insert, update and
 * delete entities of one type. The constructor initialises the manager with the given context, and
 * every operation after that goes through getDaoSession().
 */
package com.solvavan.nowatermark.data;

import android.content.Context;

import com.solvavan.nowatermark.dao.DaoManager;

import java.util.List;

public class EntityDao<T> {
    private DaoManager daoManager;
    
    /**
     * Every construction calls initManager on the same DaoManager singleton, so the session is
     * prepared before any query this object makes.
     */
    public EntityDao(Context context) {
        this.daoManager = DaoManager.getInstance();
        daoManager.initManager(context);
    }
    
    /**
     * The Class argument picks the entity type to read, because T itself is erased at runtime.
     */
    public List<T> loadAll(Class<T> type) {
        return daoManager.getDaoSession().loadAll(type);
    }

    /**
     * delete and update print the stack trace and return false on failure. insert and loadAll
     * let exceptions propagate.
     */
    public boolean delete(T entity) {
        boolean result = true;
        try {
            daoManager.getDaoSession().delete(entity);
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    public long insert(T entity) {
        return daoManager.getDaoSession().insert(entity);
    }

    public boolean update(T entity) {
        boolean result = true;
        try {
            daoManager.getDaoSession().update(entity);
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }
}
