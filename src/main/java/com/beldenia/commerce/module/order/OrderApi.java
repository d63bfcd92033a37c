/*
 * Works on the "CommerceOrderedModel" class for the current user's orders: it saves a new order,
 * pages through or filters existing ones, and updates status, reminders or the delete flag. Order
 * lines travel as an encoded string in "orderInfo" and are decoded back into OrderedModel objects,
 * with the delivery address fetched through include. A last-request time kept in preferences
 * limits queryActiveOrders to records updated after the newest order the order list has seen.
 */
package com.beldenia.commerce.module.order;

import android.text.TextUtils;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.base.util.ToastUtil;
import com.beldenia.commerce.CommerceManager;
import com.beldenia.commerce.callback.ListCallback;
import com.beldenia.commerce.callback.ResultCallback;
import com.beldenia.commerce.util.AddressConverter;
import com.beldenia.commerce.util.OrderCalculator;
import com.beldenia.commerce.util.OrderJsonCodec;
import com.beldenia.commerce.util.PrefUtils;
import com.beldenia.commerce.module.model.order.CommerceOrderedModel;
import com.beldenia.commerce.module.order.model.OrderedModel;
import com.beldenia.commerce.module.settle.delivery.model.DeliveryAddressModel;
import com.beldenia.commerce.status.OrderStatus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OrderApi {

    /**
     * Builds one record from the lines and saves it in the background; the callback gets the saved
     * object and any error. addressModel must be non-null, because its objectId becomes the
     * delivery pointer.
     */
    public static void saveOrder(String objectId, String pkgname,
                                 List<CommerceOrderedModel> list, String payMethod,
                                 DeliveryAddressModel addressModel, final ResultCallback callback){

        long time = System.currentTimeMillis();

        // Strips bulky product fields from the caller's own objects before encoding, so the stored
        // text stays small. These objects keep the change, and because typeList is now null their
        // getName shows only the product name.
        for (int i = 0;i < list.size();i++){
            list.get(i).getCommerceModel().typeList = null;
            list.get(i).getCommerceModel().detailImgList = null;
            list.get(i).getCommerceModel().updatedAt = null;
            list.get(i).getCommerceModel().detailDes = null;
            list.get(i).getCommerceModel().showImgUrl = null;
        }

        final AVObject avObject = new AVObject("CommerceOrderedModel");

        avObject.put("orderInfo",OrderJsonCodec.encodeCompressed(list,avObject));
        avObject.put("payMethod",payMethod);
        avObject.put("tradeNo", OrderCalculator.generateTradeNo()); //订单支付号
        avObject.put("delete", 0);
        // New orders start at the first buyer status label with delete set to 0, which both
        // queries below require.
        avObject.put("status", OrderStatus.buyerStatusLabels[0]);
        avObject.put("time",time);
        avObject.put("user", AVUser.getCurrentUser());
        avObject.put("packageName",pkgname);
        avObject.put("delivery", AVObject.createWithoutData("CommerceDeliveryAddressModel", addressModel.objectId));

        // A given id makes the save target that existing record instead of creating a new one.
        if (!TextUtils.isEmpty(objectId)){
            avObject.setObjectId(objectId);
        }

        avObject.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                callback.onResult(avObject, e);
            }
        });
    }

    /**
     * Fetches one page of the user's non-deleted orders, newest update first. A null date gives
     * the first page; otherwise only records updated strictly before date are returned, so passing
     * the last item's updatedAt continues the list. An empty status means all statuses. Without a
     * logged-in user it returns at once and the callback is never called.
     */
    public static void queryOrdersSince(String status,final Date date,int pageSize,final ListCallback callback){

        if (AVUser.getCurrentUser() == null){
            return;
        }

        AVQuery<AVObject> query = new AVQuery<>("CommerceOrderedModel");
        query.whereEqualTo("user", AVUser.getCurrentUser());
        query.whereEqualTo("delete", 0);
        if (!TextUtils.isEmpty(status)){
            query.whereEqualTo("status", status);
        }
        query.limit(pageSize);
        query.orderByDescending("updatedAt");

        if (date != null){
            query.whereLessThan("updatedAt",date);
        }

        query.include("delivery");
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (e == null){ //解析json格式
                    List<OrderedModel> orderedTypeList = new ArrayList<>();
                    for (int i = 0;i < list.size();i++){
                        String _encode = list.get(i).getString("encode");
                        // orderInfo is decoded as compressed only when encode is exactly "zip"; a
                        // missing or different value takes the uncompressed path.
                        boolean encode = !TextUtils.isEmpty(_encode) && _encode.equals("zip");
                        List<CommerceOrderedModel> orderedModelList = OrderJsonCodec.parseList(
                                list.get(i).getString("orderInfo"),CommerceOrderedModel.class,encode);

                        OrderedModel model = new OrderedModel();
                        model.objectId = list.get(i).getObjectId();
                        model.list = orderedModelList;
                        model.tradeNo = list.get(i).getString("tradeNo");
                        model.payMethod = list.get(i).getString("payMethod");
                        model.status = list.get(i).getString("status");
                        model.time = list.get(i).getLong("time");
                        model.updatedAt = list.get(i).getUpdatedAt();
                        model.identification = list.get(i).getInt("identification");
                        model.deliveryAddress = AddressConverter.toDeliveryAddress(list.get(i).getAVObject("delivery"));
                        model.expressId = list.get(i).getString("expressId");
                        model.expressCompany = list.get(i).getString("expressCompany");
                        model.express = list.get(i).getString("expressName");
                        model.remind = list.get(i).getString("remind");

                        orderedTypeList.add(model);
                    }
                    callback.onResult(orderedTypeList,e);
                } else {
                    // On failure the callback still gets a non-null empty list alongside the
                    // exception.
                    callback.onResult(new ArrayList<OrderedModel>(),e);
                }
            }
        });
    }

    /**
     * Writes only status and time onto a pointer to the existing record. An empty id shows a toast
     * and skips the save, so saveCallback is not called.
     */
    public static void updateOrderStatus(String objectId,String status,SaveCallback saveCallback){
        long time = System.currentTimeMillis();

        if (TextUtils.isEmpty(objectId)){
            ToastUtil.showShortToast("错误的订单号");
            return;
        }
        final AVObject avObject = AVObject.createWithoutData("CommerceOrderedModel",objectId);

        avObject.put("status",status);
        avObject.put("time",time);

        avObject.saveInBackground(saveCallback);
    }

    /**
     * Sets the remind message and a weight of 100 on the order and refreshes time, with the same
     * empty-id handling as updateOrderStatus.
     */
    public static void remindOrder(OrderedModel orderedModel,String remindMessage,SaveCallback saveCallback){
        long time = System.currentTimeMillis();

        if (TextUtils.isEmpty(orderedModel.objectId)){
            ToastUtil.showShortToast("错误的订单号");
            return;
        }
        final AVObject avObject = AVObject.createWithoutData("CommerceOrderedModel",orderedModel.objectId);

        avObject.put("time",time);
        avObject.put("remind",remindMessage);
        avObject.put("weight",100);

        avObject.saveInBackground(saveCallback);
    }

    /**
     * Returns orders in any of the first four buyer statuses that were updated after the saved
     * last-request time. The four single-status queries are OR-ed together, and the user, delete
     * and time constraints are then applied to the combined query.
     */
    public static void queryActiveOrders(final ListCallback callback){
        if (AVUser.getCurrentUser() == null){
            return;
        }

        // getLastRequestTime always returns a Date, so the updatedAt filter below is always
        // applied.
        Date lastRequestTime = getLastRequestTime();

        /**
         * 最后一次请求时间之后、状态为前四种且无删除标志的数据
         */
        AVQuery<AVObject> query1 = new AVQuery<>("CommerceOrderedModel");
        query1.whereEqualTo("status", OrderStatus.buyerStatusLabels[0]);

        AVQuery<AVObject> query2 = new AVQuery<>("CommerceOrderedModel");
        query2.whereEqualTo("status", OrderStatus.buyerStatusLabels[1]);

        AVQuery<AVObject> query3 = new AVQuery<>("CommerceOrderedModel");
        query3.whereEqualTo("status", OrderStatus.buyerStatusLabels[2]);

        AVQuery<AVObject> query4 = new AVQuery<>("CommerceOrderedModel");
        query4.whereEqualTo("status", OrderStatus.buyerStatusLabels[3]);

        List<AVQuery<AVObject>> list = new ArrayList<>();
        list.add(query1);
        list.add(query2);
        list.add(query3);
        list.add(query4);

        AVQuery<AVObject> avQuery = AVQuery.or(list);

        avQuery.whereEqualTo("user", AVUser.getCurrentUser());
        avQuery.whereEqualTo("delete", 0);
        avQuery.orderByDescending("updatedAt");
        if (lastRequestTime != null){
            avQuery.whereGreaterThan("updatedAt",lastRequestTime);
        }
        avQuery.include("delivery");
        avQuery.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (e == null){ //解析json格式
                    List<OrderedModel> orderedTypeList = new ArrayList<>();
                    for (int i = 0;i < list.size();i++){
                        String _encode = list.get(i).getString("encode");
                        boolean encode = !TextUtils.isEmpty(_encode) && _encode.equals("zip");
                        List<CommerceOrderedModel> orderedModelList = OrderJsonCodec.parseList(
                                list.get(i).getString("orderInfo"),CommerceOrderedModel.class,encode);

                        OrderedModel model = new OrderedModel();
                        model.objectId = list.get(i).getObjectId();
                        model.list = orderedModelList;
                        model.tradeNo = list.get(i).getString("tradeNo");
                        model.payMethod = list.get(i).getString("payMethod");
                        model.status = list.get(i).getString("status");
                        model.time = list.get(i).getLong("time");
                        model.updatedAt = list.get(i).getUpdatedAt();
                        model.identification = list.get(i).getInt("identification");
                        model.deliveryAddress = AddressConverter.toDeliveryAddress(list.get(i).getAVObject("delivery"));
                        model.expressId = list.get(i).getString("expressId");
                        model.expressCompany = list.get(i).getString("expressCompany");
                        model.express = list.get(i).getString("expressName");
                        model.remind = list.get(i).getString("remind");

                        orderedTypeList.add(model);
                    }
                    callback.onResult(orderedTypeList,e);
                } else {
                    callback.onResult(new ArrayList<OrderedModel>(),e);
                }
            }
        });
    }

    /**
     * Wraps the millisecond value stored under KEY_LAST_REQ in a Date.
     */
    public static Date getLastRequestTime(){
        long date = PrefUtils.getLongPref(CommerceManager.getAppContext(), "KEY_LAST_REQ");
        return new Date(date);
    }

    /**
     * Keeps the stored time from moving backwards. With 1000 stored, 900 is ignored while 1000 or
     * 1200 is written. date must be non-null.
     */
    public static void saveLastRequestTime(Date date){
        Date lastDate = getLastRequestTime();
        if (date.getTime() < lastDate.getTime()) {
            return;
        }

        PrefUtils.putLongPref(CommerceManager.getAppContext(), "KEY_LAST_REQ", date.getTime());
    }

    /**
     * Soft delete: sets delete to 1 instead of removing the record, which drops it from both
     * queries because they require delete 0.
     */
    public static void deleteOrder(String objectId,SaveCallback saveCallback){
        long time = System.currentTimeMillis();

        if (TextUtils.isEmpty(objectId)){
            ToastUtil.showShortToast("错误的订单号");
            return;
        }
        final AVObject avObject = AVObject.createWithoutData("CommerceOrderedModel",objectId);

        avObject.put("delete",1);
        avObject.put("time",time);

        avObject.saveInBackground(saveCallback);
    }

}
