/*
 * Keeps the cart as a static in-memory list of ordered entries, mirrored in a database table
 * through DbUtils. addItem merges into an entry found by findItem or appends a new one, then
 * writes the whole list and reads it back. removeItem deletes one row and its in-memory entry.
 * loadItems gives callers a new list of the same entry objects, so a caller that changes an entry
 * and then calls saveToDb persists the change. refreshStatus reloads from the database and fetches
 * each entry's product and type in the background, refreshing their status fields before saving
 * again.
 */
package com.beldenia.commerce.module.cart;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.FindCallback;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.quavatra.base.db.BaseOrmModel;
import com.quavatra.base.db.DbUtils;
import com.beldenia.commerce.CommerceManager;
import com.beldenia.commerce.callback.ListCallback;
import com.beldenia.commerce.util.AddressConverter;
import com.beldenia.commerce.module.model.BaseCommerceModel;
import com.beldenia.commerce.module.model.CommerceModel;
import com.beldenia.commerce.module.model.order.CommerceOrderedModel;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CartManager {

    /**
     * Shared by every method here and replaced wholesale whenever loadFromDb runs.
     */
    private static ArrayList selectedList = new ArrayList();

    /**
     * 更新购物车商品状态
     */
    public static void refreshStatus() {
        // Each entry adds two objects to fetch, its product and its type, so three entries give
        // one batch of six.
        selectedList = loadFromDb();
        final List<AVObject> list = new ArrayList<>();
        if (selectedList != null && selectedList.size() > 0) {
            for (int i = 0; i < selectedList.size(); i++) {
                CommerceOrderedModel item = (CommerceOrderedModel) selectedList.get(i);
                list.add(AVObject.createWithoutData("CommerceModel", ((CommerceModel) item.getCommerceModel()).objectId));
                list.add(AVObject.createWithoutData("CommerceType", item.commerceType.typeObjectId));
            }
            // The callback runs later, and nothing is written when the result list is null.
            // Otherwise each fetched object updates every entry that refers to its id, and then
            // the whole cart is saved.
            AVObject.fetchAllInBackground(list, new FindCallback<AVObject>() {
                @Override
                public void done(List<AVObject> list, AVException avException) {
                    if (list != null) {
                        for (AVObject avObject : list) {
                            if (avObject.getClassName().equals("CommerceModel")) {
                                CommerceModel commerceModel = AddressConverter.toCommerceModel(avObject);
                                updateStatus(commerceModel, commerceModel.objectId, commerceModel.status);
                            } else if (avObject.getClassName().equals("CommerceType")) {
                                BaseCommerceModel.CommerceType commerceType = AddressConverter.toCommerceType(avObject);
                                updateStatus(commerceType, commerceType.typeObjectId, commerceType.status);
                            }
                        }
                        saveToDb();
                    }
                }
            });
        }
    }

    /**
     * The object's class only decides which id is compared, the type id or the product id. The
     * status is written on every matching entry, so several entries that share one product all
     * change.
     */
    private static void updateStatus(Object object, String objectId, int status) {
        for (int j = 0; j < selectedList.size(); j++) {
            CommerceOrderedModel item = (CommerceOrderedModel) selectedList.get(j);
            if (object instanceof BaseCommerceModel.CommerceType) {
                if (item.commerceType.typeObjectId.equals(objectId)) {
                    item.commerceType.status = status;
                }
            } else if (object instanceof CommerceModel) {
                if (((CommerceModel) item.getCommerceModel()).objectId.equals(objectId)) {
                    item.getCommerceModel().status = status;
                }
            }
        }
    }

    public static int addItem(CommerceModel commerceModel, BaseCommerceModel.CommerceType type, int count) {
        CommerceOrderedModel orderModel = findItem(commerceModel.objectId, type);
        if (orderModel == null) {
            // A new entry is refused once 20 entries exist, and the method returns 100 instead of
            // a count. Merging into an existing entry has no limit.
            if (selectedList.size() >= 20) {
                return 100;
            } else {
                orderModel = new CommerceOrderedModel(commerceModel, type, count);
                orderModel.setSelect(true);
                selectedList.add(orderModel);
                if (CommerceManager.getListener() != null) CommerceManager.getListener().onChanged();
            }
        } else {
            orderModel.count += count;
        }
        // Writes the list and then reads it back, so both the returned size and the in-memory
        // entries come from the table.
        saveToDb();
        selectedList = loadFromDb();
        return selectedList.size();
    }

    public static void saveToDb() {
        // Clearing the table before writing leaves it holding exactly the current list, including
        // removals made in memory.
        DbUtils.deleteAll(CommerceOrderedModel.class);
        DbUtils.createOrUpdateAll(selectedList, new HashMap<String, Object>());
    }

    private static ArrayList loadFromDb() {
        return (ArrayList) DbUtils.queryAll(CommerceOrderedModel.class);
    }

    public static boolean removeItem(CommerceOrderedModel item) {
        try {
            DeleteBuilder<BaseOrmModel, Integer> deleteBuilder = DbUtils.deleteBuilder(CommerceOrderedModel.class);
            deleteBuilder.where().eq("_id", item._id);
            deleteBuilder.delete();
            selectedList.remove(item);
            if (CommerceManager.getListener() != null) CommerceManager.getListener().onChanged();
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static int getCount() {
        if (selectedList == null) {
            return 0;
        }
        return selectedList.size();
    }

    /**
     * Delivers the result synchronously with no error. The copy lets callers loop over it while
     * removeItem changes the shared list.
     */
    public static void loadItems(ListCallback listCallback) {
        List items = new ArrayList();
        items.addAll(selectedList);
        listCallback.onResult(items, null);
    }

    public static CommerceOrderedModel findItem(String commercePid, BaseCommerceModel.CommerceType selectedType) {
        for (int i = 0; i < selectedList.size(); i++) {
            CommerceOrderedModel item = (CommerceOrderedModel) selectedList.get(i);
            // An entry matches on product id and type id. When the type has a specification list,
            // every selectIndex must also agree, compared by position with the entry's own list.
            // Example: selected indexes [1, 2] against an entry's [1, 3] give no match, and the
            // search moves on.
            if (item.objectId.equals(commercePid) && item.commerceType.typeObjectId.equals(selectedType.typeObjectId)) {
                if (selectedType.specificationList == null) //说明是无规格的物品
                {
                    return item;
                }
                boolean flag = true;
                for (int j = 0; j < selectedType.specificationList.size(); j++) {
                    if (selectedType.specificationList.get(j).selectIndex != item.commerceType.specificationList.get(j).selectIndex) {
                        flag = false;
                    }
                }
                if (flag) return item;
            }
        }
        return null;
    }
}
