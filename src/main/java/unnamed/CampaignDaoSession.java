/*
 * Builds the greenDAO session for four entities. The constructor clones each DAO's shared config,
 * gives the clone an identity scope of the requested type, builds the DAO on it and registers it
 * under its entity class. The configs stay as fields because the identity scopes live on them, and
 * clear() empties those scopes. The DAOs are handed out through the getters once construction has
 * finished.
 */
package unnamed;

import com.telvinia.visibility.db.dao.CampaignsDao;
import com.telvinia.visibility.db.dao.LastSyncTimeDao;
import com.telvinia.visibility.db.dao.StatusMessagesDao;
import com.telvinia.visibility.db.dao.StoreOffersDao;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

/**
 * Holds one DAO per entity of the campaigns schema, each with its own copy of the DAO config and
 * identity scope.
 */
public class CampaignDaoSession extends AbstractDaoSession {
    /**
     * Session-owned clones whose identity scopes cache the entities loaded through the matching
     * DAO.
     */
    private final DaoConfig storeOffersDaoConfig;
    private final DaoConfig campaignsDaoConfig;
    private final DaoConfig lastSyncTimeDaoConfig;
    private final DaoConfig statusMessagesDaoConfig;

    private final StoreOffersDao storeOffersDao;
    private final CampaignsDao campaignsDao;
    private final LastSyncTimeDao lastSyncTimeDao;
    private final StatusMessagesDao statusMessagesDao;

    public CampaignDaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);

        // A DAO class missing from the map gives null here, and cloning null throws a
        // NullPointerException, so the map must hold all four configs.
        storeOffersDaoConfig = scoped(daoConfigMap.get(StoreOffersDao.class), type);
        campaignsDaoConfig = scoped(daoConfigMap.get(CampaignsDao.class), type);
        lastSyncTimeDaoConfig = scoped(daoConfigMap.get(LastSyncTimeDao.class), type);
        statusMessagesDaoConfig = scoped(daoConfigMap.get(StatusMessagesDao.class), type);

        // Each DAO is built on its cloned config, so the configs must be assigned first.
        storeOffersDao = new StoreOffersDao(storeOffersDaoConfig, this);
        campaignsDao = new CampaignsDao(campaignsDaoConfig, this);
        lastSyncTimeDao = new LastSyncTimeDao(lastSyncTimeDaoConfig, this);
        statusMessagesDao = new StatusMessagesDao(statusMessagesDaoConfig, this);

        // Maps each entity class to its DAO, so the base session's entity-typed calls reach the
        // right DAO.
        registerDao(StoreOffer.class, storeOffersDao);
        registerDao(Campaign.class, campaignsDao);
        registerDao(LastSyncTime.class, lastSyncTimeDao);
        registerDao(StatusMessage.class, statusMessagesDao);
    }

    private static DaoConfig scoped(DaoConfig config, IdentityScopeType type) {
        // The caller's config is never scoped itself; only this session's copy gets the identity
        // scope.
        DaoConfig copy = config.clone();
        copy.initIdentityScope(type);
        return copy;
    }

    /** Drops every cached entity, so later queries read from the database. */
    public void clear() {
        storeOffersDaoConfig.clearIdentityScope();
        campaignsDaoConfig.clearIdentityScope();
        lastSyncTimeDaoConfig.clearIdentityScope();
        statusMessagesDaoConfig.clearIdentityScope();
    }

    public StoreOffersDao getStoreOffersDao() {
        return storeOffersDao;
    }

    public CampaignsDao getCampaignsDao() {
        return campaignsDao;
    }

    public LastSyncTimeDao getLastSyncTimeDao() {
        return lastSyncTimeDao;
    }

    public StatusMessagesDao getStatusMessagesDao() {
        return statusMessagesDao;
    }
}
