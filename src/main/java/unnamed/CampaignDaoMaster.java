/*
 * Ties the four DAO classes to one database. createAllTables builds every table. The constructor
 * registers each DAO so its configuration lands in daoConfigMap, and every session created
 * afterwards receives that map. DaoMasterOpenHelper runs createAllTables when Android creates the
 * database file.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.telvinia.visibility.db.dao.CampaignsDao;
import com.telvinia.visibility.db.dao.LastSyncTimeDao;
import com.telvinia.visibility.db.dao.StatusMessagesDao;
import com.telvinia.visibility.db.dao.StoreOffersDao;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of the campaigns schema: creates its tables and hands out sessions.
 */
public class CampaignDaoMaster extends AbstractDaoMaster {
    /**
     * Version 2 added CAMPAIGNS.IS_SYNC and version 3 the status columns; see
     * CampaignDatabase.CampaignDbHelper.onUpgrade.
     */
    public static final int SCHEMA_VERSION = 3;

    /** Creates all tables of the schema. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        // With ifNotExists false, any table that already exists makes SQLite fail at that point.
        StoreOffersDao.createTable(db, ifNotExists);
        CampaignsDao.createTable(db, ifNotExists);
        LastSyncTimeDao.createTable(db, ifNotExists);
        StatusMessagesDao.createTable(db, ifNotExists);
    }

    public CampaignDaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        // Each registration builds the DAO's configuration from its TABLENAME and Properties; a
        // DAO left out here is missing from every session.
        registerDaoClass(StoreOffersDao.class);
        registerDaoClass(CampaignsDao.class);
        registerDaoClass(LastSyncTimeDao.class);
        registerDaoClass(StatusMessagesDao.class);
    }

    @Override
    public CampaignDaoSession newSession() {
        // Session identity scope lets a session hand back the same object for the same key.
        return new CampaignDaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public CampaignDaoSession newSession(IdentityScopeType type) {
        return new CampaignDaoSession(db, type, daoConfigMap);
    }

    /**
     * Creates the tables on first open; upgrades are left to subclasses.
     */
    public static abstract class DaoMasterOpenHelper extends DatabaseOpenHelper {
        public DaoMasterOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            // Passing SCHEMA_VERSION makes Android call onUpgrade when a stored database has a
            // lower version.
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            // Runs only for a new database file, so plain CREATE TABLE is enough.
            createAllTables(db, false);
        }
    }
}
