package com.quavatra.base.db;

import android.util.Log;

import com.j256.ormlite.dao.f;
import com.j256.ormlite.stmt.j;
import com.quavatra.base.BaseApplication;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class DbUtils {

    /**
     * The first row matching the conditions gets its _id copied onto the model and is updated;
     * otherwise the model is inserted. Errors are logged and give 0.
     */
    public synchronized static int createOrUpdate(final BaseOrmModel model, Map<String, Object> conditions) {
        int i = 0;
        try {
            f<BaseOrmModel, Integer> dao = getDaoFor(model);
            List<BaseOrmModel> datas = dao.a(conditions);
            if (datas != null && datas.size() > 0) {
                model._id = datas.get(0)._id;
                i = dao.b(model);
            } else {
                i = dao.a(model);
            }
        } catch (SQLException e) {
            Log.e("appdev", "createOrUpdate:" + (e == null ? "fail" : e.getMessage()));
            e.printStackTrace();
        }
        return i;
    }

    public static void createOrUpdateAll(final List<BaseOrmModel> models, final HashMap<String, Object> conditions) {
        if (models == null || models.size() == 0) return;
        final f<BaseOrmModel, Integer> dao = getDaoFor(models.get(0));
        try {
            // Runs every createOrUpdate in one callable passed to the DAO; the DAO comes from the
            // first model's class, so the list should hold one class.
            dao.a(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    int size = models.size();
                    for (int i = 0; i < size; i++) {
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
            getDaoFor(model).a(model);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void createOrUpdateSingle(BaseOrmModel model, HashMap<String, Object> conditions) {
        List<BaseOrmModel> list = new ArrayList<>();
        list.add(model);
        createOrUpdateAll(list, conditions);
    }

    /**
     * Returns null when the query fails or when the DAO could not be built, because a null DAO
     * throws NullPointerException here.
     */
    public static <T> List<T> queryWhere(Map<String, Object> conditions, Class<T> clazz) {
        f<T, Integer> dao = DatabaseManager.getInstance(BaseApplication.instance).a(clazz);
        try {
            return dao.a(conditions);
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static <T> List<T> queryAll(Class<T> clazz) {
        f<T, Integer> dao = DatabaseManager.getInstance(BaseApplication.instance).a(clazz);
        List<T> list = null;
        try {
            list = dao.b();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    public static long countAll(Class clazz) {
        f dao = DatabaseManager.getInstance(BaseApplication.instance).a(clazz);
        try {
            return dao.g();
        } catch (Exception e) {
            // Any failure, including a null DAO, is reported as a count of 0, the same as an empty
            // table.
            return 0;
        }
    }

    public static <T> j getDao(Class<T> clazz) {
        return DatabaseManager.getInstance(BaseApplication.instance).a(clazz).c();
    }

    public static void update(BaseOrmModel model) {
        f<BaseOrmModel, Integer> dao = DatabaseManager.getInstance(BaseApplication.instance).a(model.getClass());
        try {
            dao.d(model);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void deleteAll(Class clazz) {
        f<BaseOrmModel, Integer> dao = DatabaseManager.getInstance(BaseApplication.instance).a(clazz);
        try {
            // Deletes by loading every row first and then passing that whole list back to delete.
            dao.a(dao.b());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static com.j256.ormlite.stmt.d<BaseOrmModel, Integer> queryBuilder(Class clazz) {
        f<BaseOrmModel, Integer> dao = DatabaseManager.getInstance(BaseApplication.instance).a(clazz);
        try {
            return dao.d();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static <T> f<BaseOrmModel, Integer> getDaoFor(BaseOrmModel model) {
        return DatabaseManager.getInstance(BaseApplication.instance).a(model.getClass());
    }
}
