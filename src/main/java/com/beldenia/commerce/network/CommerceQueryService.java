/*
 * Runs cloud queries for the product catalogue: three levels of categories, pages of products
 * filtered by category or tag, and one product's detail with its types and specifications.
 * Category and list queries run in the background and pass converted models to a callback; the
 * detail fetch runs blocking queries on a TaskExecutor thread. Each channel filter prefers the
 * global CommerceManager.channel over the channel argument, so the argument counts only when the
 * global one is empty. Converted categories link back to their parents, so callers can walk down
 * the tree one level per query.
 */
package com.beldenia.commerce.network;

import android.text.TextUtils;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.quavatra.base.util.TaskExecutor;
import com.quavatra.base.util.ToastUtil;
import com.beldenia.commerce.CommerceManager;
import com.beldenia.commerce.callback.ListCallback;
import com.beldenia.commerce.callback.ResultCallback;
import com.beldenia.commerce.util.AddressConverter;
import com.beldenia.commerce.module.model.BaseCommerceModel;
import com.beldenia.commerce.module.model.CommerceChildrenClassModel;
import com.beldenia.commerce.module.model.CommerceClassModel;
import com.beldenia.commerce.module.model.CommerceModel;
import com.beldenia.commerce.module.model.CommerceSubClassModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 用于查询分类,商品信息等
 */
public class CommerceQueryService {

    /**
     * 查询所有分类
     */
    public static void queryClasses(String channel, final ListCallback callback) {
        // Categories come back sorted by weight, highest first, with the referenced clazz object
        // included in the same response.
        AVQuery<AVObject> query = new AVQuery<>("CommerceClassModel");
        // The channel filter is a substring match on pkgName; e.g. with CommerceManager.channel
        // empty and channel "abc", any pkgName containing "abc" matches, and with both empty no
        // channel filter is added.
        if (!TextUtils.isEmpty(CommerceManager.channel)) {
            query.whereContains("pkgName", CommerceManager.channel);
        } else if (!TextUtils.isEmpty(channel)) {
            query.whereContains("pkgName", channel);
        }
        query.orderByDescending("weight");
        query.include("clazz");
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List list, AVException e) {
                // A null result becomes an empty list, so the callback always receives a list
                // along with the error, if any.
                ArrayList<CommerceClassModel> classModels = new ArrayList<>();
                if (list != null) {
                    for (int i = 0; i < list.size(); i++) {
                        classModels.add(AddressConverter.toCommerceClass((AVObject) list.get(i)));
                    }
                }
                callback.onResult(classModels, e);
            }
        });
    }

    /**
     * 查询所有子分类
     */
    public static void querySubClasses(final CommerceClassModel classModel, String channel, final ListCallback callback) {
        AVQuery<AVObject> query = new AVQuery<>("CommerceSubClassModel");
        if (!TextUtils.isEmpty(CommerceManager.channel)) {
            query.whereContains("pkgName", CommerceManager.channel);
        } else if (!TextUtils.isEmpty(channel)) {
            query.whereContains("pkgName", channel);
        }
        query.orderByDescending("weight");
        // Only subcategories whose clazz pointer matches the given category's objectId are
        // returned.
        query.whereEqualTo("clazz", AVObject.createWithoutData("CommerceClassModel", classModel.objectId));
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List list, AVException e) {
                ArrayList<CommerceSubClassModel> subClassModels = new ArrayList<>();
                if (list != null) {
                    for (int i = 0; i < list.size(); i++) {
                        CommerceSubClassModel subClassModel = AddressConverter.toCommerceSubClass((AVObject) list.get(i));
                        // Each result is linked to the caller's category object, so the
                        // subcategory carries its parent without another query.
                        subClassModel.clazzModel = classModel;
                        subClassModels.add(subClassModel);
                    }
                }
                callback.onResult(subClassModels, e);
            }
        });
    }

    /**
     * 查询所有二级分类之下的子分类
     */
    public static void queryChildrenClasses(final CommerceSubClassModel model, String channel, final ListCallback callback) {
        AVQuery<AVObject> query = new AVQuery<>("CommerceChildrenClassModel");
        if (!TextUtils.isEmpty(CommerceManager.channel)) {
            query.whereContains("pkgName", CommerceManager.channel);
        } else if (!TextUtils.isEmpty(channel)) {
            query.whereContains("pkgName", channel);
        }
        query.orderByDescending("weight");
        query.whereEqualTo("subClazz", AVObject.createWithoutData("CommerceSubClassModel", model.objectId));
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List list, AVException e) {
                ArrayList<CommerceChildrenClassModel> subClassModels = new ArrayList<>();
                if (list != null) {
                    for (int i = 0; i < list.size(); i++) {
                        CommerceChildrenClassModel subClassModel = AddressConverter.toCommerceChildrenClass((AVObject) list.get(i));
                        subClassModel.subClazzModel = model;
                        // The top-level category is copied from the subcategory, so each child
                        // knows both of its ancestors.
                        subClassModel.clazzModel = model.clazzModel;
                        subClassModels.add(subClassModel);
                    }
                }
                callback.onResult(subClassModels, e);
            }
        });
    }


    /**
     * 查询商品列表
     */
    public static void queryCommerces(int limit, String channel, String sortField, final Date date, final ListCallback callback) {
        // Lists active products (status 0), newest update first, one page at a time. Passing the
        // updatedAt of the last item already shown as date fetches the next older page; a null
        // date starts from the newest.
        AVQuery<AVObject> query = new AVQuery<>("CommerceModel");
        if (!TextUtils.isEmpty(sortField)) {
            // sortField narrows results by exact match on the tag field; it does not change the
            // order.
            query.whereEqualTo("tag", sortField);
        }
        query.whereEqualTo("status", 0);
        if (!TextUtils.isEmpty(CommerceManager.channel)) {
            query.whereContains("channel", CommerceManager.channel);
        } else if (!TextUtils.isEmpty(channel)) {
            query.whereContains("channel", channel);
        }
        // limit caps the page size.
        query.limit(limit);
        query.orderByDescending("updatedAt");
        if (date != null) {
            query.whereLessThan("updatedAt", date);
        }
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                // Models are converted only for a non-empty result; otherwise the raw list, which
                // may be null or empty, goes to the callback unchanged with the error.
                if (e == null && list != null && list.size() > 0) {
                    ArrayList<CommerceModel> models = new ArrayList<>();
                    for (int i = 0; i < list.size(); i++) {
                        models.add(AddressConverter.toCommerceModel(list.get(i)));
                    }
                    callback.onResult(models, e);
                } else {
                    callback.onResult(list, e);
                }
            }
        });
    }

    /**
     * Same paging as queryCommerces but narrowed by category and subcategory pointers. A null
     * category or subcategory skips that filter, so with both null it lists every active product
     * of the channel.
     */
    public static void queryCommercesByClass(int limit, String channel, CommerceClassModel clazz, CommerceSubClassModel subClazz, final Date date, final ListCallback callback) {
        AVQuery<AVObject> query = new AVQuery<>("CommerceModel");
        if (clazz != null) {
            query.whereEqualTo("commerceClass", AVObject.createWithoutData("CommerceClassModel", clazz.objectId));
        }
        if (subClazz != null) {
            query.whereEqualTo("commerceSubClass", AVObject.createWithoutData("CommerceSubClassModel", subClazz.objectId));
        }

        query.whereEqualTo("status", 0);
        if (!TextUtils.isEmpty(CommerceManager.channel)) {
            query.whereContains("channel", CommerceManager.channel);
        } else if (!TextUtils.isEmpty(channel)) {
            query.whereContains("channel", channel);
        }
        query.limit(limit);
        query.orderByDescending("updatedAt");
        if (date != null) {
            query.whereLessThan("updatedAt", date);
        }
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (e == null && list != null && list.size() > 0) {
                    ArrayList<CommerceModel> models = new ArrayList<>();
                    for (int i = 0; i < list.size(); i++) {
                        models.add(AddressConverter.toCommerceModel(list.get(i)));
                    }
                    callback.onResult(models, e);
                } else {
                    callback.onResult(list, e);
                }
            }
        });
    }

    /**
     * Like queryCommercesByClass with a third, optional filter on the child category; each
     * non-null level narrows the result further.
     */
    public static void queryCommercesByChildClass(int limit, String channel, CommerceClassModel clazz, CommerceSubClassModel subClazz, CommerceChildrenClassModel childrenClass, final Date date, final ListCallback callback) {
        AVQuery<AVObject> query = new AVQuery<>("CommerceModel");
        if (clazz != null) {
            query.whereEqualTo("commerceClass", AVObject.createWithoutData("CommerceClassModel", clazz.objectId));
        }
        if (subClazz != null) {
            query.whereEqualTo("commerceSubClass", AVObject.createWithoutData("CommerceSubClassModel", subClazz.objectId));
        }

        if (childrenClass != null) {
            query.whereEqualTo("commerceChildrenClass", AVObject.createWithoutData("CommerceChildrenClassModel", childrenClass.objectId));
        }

        query.whereEqualTo("status", 0);
        if (!TextUtils.isEmpty(CommerceManager.channel)) {
            query.whereContains("channel", CommerceManager.channel);
        } else if (!TextUtils.isEmpty(channel)) {
            query.whereContains("channel", channel);
        }
        query.limit(limit);
        query.orderByDescending("updatedAt");
        if (date != null) {
            query.whereLessThan("updatedAt", date);
        }
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (e == null && list != null && list.size() > 0) {
                    ArrayList<CommerceModel> models = new ArrayList<>();
                    for (int i = 0; i < list.size(); i++) {
                        models.add(AddressConverter.toCommerceModel(list.get(i)));
                    }
                    callback.onResult(models, e);
                } else {
                    callback.onResult(list, e);
                }
            }
        });
    }

    /**
     * 查询商品详情
     */
    public static void fetchCommerceDetail(final CommerceModel commerce, final ResultCallback callback) {
        // Without an objectId a short toast is shown and the callback is never called.
        if (TextUtils.isEmpty(commerce.objectId)) {
            ToastUtil.showShortToast("");
            return;
        }
        // fetch and find block, so they run on a TaskExecutor thread, and the callback is called
        // from that thread too.
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    AVObject object = AVObject.createWithoutData("CommerceModel", commerce.objectId);
                    object.fetch();
                    // The fetched fields are written into the caller's commerce object, which the
                    // callback then receives back.
                    AddressConverter.fillCommerceModel(object, commerce);

                    AVQuery<AVObject> query = new AVQuery<>("CommerceType");
                    query.whereEqualTo("commerce", AVObject.createWithoutData("CommerceModel", commerce.objectId));
                    List<AVObject> list = query.find();

                    // typeList is replaced by a fresh list on every call, so repeated fetches do
                    // not pile up duplicate types.
                    commerce.typeList = new ArrayList<>();
                    for (int i = 0; i < list.size(); i++) {
                        BaseCommerceModel.CommerceType type = AddressConverter.toCommerceType(list.get(i));
                        // Each type costs one more blocking query for its specifications; an error
                        // there aborts the whole fetch and the callback gets null with the
                        // exception.
                        loadSpecifications(type);
                        commerce.typeList.add(type);
                    }
                    callback.onResult(commerce, null);
                } catch (AVException e) {
                    e.printStackTrace();
                    callback.onResult(null, e);
                }
            }
        });


    }

    /**
     * Loads one product type's specifications with a blocking query and stores them on the type. A
     * type without typeObjectId gets a toast and keeps its previous specificationList. Errors are
     * printed and rethrown to fetchCommerceDetail.
     */
    private static void loadSpecifications(BaseCommerceModel.CommerceType type) throws AVException {
        if (TextUtils.isEmpty(type.typeObjectId)) {
            ToastUtil.showShortToast("");
            return;
        }

        try {
            AVQuery<AVObject> query = new AVQuery<>("CommerceSpecification");
            query.whereEqualTo("type", AVObject.createWithoutData("CommerceType", type.typeObjectId));
            List<AVObject> list = query.find();

            // A null result leaves specificationList as it was.
            if (list == null) {
                return;
            }

            type.specificationList = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                BaseCommerceModel.CommerceSpecification specification = AddressConverter.toCommerceSpecification(list.get(i));
                type.specificationList.add(specification);
            }
        } catch (AVException e) {
            e.printStackTrace();
            throw e;
        }


    }

}
