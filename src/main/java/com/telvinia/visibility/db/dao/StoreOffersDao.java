/*
 * Maps StoreOffer entities to the STORE_OFFERS SQLite table through greenDAO's AbstractDao.
 * createTable defines seven columns. The two bindValues overloads write an entity into statement
 * slots 1 to 7, and the two readEntity overloads read it back from cursor columns offset+0 to
 * offset+6, all in the order of the Properties ordinals. The primary key is the AUTOINCREMENT _id,
 * which updateKeyAfterInsert copies back into the entity after an insert. A column change must be
 * made in createTable, Properties, both bindValues and both readEntity methods together.
 */
package com.telvinia.visibility.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import unnamed.CampaignDaoSession;
import unnamed.StoreOffer;

public class StoreOffersDao extends AbstractDao<StoreOffer, Long> {

    public static final String TABLENAME = "STORE_OFFERS";

    /**
     * Properties of entity StoreOffer.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each ordinal is the column's zero-based position in createTable and the offset
         * readEntity adds. Id is the only property flagged as primary key, and it maps to the _id
         * column.
         */
        public final static Property Id = new Property(0, long.class, "id", true, "_id");
        public final static Property ProductCode = new Property(1, long.class, "productCode", false, "PRODUCT_CODE");
        public final static Property Mrp = new Property(2, long.class, "mrp", false, "MRP");
        public final static Property SellingPrice = new Property(3, long.class, "sellingPrice", false, "SELLING_PRICE");
        public final static Property Message = new Property(4, String.class, "message", false, "MESSAGE");
        public final static Property OfferType = new Property(5, String.class, "offerType", false, "OFFER_TYPE");
        public final static Property ImageUrl = new Property(6, String.class, "imageUrl", false, "IMAGE_URL");
    }


    public StoreOffersDao(DaoConfig config, CampaignDaoSession daoSession) {
        super(config, daoSession);
    }
    
    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS and does nothing
        // on an existing table; with false, SQLite rejects it if the table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // All seven columns are NOT NULL, so every string field of a StoreOffer must be set before
        // it is inserted.
        db.execSQL("CREATE TABLE " + constraint + "\"STORE_OFFERS\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ," + // 0: id
                "\"PRODUCT_CODE\" INTEGER NOT NULL ," + // 1: productCode
                "\"MRP\" INTEGER NOT NULL ," + // 2: mrp
                "\"SELLING_PRICE\" INTEGER NOT NULL ," + // 3: sellingPrice
                "\"MESSAGE\" TEXT NOT NULL ," + // 4: message
                "\"OFFER_TYPE\" TEXT NOT NULL ," + // 5: offerType
                "\"IMAGE_URL\" TEXT NOT NULL );"); // 6: imageUrl
    }

    /** @inheritdoc */
    @Override
    public final void bindValues(DatabaseStatement stmt, StoreOffer entity) {
        // Clears values left by a previous entity, because the same statement object may be bound
        // again for the next one.
        stmt.clearBindings();

        // The bind index is the Properties ordinal plus one, since SQLite parameters start at 1.
        // The id is bound as well, so the entity's current id is written as _id.
        stmt.bindLong(1, entity.getId());
        stmt.bindLong(2, entity.getProductCode());
        stmt.bindLong(3, entity.getMrp());
        stmt.bindLong(4, entity.getSellingPrice());
        stmt.bindString(5, entity.getMessage());
        stmt.bindString(6, entity.getOfferType());
        stmt.bindString(7, entity.getImageUrl());
    }

    /** @inheritdoc */
    @Override
    public final void bindValues(SQLiteStatement stmt, StoreOffer entity) {
        stmt.clearBindings();

        stmt.bindLong(1, entity.getId());
        stmt.bindLong(2, entity.getProductCode());
        stmt.bindLong(3, entity.getMrp());
        stmt.bindLong(4, entity.getSellingPrice());
        stmt.bindString(5, entity.getMessage());
        stmt.bindString(6, entity.getOfferType());
        stmt.bindString(7, entity.getImageUrl());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor row, and it is nonzero when
        // they follow other columns. With offset 3, for example, the key comes from column 3 and
        // the message from column 7.
        return cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public StoreOffer readEntity(Cursor cursor, int offset) {
        StoreOffer entity = new StoreOffer( //
            cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // productCode
            cursor.getLong(offset + 2), // mrp
            cursor.getLong(offset + 3), // sellingPrice
            cursor.getString(offset + 4), // message
            cursor.getString(offset + 5), // offerType
            cursor.getString(offset + 6) // imageUrl
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, StoreOffer entity, int offset) {
        // Overwrites every field of an existing instance in place instead of allocating a new one.
        entity.setId(cursor.getLong(offset + 0));
        entity.setProductCode(cursor.getLong(offset + 1));
        entity.setMrp(cursor.getLong(offset + 2));
        entity.setSellingPrice(cursor.getLong(offset + 3));
        entity.setMessage(cursor.getString(offset + 4));
        entity.setOfferType(cursor.getString(offset + 5));
        entity.setImageUrl(cursor.getString(offset + 6));
     }
    
    /** @inheritdoc */
    @Override
    public final Long updateKeyAfterInsert(StoreOffer entity, long rowId) {
        // Stores the row id SQLite assigned in the entity, so later updates and deletes address
        // the same row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(StoreOffer entity) {
        // A null entity yields null instead of being dereferenced.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(StoreOffer entity) {
        throw new UnsupportedOperationException("Unsupported for entities with a non-null key");
    }    
    
    /** @inheritdoc */
    @Override
    public final boolean isEntityUpdateable() {
        return true;
    }
    
}
