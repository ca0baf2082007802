/*
 * Persists one timestamp per sync task name. bindValues writes the name into parameter 1 and the
 * time, as epoch milliseconds, into parameter 2. Both readEntity overloads read them back from
 * offset and offset plus one. Unlike the other DAOs, no column is nullable, so every LastSyncTime
 * written needs both fields set.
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
import unnamed.LastSyncTime;

/**
 * Maps LastSyncTime entities to rows of LAST_SYNC_TIME, keyed by the sync task's name, so saving a
 * task again replaces its row.
 */
public class LastSyncTimeDao extends AbstractDao<LastSyncTime, String> {

    public static final String TABLENAME = "LAST_SYNC_TIME";

    /**
     * Properties of entity LastSyncTime.
     */
    public static class Properties {
        /**
         * String primary key; two tasks reporting the same name would share one stored time.
         */
        public final static Property SyncClass = new Property(0, String.class, "syncClass", true, "SYNC_CLASS");
        public final static Property SyncTime = new Property(1, java.util.Date.class, "syncTime", false, "SYNC_TIME");
    }


    public LastSyncTimeDao(DaoConfig config, CampaignDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"LAST_SYNC_TIME\" (" + //
                "\"SYNC_CLASS\" TEXT PRIMARY KEY NOT NULL ," + // 0: syncClass
                "\"SYNC_TIME\" INTEGER NOT NULL );"); // 1: syncTime
    }

    /** @inheritdoc */
    @Override
    public final void bindValues(DatabaseStatement stmt, LastSyncTime entity) {
        stmt.clearBindings();
        // Both fields are bound unconditionally to match the NOT NULL columns; a null syncTime
        // makes getTime throw NullPointerException before anything is written.
        stmt.bindString(1, entity.getSyncClass());
        stmt.bindLong(2, entity.getSyncTime().getTime());
    }

    /** @inheritdoc */
    @Override
    public final void bindValues(SQLiteStatement stmt, LastSyncTime entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.getString(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public LastSyncTime readEntity(Cursor cursor, int offset) {
        // Builds the entity through its two-argument constructor; stored milliseconds become a
        // Date again, e.g. 60000 gives one minute past the epoch.
        return new LastSyncTime(cursor.getString(offset + 0), new Date(cursor.getLong(offset + 1)));
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, LastSyncTime entity, int offset) {
        // Same column positions as the constructor path above, applied to an existing instance.
        entity.setSyncClass(cursor.getString(offset + 0));
        entity.setSyncTime(new Date(cursor.getLong(offset + 1)));
    }

    /** @inheritdoc */
    @Override
    public final String updateKeyAfterInsert(LastSyncTime entity, long rowId) {
        // The key is the task name, which the entity already holds.
        return entity.getSyncClass();
    }

    /** @inheritdoc */
    @Override
    public String getKey(LastSyncTime entity) {
        if(entity != null) {
            return entity.getSyncClass();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(LastSyncTime entity) {
        // Any LastSyncTime with a non-null name counts as keyed, whether or not its row exists
        // yet.
        return entity.getSyncClass() != null;
    }

    /** @inheritdoc */
    @Override
    public final boolean isEntityUpdateable() {
        return true;
    }

}
