/*
 * Sends locally stored bills whose hasUpLoaded flag is false to the cloud in batches of up to 50,
 * then records the returned object ids. uploadPending builds one remote object per bill, in the
 * same order as the bill list, and saves them all in one blocking call. It hands both lists to
 * onUploadResult, which relies on that shared order to pair each bill with its object. The static
 * uploading flag keeps a second run from starting while one is in progress. Each outcome is
 * reported as a SyncEvent on the default EventBus, with matching updates to the main view.
 */
package com.quavatra.bill.sync;

import android.text.TextUtils;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.quavatra.base.BaseApplication;
import com.quavatra.base.db.DbUtils;
import com.quavatra.bill.BillMainActivity;
import com.quavatra.bill.module.bill.BillMainView;
import com.quavatra.bill.module.bill.model.AccountModel;
import com.quavatra.bill.module.bill.model.BillModel;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BillUploader {
    public static boolean uploading = false;

    /**
     * Returns false both when no unsent rows exist and when the count query throws.
     */
    public static boolean hasPendingUploads() {
        try {
            return DbUtils.queryBuilder(BillModel.class).where().eq("hasUpLoaded", false).countOf() > 0;
        }catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Blocks on network calls, so it is meant to run off the main thread, as uploadBills does
     * through its handler. Only one batch is sent per call; hasPendingUploads shows whether more
     * rows remain.
     */
    public static void uploadPending() {
        if (!BillSyncManager.getInstance().isLoggedIn()) {
            org.greenrobot.eventbus.EventBus.getDefault().post(new SyncEvent(SyncEvent.LOGIN_REQUIRED));
            return ;
        }
        if (uploading) {
            org.greenrobot.eventbus.EventBus.getDefault().post(new SyncEvent(SyncEvent.LOGIN_REQUIRED));
            return;
        }
        uploading = true;
        try {
            int batchSize = 50;
            List bills = DbUtils.queryBuilder(BillModel.class).limit((long) batchSize)
                    .where()
                    .eq("hasUpLoaded", false)
                    .query();
            ArrayList<AVObject> avObjects = new ArrayList<>();
            for (int i = 0; i < bills.size(); i++) {
                BillModel bill = (BillModel) bills.get(i);
                // Set only in memory here; the flag reaches the database only when onUploadResult
                // saves the row after a successful upload.
                bill.hasUpLoaded = true;
                AVObject avObject = new AVObject(BillModel.class.getSimpleName());
                avObject.put("time", bill.time);
                avObject.put("extra", bill.extra);
                avObject.put("type", bill.type);
                avObject.put("nameIndex", bill.nameIndex);
                avObject.put("value", "" + bill.value);
                // A bill that already has a remote id reuses it, so saving updates that remote
                // object instead of creating a second one.
                if (!TextUtils.isEmpty(bill.objectId)) {
                    avObject.setObjectId(bill.objectId);
                }
                avObject.put("address", bill.address);
                // The local row id and the time together identify the bill remotely; the code-137
                // recovery and saveBillsLocally's keys both use this pair.
                avObject.put("id", bill._id);
                avObject.put("picIndex", bill.picIndex);
                avObject.put("name", bill.name);
                avObject.put("hasUpLoaded", true);
                avObject.put("delete", 0);
                avObject.put("userid", BillSyncManager.getInstance().getOpenId());
                avObject.put("user", AVUser.getCurrentUser());

                // The account is linked by pointer only when its remote id is known; otherwise the
                // bill is sent without an account.
                if (bill.account != null) {
                    AccountModel temp = (AccountModel) bill.account ;
                    if (!TextUtils.isEmpty(temp.objectId)) {
                        avObject.put("account", AVObject.createWithoutData(AccountModel.class.getSimpleName(), temp.objectId));
                    }
                }
                avObjects.add(avObject);
            }

            if (avObjects.size() > 0) {
                AVException avException = null;
                try {
                    AVObject.saveAll(avObjects);
                } catch (AVException e) {
                    avException = e;
                    avException.printStackTrace();
                }
                // Called with a null exception on success, so success and failure share one path,
                // which also clears the uploading flag.
                onUploadResult(avException, bills, avObjects);
            } else {
                // An empty batch counts as a finished sync.
                uploading = false;
                org.greenrobot.eventbus.EventBus.getDefault().post(new SyncEvent(SyncEvent.OK));
            }
        } catch (Exception e1) {
            e1.getMessage();
            uploading = false;
            SyncEvent syncEvent = new SyncEvent(SyncEvent.NET_ERROR);
            syncEvent.message = e1.getMessage();
            org.greenrobot.eventbus.EventBus.getDefault().post(syncEvent);
        }
    }

    /**
     * On success, copies each returned object id into the bill at the same index and saves the
     * bill by its _id, which also persists hasUpLoaded = true. Error 137 gets a recovery attempt;
     * every other error goes to onUploadFailed.
     */
    private static void onUploadResult(AVException avException , List<BillModel> bills, ArrayList<AVObject> avObjects) {
        uploading = false;
        if (avException == null) {
            for (int j = 0; j < bills.size(); j++) {
                bills.get(j).objectId = avObjects.get(j).getObjectId();
                HashMap<String,Object> values = new HashMap<>();
                values.put("_id", bills.get(j)._id);
                DbUtils.createOrUpdateSingle(bills.get(j), values);
            }
            if (BillMainView.instance != null) {
                // The UI refresh goes through BaseApplication.post because this method runs on the
                // upload thread.
                BaseApplication.post(new Runnable() {
                    @Override
                    public void run() {
                        BillMainView.instance.updateHeader();
                        BillMainView.instance.reload();
                        BillMainActivity.instance.getSettingView().onSyncDone();
                    }
                });
            }
            org.greenrobot.eventbus.EventBus.getDefault().post(new SyncEvent(SyncEvent.OK));
        } else if (avException.getCode() == 137) {
            List<AVQuery<AVObject>> queries = new ArrayList<>();
            for (int i = 0; i < avObjects.size(); i++) {
                AVQuery<AVObject> ari = new AVQuery<AVObject>("BillModel");
                ari.whereEqualTo("user", AVUser.getCurrentUser());
                ari.whereEqualTo("id", bills.get(i)._id);
                ari.whereEqualTo("time", bills.get(i).time);
                queries.add(ari);
            }
            AVQuery<AVObject> avQuery = AVQuery.or(queries);
            List<AVObject> avObjectsChecked = null;
            try {
                avObjectsChecked = avQuery.find();
            } catch (AVException e) {
                e.printStackTrace();
            }
            // Recovery needs exactly as many remote rows as bills; if the lookup failed or the
            // counts differ, the batch is reported as failed.
            boolean matched = avObjectsChecked != null && avObjectsChecked.size() == bills.size();
            for (int k = 0; matched && k < bills.size(); k++) {
                matched = false;
                for (AVObject checked : avObjectsChecked) {
                    // Compared as strings because getNumber may return a different Number type
                    // than the local field; 7 and 7L both become "7".
                    if (String.valueOf(bills.get(k)._id).equals(String.valueOf(checked.getNumber("id")))
                            && String.valueOf(bills.get(k).time).equals(String.valueOf(checked.getNumber("time")))) {
                        avObjects.get(k).setObjectId(checked.getObjectId());
                        matched = true;
                        break;
                    }
                }
            }
            if (matched) {
                // Calling again with a null exception reuses the success path to store the
                // recovered ids.
                onUploadResult(null, bills, avObjects);
            } else {
                onUploadFailed(avException.getMessage());
            }
        } else {
            onUploadFailed(avException.getMessage());
        }
    }

    /**
     * Posts NET_ERROR with the message and, if the main view exists, tells it through
     * BaseApplication.post that the sync failed.
     */
    private static void onUploadFailed(String message) {
        SyncEvent syncEvent = new SyncEvent(SyncEvent.NET_ERROR);
        syncEvent.message = message;
        org.greenrobot.eventbus.EventBus.getDefault().post(syncEvent);
        if (BillMainView.instance != null) {
            BaseApplication.post(new Runnable() {
                @Override
                public void run() {
                    BillMainView.instance.onSyncFailed();
                }
            });
        }
    }
}
