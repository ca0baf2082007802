/*
 * Translates Campaign objects to and from CAMPAIGNS rows for greenDAO's AbstractDao. AbstractDao
 * calls bindValues before running its insert and update statements, and calls readEntity or
 * readKey while walking query cursors. The column order fixed by createTable appears in three
 * places: Properties ordinals, bind parameter indexes (ordinal plus one) and cursor positions
 * (offset plus ordinal). A column added or moved must therefore change all three together.
 * Nullable strings and dates are left unbound so they store NULL, and reads turn NULL back into
 * null.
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

import unnamed.Campaign;
import unnamed.CampaignDaoSession;

/**
 * Maps Campaign entities to rows of CAMPAIGNS, keyed by the campaign's own id. Dates are stored as
 * epoch milliseconds and booleans as 0 or 1.
 */
public class CampaignsDao extends AbstractDao<Campaign, Long> {

    /**
     * greenDAO's DaoConfig reads this constant and the Properties fields by reflection, so both
     * must keep their names.
     */
    public static final String TABLENAME = "CAMPAIGNS";

    /**
     * Properties of entity Campaign; ordinals follow the column order of createTable.
     */
    public static class Properties {
        /**
         * The only primary-key property; as a primitive long it always holds a value, 0 on a fresh
         * Campaign, and it is bound as-is on every insert.
         */
        public final static Property Id = new Property(0, long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property BrandId = new Property(2, int.class, "brandId", false, "BRAND_ID");
        public final static Property Slot = new Property(3, int.class, "slot", false, "SLOT");
        public final static Property NSlots = new Property(4, int.class, "nSlots", false, "N_SLOTS");
        public final static Property ContentPosition = new Property(5, int.class, "contentPosition", false, "CONTENT_POSITION");
        /**
         * Property names follow the entity fields, not the columns: imageUrl lives in IMAGE and
         * videoUrl in VIDEO, so queries should use these constants rather than guessed column
         * names.
         */
        public final static Property Image = new Property(6, String.class, "imageUrl", false, "IMAGE");
        public final static Property ImageSize = new Property(7, long.class, "imageSize", false, "IMAGE_SIZE");
        public final static Property Video = new Property(8, String.class, "videoUrl", false, "VIDEO");
        public final static Property VideoSize = new Property(9, long.class, "videoSize", false, "VIDEO_SIZE");
        public final static Property Message = new Property(10, String.class, "message", false, "MESSAGE");
        public final static Property StartAt = new Property(11, java.util.Date.class, "startDate", false, "START_AT");
        public final static Property EndAt = new Property(12, java.util.Date.class, "endDate", false, "END_AT");
        public final static Property CreatedAt = new Property(13, java.util.Date.class, "createdAt", false, "CREATED_AT");
        public final static Property UpdatedAt = new Property(14, java.util.Date.class, "updatedAt", false, "UPDATED_AT");
        public final static Property HideBanner = new Property(15, boolean.class, "hideBanner", false, "HIDE_BANNER");
        public final static Property IsDownloadComplete = new Property(16, boolean.class, "downloadComplete", false, "IS_DOWNLOAD_COMPLETE");
        public final static Property IsSync = new Property(17, boolean.class, "sync", false, "IS_SYNC");
    }


    public CampaignsDao(DaoConfig config, CampaignDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists set the statement becomes CREATE TABLE IF NOT EXISTS and does nothing
        // on an existing table; without it SQLite fails when CAMPAIGNS already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Columns backed by primitive fields are NOT NULL because bindValues always binds them;
        // only the TEXT and date columns may hold NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"CAMPAIGNS\" (" + //
                "\"_id\" INTEGER PRIMARY KEY NOT NULL ," + // 0: id
                "\"NAME\" TEXT ," + // 1: name
                "\"BRAND_ID\" INTEGER NOT NULL ," + // 2: brandId
                "\"SLOT\" INTEGER NOT NULL ," + // 3: slot
                "\"N_SLOTS\" INTEGER NOT NULL ," + // 4: nSlots
                "\"CONTENT_POSITION\" INTEGER NOT NULL ," + // 5: contentPosition
                "\"IMAGE\" TEXT ," + // 6: imageUrl
                "\"IMAGE_SIZE\" INTEGER NOT NULL ," + // 7: imageSize
                "\"VIDEO\" TEXT ," + // 8: videoUrl
                "\"VIDEO_SIZE\" INTEGER NOT NULL ," + // 9: videoSize
                "\"MESSAGE\" TEXT ," + // 10: message
                "\"START_AT\" INTEGER ," + // 11: startDate
                "\"END_AT\" INTEGER ," + // 12: endDate
                "\"CREATED_AT\" INTEGER ," + // 13: createdAt
                "\"UPDATED_AT\" INTEGER ," + // 14: updatedAt
                "\"HIDE_BANNER\" INTEGER NOT NULL ," + // 15: hideBanner
                "\"IS_DOWNLOAD_COMPLETE\" INTEGER NOT NULL ," + // 16: downloadComplete
                "\"IS_SYNC\" INTEGER NOT NULL );"); // 17: sync
    }

    /** @inheritdoc */
    @Override
    public final void bindValues(DatabaseStatement stmt, Campaign entity) {
        // AbstractDao reuses its compiled statements across entities, so old bindings are cleared
        // first; otherwise a null field left unbound below would keep the previous entity's value
        // instead of becoming NULL.
        stmt.clearBindings();
        // Parameter indexes are 1-based and equal ordinal plus one, e.g. Id (ordinal 0) binds at 1
        // and IsSync (ordinal 17) at 18.
        stmt.bindLong(1, entity.getId());
        String name = entity.getName();
        // A null name skips binding, leaving parameter 2 NULL after clearBindings.
        if (name != null) {
            stmt.bindString(2, name);
        }
        stmt.bindLong(3, entity.getBrandId());
        stmt.bindLong(4, entity.getSlot());
        stmt.bindLong(5, entity.getNSlots());
        stmt.bindLong(6, entity.getContentPosition());
        String imageUrl = entity.getImageUrl();
        if (imageUrl != null) {
            stmt.bindString(7, imageUrl);
        }
        stmt.bindLong(8, entity.getImageSize());
        String videoUrl = entity.getVideoUrl();
        if (videoUrl != null) {
            stmt.bindString(9, videoUrl);
        }
        stmt.bindLong(10, entity.getVideoSize());
        String message = entity.getMessage();
        if (message != null) {
            stmt.bindString(11, message);
        }
        Date startDate = entity.getStartDate();
        if (startDate != null) {
            // A date one second after the epoch is written as 1000.
            stmt.bindLong(12, startDate.getTime());
        }
        Date endDate = entity.getEndDate();
        if (endDate != null) {
            stmt.bindLong(13, endDate.getTime());
        }
        Date createdAt = entity.getCreatedAt();
        if (createdAt != null) {
            stmt.bindLong(14, createdAt.getTime());
        }
        Date updatedAt = entity.getUpdatedAt();
        if (updatedAt != null) {
            stmt.bindLong(15, updatedAt.getTime());
        }
        stmt.bindLong(16, entity.getHideBanner() ? 1L : 0L);
        stmt.bindLong(17, entity.getDownloadComplete() ? 1L : 0L);
        stmt.bindLong(18, entity.getSync() ? 1L : 0L);
    }

    /** @inheritdoc */
    @Override
    public final void bindValues(SQLiteStatement stmt, Campaign entity) {
        // Wraps the Android statement so both overloads share the single binding routine above.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this table's columns start in the cursor row, so the same reader works
        // when other columns come first; the NOT NULL key column is read without a null check.
        return cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public Campaign readEntity(Cursor cursor, int offset) {
        // Builds an empty Campaign and fills it through the three-argument overload, so both
        // readers share one column mapping.
        Campaign entity = new Campaign();
        readEntity(cursor, entity, offset);
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Campaign entity, int offset) {
        // Each read uses offset plus the Properties ordinal, so the cursor must hold every
        // CAMPAIGNS column in createTable order starting at offset.
        entity.setId(cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setBrandId(cursor.getInt(offset + 2));
        entity.setSlot(cursor.getInt(offset + 3));
        entity.setNSlots(cursor.getInt(offset + 4));
        entity.setContentPosition(cursor.getInt(offset + 5));
        entity.setImageUrl(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setImageSize(cursor.getLong(offset + 7));
        entity.setVideoUrl(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setVideoSize(cursor.getLong(offset + 9));
        entity.setMessage(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        // The isNull checks keep a NULL date as null instead of depending on what getLong returns
        // for NULL, which could otherwise become a 1970 date.
        entity.setStartDate(cursor.isNull(offset + 11) ? null : new Date(cursor.getLong(offset + 11)));
        entity.setEndDate(cursor.isNull(offset + 12) ? null : new Date(cursor.getLong(offset + 12)));
        entity.setCreatedAt(cursor.isNull(offset + 13) ? null : new Date(cursor.getLong(offset + 13)));
        entity.setUpdatedAt(cursor.isNull(offset + 14) ? null : new Date(cursor.getLong(offset + 14)));
        // Any nonzero stored value reads as true, not only 1.
        entity.setHideBanner(cursor.getShort(offset + 15) != 0);
        entity.setDownloadComplete(cursor.getShort(offset + 16) != 0);
        entity.setSync(cursor.getShort(offset + 17) != 0);
    }

    /** @inheritdoc */
    @Override
    public final Long updateKeyAfterInsert(Campaign entity, long rowId) {
        // In SQLite an INTEGER PRIMARY KEY column is the rowid, so rowId equals the _id just
        // written, and copying it back keeps entity and row in step.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(Campaign entity) {
        // A null entity yields a null key instead of an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(Campaign entity) {
        // Always throws; the key is a primitive long, so a Campaign is never without one.
        throw new UnsupportedOperationException("Unsupported for entities with a non-null key");
    }

    /** @inheritdoc */
    @Override
    public final boolean isEntityUpdateable() {
        // Returning true lets AbstractDao update existing rows and refresh entities from them.
        return true;
    }

}
