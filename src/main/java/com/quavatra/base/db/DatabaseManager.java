/*
 * Singleton ORMLite helper that opens the app's SQLite database and hands out cached DAOs. Table
 * creation and migration are passed to the application's onCreateDb and onUpgradeDb hooks. The
 * constructor is private, so callers reach it only through getInstance.
 */
package com.quavatra.base.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.dao.Dao;
import com.quavatra.base.BaseApplication;

import java.util.HashMap;
import java.util.Map;

public class DatabaseManager extends com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper {

    private static DatabaseManager instance;

    private Map<String, Dao> daoCache = new HashMap();

    private DatabaseManager(Context context) {
        // The database is named after the application's channel, and raising getDbVersion makes
        // the helper call onUpgrade.
        super(context, BaseApplication.instance.getChannel(), null, BaseApplication.instance.getDbVersion());
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        BaseApplication.instance.onCreateDb(database, connectionSource);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        BaseApplication.instance.onUpgradeDb(database, connectionSource, oldVersion, newVersion);
        // Calling onCreate after the upgrade hook makes the application's create hook run on every
        // upgrade as well.
        onCreate(database, connectionSource);
    }

    public static synchronized DatabaseManager getInstance(Context context) {
        // Only the application context is kept, so the singleton does not hold on to the caller's
        // context.
        Context appContext = context.getApplicationContext();
        if (instance == null) {
            synchronized (DatabaseManager.class) {
                if (instance == null) {
                    instance = new DatabaseManager(appContext);
                }
            }
        }
        return instance;
    }

    @Override
    public synchronized Dao getDao(Class clazz) {
        Dao dao = null;
        String className = clazz.getSimpleName();
        if (daoCache.containsKey(className)) {
            dao = daoCache.get(className);
        }
        if (dao == null) {
            try {
                dao = super.getDao(clazz);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A failed lookup caches null, and since null counts as a miss above, the next call
            // tries super.getDao again.
            daoCache.put(className, dao);
        }
        return dao;
    }

    @Override
    public void close() {
        super.close();
        for (String key : daoCache.keySet()) {
            Dao dao = daoCache.get(key);
        }
    }

}
