/*
 * Maps DownloadTask objects to and from the DOWNLOAD_TASK table. createTable builds the table, and
 * bindValues copies an entity's fields into a reused insert or update statement. readKey and
 * readEntity rebuild values from a cursor starting at a given column offset. updateKeyAfterInsert
 * stores the new row id in the entity. All of these share one fixed column order, taskId, url,
 * body, state, size: statement indexes count from 1 and cursor offsets from 0.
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
 * DAO for table "DOWNLOAD_TASK".
 */
public class DownloadTaskDao extends AbstractDao<DownloadTask, Long> {

    public static final String TABLENAME = "DOWNLOAD_TASK";

    /**
     * Properties of entity DownloadTask.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The ordinals 0 to 4 are the cursor offsets used in readEntity, and bindValues uses them
         * plus one. Reordering them means changing createTable, bindValues and readEntity as well.
         */
        public final static Property TaskId = new Property(0, Long.class, "taskId", true, "TASK_ID");
        public final static Property Url = new Property(1, String.class, "url", false, "URL");
        public final static Property Body = new Property(2, String.class, "body", false, "BODY");
        public final static Property State = new Property(3, int.class, "state", false, "STATE");
        public final static Property Size = new Property(4, int.class, "size", false, "SIZE");
    }


    public DownloadTaskDao(DaoConfig config) {
        super(config);
    }

    public DownloadTaskDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true an existing table is left alone; with false the statement fails if
        // the table is already there.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // TASK_ID declared INTEGER PRIMARY KEY takes the rowid, so a row inserted without an id
        // gets the next free one.
        db.execSQL("CREATE TABLE " + constraint + "\"DOWNLOAD_TASK\" (" + //
                "\"TASK_ID\" INTEGER PRIMARY KEY ," + // 0: taskId
                "\"URL\" TEXT," + // 1: url
                "\"BODY\" TEXT," + // 2: body
                "\"STATE\" INTEGER NOT NULL ," + // 3: state
                "\"SIZE\" INTEGER NOT NULL );"); // 4: size
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DownloadTask entity) {
        // Bindings are cleared first because the statement is reused. Otherwise a null field of
        // this entity would keep the previous entity's value; here it stays unbound and is stored
        // as NULL.
        stmt.clearBindings();

        Long taskId = entity.getTaskId();
        if (taskId != null) {
            stmt.bindLong(1, taskId);
        }

        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(2, url);
        }

        String body = entity.getBody();
        if (body != null) {
            stmt.bindString(3, body);
        }
        // Primitive fields are always bound, since they can't be null and their columns are NOT
        // NULL.
        stmt.bindLong(4, entity.getState());
        stmt.bindLong(5, entity.getSize());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DownloadTask entity) {
        // Wraps the platform statement so both overloads share one binding routine.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the cursor column where this entity's columns start, which is 0 for a plain
        // query and later in a joined one.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public DownloadTask readEntity(Cursor cursor, int offset) {
        // Nullable columns are checked with isNull first, so a NULL becomes a null field rather
        // than a default value.
        DownloadTask entity = new DownloadTask( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // taskId
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // url
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // body
                cursor.getInt(offset + 3), // state
                cursor.getInt(offset + 4) // size
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, DownloadTask entity, int offset) {
        // Fills an existing entity in place, reading the same columns as the constructor form.
        entity.setTaskId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUrl(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setBody(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setState(cursor.getInt(offset + 3));
        entity.setSize(cursor.getInt(offset + 4));
    }

    @Override
    protected final Long updateKeyAfterInsert(DownloadTask entity, long rowId) {
        // Puts the row id SQLite assigned into the entity, so later updates and hasKey see it as
        // stored.
        entity.setTaskId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(DownloadTask entity) {
        if (entity != null) {
            return entity.getTaskId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(DownloadTask entity) {
        // A null taskId means the entity was never inserted, and greenDAO's save then inserts
        // instead of updating.
        return entity.getTaskId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // true lets greenDAO update these entities in place and refill them from a cursor.
        return true;
    }

}
