/*
 * Holds one DAO per entity for a single session. Each DAO is built from a clone of the master's
 * config, so the identity scope chosen for this session gets its own cache. Registering each DAO
 * under its entity class lets the generic session methods route an entity to the right table.
 */
package galtezo.com.greendao;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import galtezo.com.bean.GFile;
import galtezo.com.bean.UserInfo;

/**
 * {@inheritDoc}
 *
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final UserInfoDao userInfoDao;
    private final GFileDao gFileDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning leaves the config in DaoMaster untouched; initIdentityScope then gives only this
        // copy its cache of the requested type.
        DaoConfig userInfoDaoConfig = daoConfigMap.get(UserInfoDao.class).clone();
        userInfoDaoConfig.initIdentityScope(type);
        DaoConfig gFileDaoConfig = daoConfigMap.get(GFileDao.class).clone();
        gFileDaoConfig.initIdentityScope(type);

        userInfoDao = new UserInfoDao(userInfoDaoConfig, this);
        gFileDao = new GFileDao(gFileDaoConfig, this);

        // This mapping is what lets session-level calls such as insert(entity) find the DAO for
        // the object's class.
        registerDao(UserInfo.class, userInfoDao);
        registerDao(GFile.class, gFileDao);
    }

    public UserInfoDao getUserInfoDao() {
        return userInfoDao;
    }

    public GFileDao getGFileDao() {
        return gFileDao;
    }

}
