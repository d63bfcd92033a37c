/*
 * Static helpers over DatabaseManager's DAOs that insert or update, batch-write, query, count and
 * delete BaseOrmModel rows. Most failures are caught and printed, so callers get 0, null or no
 * effect instead of an exception.
 */
package com.quavatra.base.db;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.quavatra.base.BaseApplication;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class DbUtils {

    /**
     * Looks up rows that match the column-to-value conditions. If any exist, the first match's _id
     * is copied into model so that update overwrites that row; otherwise the model is inserted.
     * Example: conditions {objectId=a1} matching row _id 7 set model._id to 7, and update returns
     * 1; a caught SQLException returns 0.
     */
    public synchronized static int createOrUpdate(final BaseOrmModel model, Map<String, Object> conditions) {
        int i = 0;
        try {
            Dao<BaseOrmModel, Integer> dao = getDaoFor(model);
            List<BaseOrmModel> datas = dao.queryForFieldValues(conditions);
            if (datas != null && datas.size() > 0) {
                model._id = datas.get(0)._id;
                i = dao.update(model);
            } else {
                i = dao.create(model);
            }
        } catch (SQLException e) {
            Log.e("appdev", "createOrUpdate:" + (e == null ? "fail" : e.getMessage()));
            e.printStackTrace();
        }
        return i;
    }

    public synchronized static void createOrUpdateAll(final List<BaseOrmModel> models, final HashMap<String, Object> conditions) {
        if (models == null || models.size() == 0) return;
        // The batch runs on the first model's DAO, while each createOrUpdate call fetches the DAO
        // for its own model's class.
        final Dao<BaseOrmModel, Integer> dao = getDaoFor(models.get(0));
        try {
            // callBatchTasks groups all the writes together; any exception is caught and printed,
            // so the caller gets no result.
            dao.callBatchTasks(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    int size = models.size();
                    for (int i = 0; i < size; i++) {
                        // Every model uses the same conditions map, and the nested synchronized
                        // call re-enters the class lock that is already held.
                        createOrUpdate(models.get(i), conditions);
                    }
                    return models;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void create(BaseOrmModel model) {
        try {
            getDaoFor(model).create(model);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps one model in a list so it goes through the batched path.
     */
    public static void createOrUpdateSingle(BaseOrmModel model, HashMap<String, Object> conditions) {
        List<BaseOrmModel> list = new ArrayList<>();
        list.add(model);
        createOrUpdateAll(list, conditions);
    }

    /**
     * Returns null if the query throws a SQLException, or if the DAO is null and the call throws a
     * NullPointerException.
     */
    public static <T> List<T> queryWhere(Map<String, Object> conditions, Class<T> clazz) {
        Dao<T, Integer> dao = DatabaseManager.getInstance(BaseApplication.instance).getDao(clazz);
        try {
            return dao.queryForFieldValues(conditions);
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static <T> List<T> queryAll(Class<T> clazz) {
        Dao<T, Integer> dao = DatabaseManager.getInstance(BaseApplication.instance).getDao(clazz);
        List<T> list = null;
        try {
            list = dao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Any exception, including one from a null DAO, gives a count of 0.
     */
    public static long countAll(Class clazz) {
        Dao dao = DatabaseManager.getInstance(BaseApplication.instance).getDao(clazz);
        try {
            return dao.countOf();
        } catch (Exception e) {
            return 0;
        }
    }

    public static <T> QueryBuilder queryBuilder(Class<T> clazz) {
        return DatabaseManager.getInstance(BaseApplication.instance).getDao(clazz).queryBuilder();
    }

    public static void delete(BaseOrmModel model) {
        Dao<BaseOrmModel, Integer> dao = DatabaseManager.getInstance(BaseApplication.instance).getDao(model.getClass());
        try {
            dao.delete(model);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void deleteAll(Class clazz) {
        Dao<BaseOrmModel, Integer> dao = DatabaseManager.getInstance(BaseApplication.instance).getDao(clazz);
        try {
            // Deletes by loading every row first and then passing the whole list to delete.
            dao.delete(dao.queryForAll());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static com.j256.ormlite.stmt.DeleteBuilder<BaseOrmModel, Integer> deleteBuilder(Class clazz) {
        Dao<BaseOrmModel, Integer> dao = DatabaseManager.getInstance(BaseApplication.instance).getDao(clazz);
        try {
            return dao.deleteBuilder();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Uses the model's runtime class, so a subclass gets its own table's DAO.
     */
    private static <T> Dao<BaseOrmModel, Integer> getDaoFor(BaseOrmModel model) {
        return DatabaseManager.getInstance(BaseApplication.instance).getDao(model.getClass());
    }
}
