/*
 * Keeps an in-memory cache of the current user's delivery addresses and mirrors each change to
 * cloud records of class CommerceDeliveryAddressModel. The chosen default is stored as a delivery
 * pointer on the user's CommerceUserConfig record. load fills the static addresses list once and
 * reads the default id; later calls reuse the cache and only reorder it. save, delete and
 * setDefault each send a background request and change addresses or defaultAddressId only after
 * the cloud answers, so load must have filled the list before save or delete touch it.
 */
package com.beldenia.commerce.module.settle.delivery;

import android.text.TextUtils;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import com.beldenia.commerce.callback.ListCallback;
import com.beldenia.commerce.callback.ResultCallback;
import com.beldenia.commerce.util.AddressConverter;
import com.beldenia.commerce.module.settle.delivery.model.DeliveryAddressModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 收货地址仓库，用于管理当前用户所有的收货地址
 */
public class DeliveryAddressRepository {

    /**
     * Shared cache of the user's non-deleted addresses. It stays null until load succeeds, and it
     * is the same list object that callers may display directly.
     */
    public static ArrayList<DeliveryAddressModel> addresses;

    /**
     * objectId of the default address, read from the delivery pointer on the user's config record;
     * null until load or setDefault succeeds.
     */
    private static String defaultAddressId;

    /**
     * Creates a new address record, or overwrites an existing one when model.objectId is set. The
     * callback always gets a null list plus the save error, if any.
     */
    public static void save(final DeliveryAddressModel model, final ListCallback callback) {
        AVObject object = new AVObject("CommerceDeliveryAddressModel");
        object.put("user", AVUser.getCurrentUser());
        object.put("name", model.name);
        object.put("phone", model.phone);
        object.put("code", model.code);
        object.put("province", model.province);
        object.put("provinceId", model.provinceId);
        object.put("city", model.city);
        object.put("cityId", model.cityId);
        object.put("country", model.country);
        object.put("countryId", model.countryId);
        object.put("updateTime", model.updateTime);
        object.put("street", model.street);
        // Soft-delete flag: 0 keeps the record visible to load's query, and delete later sets it
        // to 1 instead of removing the record.
        object.put("delete", 0);
        // With an objectId present, the save updates that record instead of inserting a new one.
        if (!TextUtils.isEmpty(model.objectId)){
            object.setObjectId(model.objectId);
        }

        object.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(AVException e) {
                        // A duplicate-value error is handled like success, so the cache still
                        // receives the model.
                        if (e == null || e.getCode() == AVException.DUPLICATE_VALUE) {
                            // For an edit, the cached entry with the same objectId is dropped
                            // first so the list keeps one entry per id; e.g. editing "a1" in [a1,
                            // b2] yields [b2, a1], with the edited entry moved to the end.
                            if (!TextUtils.isEmpty(model.objectId)){
                                for (int i=0; i<addresses.size(); i++){
                                    if (model.objectId.equals(addresses.get(i).objectId)){
                                        addresses.remove(i);
                                        break;
                                    }
                                }
                            }

                            addresses.add(model);
                            // The saved record now holds its server id, so a newly created model
                            // gets its objectId here and later edits or deletes can address it.
                            model.objectId = object.getObjectId();
                        }
                        callback.onResult(null, e);
                    }
                }
        );
    }

    /**
     * Flags the address as deleted on the server. A model that was never saved reports ("", null)
     * at once without a request. On failure the error message goes in the first callback argument
     * and the second stays null.
     */
    public static void delete(final DeliveryAddressModel model, final ResultCallback callback) {
        if (model.objectId == null) {
            callback.onResult("", null);
            return;
        }
        AVObject object = AVObject.createWithoutData("CommerceDeliveryAddressModel", model.objectId);
        object.put("delete", 1);
        object.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                if (e == null){
                    callback.onResult("", null);
                    // The model leaves the cache only after the server accepted the flag;
                    // List.remove matches it by equals.
                    addresses.remove(model);
                }else{
                    callback.onResult(e.getMessage(), null);
                }
            }
        });
    }

    /**
     * Points the user's CommerceUserConfig record at this address, creating that record if the
     * user has none and otherwise updating the first one found. The callback gets ("", null) on
     * every path, so the outcome is visible only through isDefault afterwards.
     */
    public static void setDefault(final DeliveryAddressModel model, final ResultCallback callback){
        if (TextUtils.isEmpty(model.objectId)){
            callback.onResult("", null);
            return;
        }

        AVQuery<AVObject> query = new AVQuery<>("CommerceUserConfig");
        query.whereEqualTo("user", AVUser.getCurrentUser());
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (e == null){
                    if (list == null || list.size() == 0){
                        AVObject object = new AVObject("CommerceUserConfig");
                        object.put("user", AVUser.getCurrentUser());
                        // The address pointer is built from its id alone; no address fields are
                        // sent with it.
                        AVObject addressObject = new AVObject("CommerceDeliveryAddressModel");
                        addressObject.setObjectId(model.objectId);
                        object.put("delivery", addressObject);
                        object.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(AVException e) {
                                if (e == null){
                                    // The local default changes only after the server accepted the
                                    // new pointer.
                                    defaultAddressId = model.objectId;
                                }
                                callback.onResult("", null);
                            }
                        });
                    }else{
                        AVObject object = new AVObject("CommerceDeliveryAddressModel");
                        object.setObjectId(model.objectId);
                        list.get(0).put("delivery", object);
                        list.get(0).saveInBackground(new SaveCallback() {
                            @Override
                            public void done(AVException e) {
                                if (e == null){
                                    defaultAddressId = model.objectId;
                                }
                                callback.onResult("", null);
                            }
                        });
                    }
                }else{
                    callback.onResult("", null);
                }
            }
        });
    }

    /**
     * Fills the cache and reports the default address, or null, as the callback's first argument.
     * With no logged-in user nothing is loaded. Once the cache is set, later calls skip the
     * network and only look up the default again.
     */
    public static void load(final ResultCallback callback) {
        if (AVUser.getCurrentUser() == null) {
            callback.onResult(null, null);
            return;
        }

        if (addresses != null) {
            findDefault(callback);
            return;
        }

        AVQuery<AVObject> query = new AVQuery<>("CommerceDeliveryAddressModel");
        query.whereEqualTo("user", AVUser.getCurrentUser());
        // Only records with delete equal to 0 are fetched, so soft-deleted addresses never enter
        // the cache.
        query.whereEqualTo("delete", 0);
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (e == null) {
                    addresses = new ArrayList<DeliveryAddressModel>();
                    addresses.clear();
                    for (int i = 0; i < list.size(); i++) {
                        addresses.add(AddressConverter.toDeliveryAddress(list.get(i)));
                    }

                    // The default id is read only after the address list is in place, because
                    // findDefault searches that list.
                    AVQuery<AVObject> query = new AVQuery<>("CommerceUserConfig");
                    query.whereEqualTo("user", AVUser.getCurrentUser());
                    query.findInBackground(new FindCallback<AVObject>() {
                        @Override
                        public void done(List<AVObject> list, AVException e) {
                            // If the config lookup fails or finds nothing, the callback gets null,
                            // while the cache stays filled and defaultAddressId keeps its previous
                            // value.
                            if (e != null || list == null || list.size() <= 0) {
                                callback.onResult(null, null);
                                return;
                            }

                            defaultAddressId = list.get(0).getAVObject("delivery").getObjectId();
                            findDefault(callback);
                        }
                    });

                } else {
                    callback.onResult(null, null);
                }
            }
        });

    }

    /**
     * 返回默认地址，并把它移到列表首位
     */
    private static void findDefault(ResultCallback callback) {
        // Linear search by objectId. The match goes to the callback first and is then moved to
        // index 0 so lists built from the cache show it first; e.g. [a, b, c] with default c
        // becomes [c, a, b]. If nothing matches, including when defaultAddressId is null, the
        // callback gets null.
        for (int i = 0; i < addresses.size(); i++) {
            if (addresses.get(i).objectId.equals(defaultAddressId)) {
                callback.onResult(addresses.get(i), null);
                DeliveryAddressModel first = addresses.get(i);
                addresses.remove(i);
                addresses.add(0, first);
                return;
            }
        }
        callback.onResult(null, null);
    }

    /**
     * True only when a default id is known and equals the model's objectId, so a model with no
     * objectId is never the default.
     */
    public static boolean isDefault(DeliveryAddressModel model){
        return (defaultAddressId != null && defaultAddressId.equals(model.objectId));
    }

}
