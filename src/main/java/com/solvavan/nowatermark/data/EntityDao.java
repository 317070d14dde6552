package com.solvavan.nowatermark.data;

import android.content.Context;

import com.solvavan.nowatermark.dao.DaoManager;

import java.util.List;

public class EntityDao<T> {
    private DaoManager daoManager;
    
    /**
     * Every new dao initialises the shared DaoManager with the given context.
     */
    public EntityDao(Context context) {
        this.daoManager = DaoManager.getInstance();
        daoManager.initManager(context);
    }
    
    public List<T> loadAll2(Class<T> type) {
        return daoManager.getDaoSession().loadAll(type);
    }

    /**
     * delete2 and update2 print the stack trace and return false on failure. insert2 and loadAll2
     * let exceptions propagate.
     */
    public boolean delete2(T entity) {
        boolean result = true;
        try {
            daoManager.getDaoSession().delete(entity);
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    public long insert2(T entity) {
        return daoManager.getDaoSession().insert(entity);
    }

    public boolean update2(T entity) {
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
