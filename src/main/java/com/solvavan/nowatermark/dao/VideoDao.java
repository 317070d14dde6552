/*
 * Maps Video objects to and from the VIDEO table, using the same pattern as DownloadTaskDao. The
 * key column here is named _id, and the columns keep one fixed order in createTable, bindValues
 * and readEntity: id, path, last, duration. Statements bind from index 1, and cursors read from
 * the given offset. After an insert, the new row id goes back into the entity.
 */
package com.solvavan.nowatermark.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "VIDEO".
 */
public class VideoDao extends AbstractDao<Video, Long> {

    public static final String TABLENAME = "VIDEO";

    /**
     * Properties of entity Video.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is _id; positions 0 to 3 must agree with createTable, with bindValues (plus
         * one) and with readEntity.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Path = new Property(1, String.class, "path", false, "PATH");
        public final static Property Last = new Property(2, long.class, "last", false, "LAST");
        public final static Property Duration = new Property(3, long.class, "duration", false, "DURATION");
    }


    public VideoDao(DaoConfig config) {
        super(config);
    }

    public VideoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // _id declared INTEGER PRIMARY KEY aliases the rowid, so a Video inserted with a null id
        // gets a fresh one.
        db.execSQL("CREATE TABLE " + constraint + "\"VIDEO\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"PATH\" TEXT," + // 1: path
                "\"LAST\" INTEGER NOT NULL ," + // 2: last
                "\"DURATION\" INTEGER NOT NULL );"); // 3: duration
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Video entity) {
        // Clearing first stops a reused statement from carrying the previous Video's id or path
        // when this one's is null.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String path = entity.getPath();
        if (path != null) {
            stmt.bindString(2, path);
        }
        // last and duration are always bound, at positions 3 and 4.
        stmt.bindLong(3, entity.getLast());
        stmt.bindLong(4, entity.getDuration());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Video entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is read at offset, which is where the Video columns start even in a joined
        // cursor.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Video readEntity(Cursor cursor, int offset) {
        // A NULL id or path becomes a null field, while last and duration are read straight into
        // longs.
        Video entity = new Video( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // path
                cursor.getLong(offset + 2), // last
                cursor.getLong(offset + 3) // duration
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Video entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPath(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setLast(cursor.getLong(offset + 2));
        entity.setDuration(cursor.getLong(offset + 3));
    }

    @Override
    protected final Long updateKeyAfterInsert(Video entity, long rowId) {
        // Stores the assigned row id, so hasKey now reports the object as saved.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Video entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Video entity) {
        // A null id means the Video has never been inserted.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
