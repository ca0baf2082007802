/*
 * Keeps two cached greenDAO handles on one encrypted SQLite file, a read-only one and a writable
 * one, and runs the campaign, store offer, last-sync-time and status message reads and writes over
 * them. getInstance builds a handle through initialize, which opens the database with openDatabase
 * and then derives the session and the four DAOs from it; every query method depends on those DAOs
 * having been set by initialize. The campaign queries combine the download flag, the sync flag and
 * the start/end window, so a caller can pick campaigns to fetch, to report as synced, or to show.
 * CampaignDbHelper upgrades the schema one version at a time.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.telvinia.visibility.db.dao.CampaignsDao;
import com.telvinia.visibility.db.dao.LastSyncTimeDao;
import com.telvinia.visibility.db.dao.StatusMessagesDao;
import com.telvinia.visibility.db.dao.StoreOffersDao;

import java.util.Date;
import java.util.List;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.query.DeleteQuery;
import org.greenrobot.greendao.query.QueryBuilder;

public class CampaignDatabase {
    private static final String LOG_TAG = "[CampaignsDB]";
    private static final String DB_NAME = "campaigns.db";
    /**
     * Slot 0 holds the read-only handle and slot 1 the writable one, as chosen in getInstance.
     */
    public static CampaignDatabase[] instances = new CampaignDatabase[2];

    public CampaignDaoMaster daoMaster;
    public CampaignDaoSession daoSession;
    public Database sqliteDb = null;
    public StoreOffersDao storeOffersDao = null;
    public CampaignsDao campaignsDao = null;
    public LastSyncTimeDao lastSyncTimeDao = null;
    public StatusMessagesDao statusMessagesDao = null;


    /**
     * Dynamically create one of the CampaignDatabase instances if current one cannot read/write
     *
     * @param context The context activity such as the current Activity object
     * @return A CampaignDatabase object
     */
    public static CampaignDatabase getInstance(Context context, boolean isReadOnly) {
        Context applicationContext = null;
        if (context != null) {
            applicationContext = context.getApplicationContext();
        }
        // A slot is rebuilt when it is empty, when its database is null, or when isReady finds no
        // master or session; otherwise the cached handle is returned.
        int instanceId = isReadOnly ? 0 : 1;
        if (instances[instanceId] == null
            || instances[instanceId].sqliteDb == null
            || !instances[instanceId].isReady()) {

            // A new handle needs a context, so null is returned only when a rebuild is needed; a
            // usable cached handle is still returned for a null context.
            if(applicationContext == null) return null;

            instances[instanceId] = new CampaignDatabase();
            instances[instanceId].initialize(applicationContext, isReadOnly);
        }

        return instances[instanceId];

    }

    public final Database openDatabase(Context context, boolean isReadOnly) {
        DatabaseOpenHelper lDbHelper = new CampaignDbHelper(context, DB_NAME, null, true);
        // The database opens only on the first call for this object, and later calls return it
        // unchanged, so isReadOnly matters only on that first call.
        if (sqliteDb == null) {
            sqliteDb = isReadOnly ? lDbHelper.getEncryptedReadableDb("YOUR_DATABASE_PASSWORD") : lDbHelper.getEncryptedWritableDb("YOUR_DATABASE_PASSWORD");
        }
        return sqliteDb;
    }

    public final void initialize(Context context, boolean isReadonly) {
        sqliteDb = openDatabase(context, isReadonly);
        daoMaster = new CampaignDaoMaster(sqliteDb);
        daoSession = daoMaster.newSession();
        storeOffersDao = daoSession.getStoreOffersDao();
        campaignsDao = daoSession.getCampaignsDao();
        lastSyncTimeDao = daoSession.getLastSyncTimeDao();
        // clear empties the session's identity-scope cache, so later reads go to the tables
        // instead of returning previously cached entity objects.
        daoSession.clear();
        statusMessagesDao = daoSession.getStatusMessagesDao();
    }

    /**
     * All three conditions are ANDed: not yet downloaded and with now inside the window StartAt <=
     * now <= EndAt.
     */
    public List<Campaign> getUndownloadedCampaigns() {
        return this.campaignsDao.queryBuilder()
            .where(CampaignsDao.Properties.IsDownloadComplete.eq(false),
                CampaignsDao.Properties.StartAt.le(new Date()),
                CampaignsDao.Properties.EndAt.ge(new Date()))
            .list();
    }

    /**
     * Downloaded campaigns with an image that are not yet synced, oldest update first, so they are
     * reported in the order they changed.
     */
    public List<Campaign> getSyncPendingCampaigns() {
        return this.campaignsDao.queryBuilder()
            .where(CampaignsDao.Properties.Image.isNotNull(),
                CampaignsDao.Properties.IsDownloadComplete.eq(true),
                CampaignsDao.Properties.IsSync.eq(false))
            .orderAsc(CampaignsDao.Properties.UpdatedAt)
            .list();
    }

    /**
     * Gives the newest UpdatedAt in milliseconds across all campaigns, or 0 when the table is
     * empty.
     */
    public long getLastCampaignUpdateTime() {
        List<Campaign> lCampaigns = this.campaignsDao.queryBuilder()
            .orderDesc(CampaignsDao.Properties.UpdatedAt)
            .limit(1)
            .list();
        if (lCampaigns != null && lCampaigns.size() > 0) {
            Campaign campaign = lCampaigns.get(0);
            return campaign.getUpdatedAt().getTime();
        }
        return 0;
    }

    public List<Campaign> getCampaignsWithMessage() {
        return this.campaignsDao.queryBuilder()
            .where(
                CampaignsDao.Properties.Message.isNotNull(),
                CampaignsDao.Properties.StartAt.le(new Date()),
                CampaignsDao.Properties.EndAt.ge(new Date())
            ).list();
    }

    public List<StatusMessage> getStatusMessages() {
        // Capped at 300 rows, with no ordering requested.
        return this.statusMessagesDao.queryBuilder()
            .limit(300).list();

    }

    public final boolean isReady() {
        return (this.daoMaster != null && this.daoSession != null);
    }

    /**
     * Returns seconds, not milliseconds, to match what saveLastSyncTime takes; a stored 90,500 ms
     * comes back as 90. A class with no row yields 0.
     */
    public Long getLastSyncTime(String className) {
        List<LastSyncTime> list = this.lastSyncTimeDao.queryBuilder()
            .where(LastSyncTimeDao.Properties.SyncClass.eq(className))
            .list();
        if (list != null && list.size() > 0) {
            LastSyncTime lSyncTime = list.get(0);
            return (lSyncTime.getSyncTime().getTime() / 1000);
        }
        return 0L;
    }

    public long getCampaignUpdateTime(long id) {
        // Gives that campaign's UpdatedAt in milliseconds, or 0 when no row has this id.
        List<Campaign> lCampaigns = this.campaignsDao.queryBuilder()
            .where(CampaignsDao.Properties.Id.eq(id))
            .orderDesc(CampaignsDao.Properties.UpdatedAt)
            .limit(1)
            .list();
        if (lCampaigns != null && lCampaigns.size() > 0) {
            Campaign campaign = lCampaigns.get(0);
            return campaign.getUpdatedAt().getTime();
        }
        return 0;
    }

    public void saveCampaigns(List<Campaign> campaigns) {
        // Runs in one transaction; rows whose key already exists are overwritten.
        this.campaignsDao.insertOrReplaceInTx(campaigns);
    }

    public void deleteStoreOffer(long id) {
        DeleteQuery<StoreOffer> lDeleteQuery = storeOffersDao.queryBuilder()
            .where(StoreOffersDao.Properties.Id.eq(id))
            .buildDelete();
        if (lDeleteQuery != null) {
            // Removes the row but leaves any entity already loaded in the session cache in place.
            lDeleteQuery.executeDeleteWithoutDetachingEntities();
        }
    }

    public void saveLastSyncTime(String syncName, Long syncTimestamp) {
        // syncTimestamp in seconds
        Date dt = new Date();
        // Converts seconds to milliseconds: 90 becomes 90,000. The long literal keeps the product
        // in long arithmetic.
        dt.setTime(syncTimestamp * 1000l);

        LastSyncTime lSyncTime = new LastSyncTime(syncName, dt);
        this.lastSyncTimeDao.insertOrReplace(lSyncTime);
    }

    public void deleteAllStoreOffers() {
        storeOffersDao.deleteAll();
    }


    /**
     * Each update is tried on its own; a failing update is printed and skipped so the rest still
     * run. The result is true for any non-empty list, even if some updates failed, and false for
     * null or empty.
     */
    public boolean markCampaignsSynced(List<Campaign> list) {
        if (list != null && !list.isEmpty()) {
            for (Campaign model : list) {
                model.setSync(true);
                try {
                    this.campaignsDao.update(model);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return true;
        } else {
            return false;
        }
    }


    public List<Campaign> getActiveCampaigns(boolean allCampaigns) {
        // Campaigns with a video or an image, ANDed with the download flag; without allCampaigns,
        // also limited to those whose window contains now. Results are sorted by Slot ascending.
        QueryBuilder<Campaign> lQB = campaignsDao.queryBuilder()
            .whereOr(
                CampaignsDao.Properties.Video.isNotNull(),
                CampaignsDao.Properties.Image.isNotNull()
            )
            .where(CampaignsDao.Properties.IsDownloadComplete.eq(true));

        if (!allCampaigns) {
            lQB = lQB.
                where(CampaignsDao.Properties.StartAt.le(new Date()),
                    CampaignsDao.Properties.EndAt.ge(new Date()));
        }

        return lQB.orderAsc(CampaignsDao.Properties.Slot).list();
    }

    public List<StoreOffer> getStoreOffers() {
        return storeOffersDao.queryBuilder().list();
    }

    public void deleteAllCampaigns() {
        campaignsDao.deleteAll();
    }

    public void deleteCampaign(long Id) {
        List<Campaign> lCampaignsToDel = this.campaignsDao.queryBuilder()
            .where(CampaignsDao.Properties.Id.eq(Id))
            .limit(1)
            .list();
        // Deletes only the first matching row, looked up by id.
        if (lCampaignsToDel != null && lCampaignsToDel.size() > 0) campaignsDao.delete(lCampaignsToDel.get(0));
    }

    public void updateCampaign(Campaign model) {
        // Marking the campaign downloaded but unsynced lets getSyncPendingCampaigns return it,
        // provided it has an image.
        model.setDownloadComplete(true);
        model.setSync(false);
        campaignsDao.update(model);
    }

    public void saveStoreOffer(long offerId, String imageMD5, String imageExpires, String photoUrl, long timestamp, long offerCampaignId, String name) {
        StoreOffer lOffer = new StoreOffer();
        lOffer.setId(offerId);
        lOffer.setMessage(name);
        lOffer.setImageUrl(photoUrl);
        // The campaign id is kept as the product code. STORE_OFFERS has no expiry column, so the
        // expiry is not kept, and the offer's type is unknown.
        lOffer.setOfferType("");
        lOffer.setProductCode(offerCampaignId);
        // insertOrReplace, so saving the same offerId again overwrites the earlier offer.
        storeOffersDao.insertOrReplace(lOffer);
    }

    public void saveStatusMessage(String pendingId, String msg, Date timestamp, String rtcState, String source) {
        StatusMessage status = new StatusMessage();
        status.setId(pendingId);
        status.setMessage(msg);
        // A null timestamp is replaced with the current time.
        status.setCreatedAt(timestamp == null ? new Date() : timestamp);
        status.setRtcStatus(rtcState);
        status.setSource(source);
        // A plain insert, unlike the insertOrReplace used for offers and sync times.
        statusMessagesDao.insert(status);
    }

    public void deleteStatusMessages(List<StatusMessage> statuses) {
        if (statuses != null) {
            statusMessagesDao.deleteInTx(statuses);
        }
    }

    public static class CampaignDbHelper extends CampaignDaoMaster.DaoMasterOpenHelper {

        public CampaignDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                                boolean isReadOnly) {
            super(context, name, factory);

        }


        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            Log.d(LOG_TAG, "Upgrading schema from version " + oldVersion + " to " + newVersion + "...");

            // Apply each migration step up to the new version
            for (int i = oldVersion; i < newVersion; i++) {
                int migrateVersion = i + 1;
                switch (migrateVersion) {
                    case 1:
                        // nothing to migrate for version 1
                        break;
                    case 2:
                        // Passing true creates only the tables that do not exist yet, leaving
                        // existing ones and their rows in place.
                        CampaignDaoMaster.createAllTables(db, true);
                        db.execSQL("ALTER TABLE CAMPAIGNS ADD COLUMN " + CampaignsDao.Properties.IsSync.columnName + " BOOLEAN DEFAULT 0");
                        break;
                    case 3:
                        db.execSQL("ALTER TABLE STATUS_MESSAGES ADD COLUMN " + StatusMessagesDao.Properties.RtcStatus.columnName + " TEXT DEFAULT DISCONNECTED");
                        db.execSQL("ALTER TABLE STATUS_MESSAGES ADD COLUMN " + StatusMessagesDao.Properties.Source.columnName + " TEXT DEFAULT NULL");
                        break;
                }
            }
        }
    }

}
