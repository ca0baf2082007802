/*
 * Stores status messages as an append-only log keyed by a row number that SQLite assigns. A new
 * StatusMessage has a null rowId. After insert, updateKeyAfterInsert writes the generated number
 * back, so later updates and deletes address that row, and hasKey reports whether that has
 * happened. Every column except the key is nullable, and both binding and reading treat null
 * fields as NULL columns, with dates kept as epoch milliseconds.
 */
package com.telvinia.visibility.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Date;

import unnamed.CampaignDaoSession;
import unnamed.StatusMessage;

/**
 * Maps StatusMessage entities to rows of STATUS_MESSAGES. The row key is generated on insert, so
 * each saved message adds a row even when its id repeats.
 */
public class StatusMessagesDao extends AbstractDao<StatusMessage, Long> {

    public static final String TABLENAME = "STATUS_MESSAGES";

    /**
     * Properties of entity StatusMessage; ordinals follow the column order of createTable.
     */
    public static class Properties {
        /**
         * A Long rather than long, so null can mean not yet inserted.
         */
        public final static Property RowId = new Property(0, Long.class, "rowId", true, "_id");
        /**
         * The message's own id is plain data with no uniqueness, separate from the row key.
         */
        public final static Property Id = new Property(1, String.class, "id", false, "ID");
        public final static Property Message = new Property(2, String.class, "message", false, "MESSAGE");
        public final static Property CreatedAt = new Property(3, java.util.Date.class, "createdAt", false, "CREATED_AT");
        public final static Property RtcStatus = new Property(4, String.class, "rtcStatus", false, "RTC_STATUS");
        public final static Property Source = new Property(5, String.class, "source", false, "SOURCE");
    }


    public StatusMessagesDao(DaoConfig config, CampaignDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT makes SQLite hand out ever-increasing keys and never reuse one from a
        // deleted row.
        db.execSQL("CREATE TABLE " + constraint + "\"STATUS_MESSAGES\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: rowId
                "\"ID\" TEXT ," + // 1: id
                "\"MESSAGE\" TEXT ," + // 2: message
                "\"CREATED_AT\" INTEGER ," + // 3: createdAt
                "\"RTC_STATUS\" TEXT ," + // 4: rtcStatus
                "\"SOURCE\" TEXT );"); // 5: source
    }

    /** @inheritdoc */
    @Override
    public final void bindValues(DatabaseStatement stmt, StatusMessage entity) {
        // Null values are left unbound, which stores NULL and lets SQLite generate the row key.
        stmt.clearBindings();
        Long rowId = entity.getRowId();
        // A set rowId is written as the row key, so the entity keeps its existing row instead of
        // receiving a new one.
        if (rowId != null) {
            stmt.bindLong(1, rowId);
        }
        String id = entity.getId();
        if (id != null) {
            stmt.bindString(2, id);
        }
        String message = entity.getMessage();
        if (message != null) {
            stmt.bindString(3, message);
        }
        Date createdAt = entity.getCreatedAt();
        if (createdAt != null) {
            // Dates go in as getTime milliseconds, e.g. 2000 for two seconds after the epoch.
            stmt.bindLong(4, createdAt.getTime());
        }
        String rtcStatus = entity.getRtcStatus();
        if (rtcStatus != null) {
            stmt.bindString(5, rtcStatus);
        }
        String source = entity.getSource();
        if (source != null) {
            stmt.bindString(6, source);
        }
    }

    /** @inheritdoc */
    @Override
    public final void bindValues(SQLiteStatement stmt, StatusMessage entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Returns null for a NULL key column rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public StatusMessage readEntity(Cursor cursor, int offset) {
        StatusMessage entity = new StatusMessage();
        readEntity(cursor, entity, offset);
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, StatusMessage entity, int offset) {
        // Positions follow createTable order from offset onward; a row holding only a key yields a
        // StatusMessage whose other fields are all null.
        entity.setRowId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setMessage(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setCreatedAt(cursor.isNull(offset + 3) ? null : new Date(cursor.getLong(offset + 3)));
        entity.setRtcStatus(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setSource(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
    }

    /** @inheritdoc */
    @Override
    public final Long updateKeyAfterInsert(StatusMessage entity, long rowId) {
        // Copies the generated key into the entity, e.g. the first insert into a new table gets 1,
        // and from then on hasKey is true.
        entity.setRowId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(StatusMessage entity) {
        if(entity != null) {
            return entity.getRowId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(StatusMessage entity) {
        // new StatusMessage() gives false; after insert it gives true.
        return entity.getRowId() != null;
    }

    /** @inheritdoc */
    @Override
    public final boolean isEntityUpdateable() {
        return true;
    }

}
