/*
 * Lazily opens planets.db once and keeps a single session for the process; every method goes
 * through getDaoSession. The user table is treated as a single slot: storing a user first deletes
 * all rows, and reading returns the first row's JSON, or null when there is none. Downloaded
 * installers are recorded as GFile rows and later looked up by a version string that appears in
 * their URL, but only while the local file still exists.
 */
package galtezo.com.utils;

import java.io.File;
import java.util.List;

import galtezo.com.TPlanetsApplication;
import galtezo.com.bean.GFile;
import galtezo.com.bean.UserInfo;
import galtezo.com.greendao.DaoMaster;
import galtezo.com.greendao.DaoSession;

/**
 * greenDAO 数据库：登录用户信息、已下载的安装包
 */
public class GreenDaoUtil {
    private static DaoSession daoSession;

    /**
     * synchronized so that two threads can't both see null and open the database twice.
     */
    private static synchronized DaoSession getDaoSession() {
        if (daoSession == null) {
            // DevOpenHelper means a schema version change drops both tables, losing the stored
            // login and download records.
            DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(TPlanetsApplication.appContext, "planets.db");
            daoSession = new DaoMaster(helper.getWritableDb()).newSession();
        }
        return daoSession;
    }

    /**
     * 保存登录用户，替换之前的
     */
    public static void setUserInfo(UserInfo userInfo) {
        // Deleting first keeps at most one user row from this path.
        clearGreenDao();
        getDaoSession().getUserInfoDao().insert(userInfo);
    }

    /**
     * 登录用户的信息json，未登录时为null
     */
    public static String getInfoJson() {
        List<UserInfo> list = getDaoSession().getUserInfoDao().loadAll();
        return list.isEmpty() ? null : list.get(0).getInfoJson();
    }

    /**
     * 退出登录，清除用户信息
     */
    public static void clearGreenDao() {
        getDaoSession().getUserInfoDao().deleteAll();
    }

    /**
     * 记录已下载的安装包
     */
    public static void addFile(GFile file) {
        getDaoSession().getGFileDao().insert(file);
    }

    /**
     * 该版本已下载且文件还在的安装包，下载地址里带着版本号
     */
    public static GFile getFileApk(String version) {
        // The first record whose URL contains the version and whose file is on disk is returned;
        // records whose file is gone are skipped but left in the table.
        for (GFile file : getDaoSession().getGFileDao().loadAll()) {
            String url = file.getDownloadUrl();
            if (url != null && url.contains(version) && new File(file.getFileUri()).exists()) {
                return file;
            }
        }
        return null;
    }
}
