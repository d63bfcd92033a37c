/*
 * Acts as the login session for the bill app. It pulls a user's accounts and bills from the AVOS
 * cloud service into the local ORM database, and pushes unsent bills up on a dedicated background
 * thread. A download runs syncAccounts first, which fills accountsByName, then pages through
 * remote bills newest first. saveBillsLocally relies on that map to link each bill to its local
 * account row. billsByKey remembers which remote bills were already stored; it survives across
 * syncs until logout clears it.
 */
package com.quavatra.bill.sync;

import android.os.Handler;
import android.os.HandlerThread;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.quavatra.base.db.BaseOrmModel;
import com.quavatra.base.db.DbUtils;
import com.quavatra.base.login.LoginSession;
import com.quavatra.base.util.ToastUtil;
import com.quavatra.bill.R;
import com.quavatra.bill.module.bill.account.AccountManager;
import com.quavatra.bill.module.bill.model.AccountModel;
import com.quavatra.bill.module.bill.model.BillModel;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class BillSyncManager extends LoginSession {
    /**
     * Also serves as the full-page test in fetchBillPage: only a page of exactly 1000 rows
     * triggers another fetch.
     */
    private int pageSize = 1000;
    /**
     * Checked against the zero-based page index before fetching the next page. Page 20 still
     * passes and requests page 21, so up to 22 pages (indexes 0 through 21) can be fetched.
     */
    private int maxPages = 20;
    private HashMap<String, AccountModel> accountsByName = new HashMap<>();
    /**
     * Keys are the bill's time followed by its remote id as one string; for example, time 1500 and
     * id 7 give "15007".
     */
    private HashMap<String, BillModel> billsByKey = new HashMap<>();
    /**
     * One looper thread shared by all instances, created once in the static block; posted uploads
     * run one after another on it, off the main thread.
     */
    private static HandlerThread uploadThread;
    private static Handler uploadHandler;
    private BillSyncManager() {
    }
    private static class SingletonHolder {
        private static BillSyncManager INSTANCE = new BillSyncManager();
    }

    static {
        uploadThread = new HandlerThread("bill_upload_thread");
        uploadThread.start();
        uploadHandler = new Handler(uploadThread.getLooper());
    }

    public static BillSyncManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    public int getDefaultAvatarRes() {
        return R.drawable.default_user_icon;
    }

    @Override
    public void onLoggedOut() {
        AVUser.logOut();
        if (billsByKey != null) {
            billsByKey.clear();
        }
        // Only bills already uploaded are removed, so bills created offline and not yet sent stay
        // in the table. All accounts are dropped and the selection is cleared, so nothing points
        // at a deleted account row.
        try {
            DeleteBuilder<BaseOrmModel, Integer> qb = DbUtils.deleteBuilder(BillModel.class);
            qb.where().eq("hasUpLoaded", true);
            qb.delete();
            DbUtils.deleteBuilder(AccountModel.class).delete();
            AccountManager.setSelectedAccount(null);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onLoggedIn() {
    }

    /**
     * Requires a login; otherwise only a LOGIN_REQUIRED event is posted. The upload itself runs
     * later on the upload thread, so this returns at once.
     */
    public void uploadBills() {
        if (!isLoggedIn()) {
            org.greenrobot.eventbus.EventBus.getDefault().post(new SyncEvent(SyncEvent.LOGIN_REQUIRED));
            return;
        }
        uploadHandler.post(new Runnable() {
            @Override
            public void run() {
                BillUploader.uploadPending();
            }
        });
    }

    /**
     * Reports progress through the callback: -1 if the account query fails, otherwise 2 once the
     * bill pages have finished, whether or not the last bill fetch succeeded.
     */
    public void syncAccounts(final ProgressCallback2 callback) {
        accountsByName.clear();

        AVQuery<AVObject> ar = new AVQuery<>(AccountModel.class.getSimpleName());
        ar.whereEqualTo("user", AVUser.getCurrentUser());
        // Only accounts whose delete flag is 0 are downloaded.
        ar.whereEqualTo("delete", 0);
        ar.findInBackground(new FindCallback<AVObject>() {

            @Override
            public void done(final List<AVObject> accountObjects, AVException e) {
                if(e != null) {
                    callback.onProgress(-1);
                    return;
                }
                for (int i = 0; i < accountObjects.size(); i++) {
                    AccountModel account = AccountManager.parseAccount(accountObjects.get(i));
                    if (!AccountManager.addLocal(account)) {
                        // A book of that name is already stored: its bills go to that row.
                        for (AccountModel local : AccountManager.getAllAccounts()) {
                            if (local.name.equals(account.name)) account = local;
                        }
                    }
                    // The map holds one account per name, which saveBillsLocally later swaps into
                    // each downloaded bill.
                    accountsByName.put(account.name, account);
                }
                fetchFirstPage(getOpenId(), new FindCallback<AVObject>() {
                    @Override
                    public void done(List<AVObject> list, AVException e) {
                        callback.onProgress(2);
                    }
                });
            }
        });
    }
    private void fetchFirstPage(final String userId, final FindCallback<AVObject> callback) {
        fetchBillPage(userId, 0, null, callback);
    }

    /**
     * Fetches one page and requests the next from inside its callback, so pages arrive strictly
     * one after another. The caller's callback fires once, with the last page and its error.
     */
    private void fetchBillPage(final String userId, final int page, Date cursor, final FindCallback<AVObject> callback) {
        AVQuery<AVObject> ar = new AVQuery<>(BillModel.class.getSimpleName());
        ar.whereEqualTo("userid", getOpenId());
        ar.orderByDescending("createdAt");
        if (cursor != null) {
            // Keyset paging: results are sorted newest first, so the next page asks for rows
            // created strictly before the oldest row of the previous page.
            ar.whereLessThan("createdAt", cursor);
        }
        // Returns the linked account object inline, so parseAccount can read it without another
        // request.
        ar.include("account");
        ar.limit(pageSize);
        ar.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> objects, AVException e) {
                // Each page is stored before deciding whether to continue; if objects is null, the
                // check below stops paging.
                saveBillsLocally(objects, e);

                if (objects != null && objects.size() == pageSize && page <= maxPages) {
                    fetchBillPage(userId, page + 1, objects.get(objects.size() - 1).getCreatedAt(), callback);
                } else {
                    callback.done(objects, e);
                }
            }
        });
    }

    /**
     * Converts each remote bill into a BillModel and writes it locally. Bills whose key is already
     * in billsByKey are skipped, as are bills whose account has a non-zero delete flag.
     */
    private void saveBillsLocally(List<AVObject> bills, AVException e) {
        if (e == null) {
            if (bills != null && bills.size() > 0) {
                for (int i = 0; i < bills.size(); i++) {
                    AVObject temp = bills.get(i);
                    BillModel bill = new BillModel();
                    bill.time = temp.getLong("time");
                    bill.extra = temp.getString("extra");
                    bill.type = temp.getInt("type");
                    bill.nameIndex = temp.getInt("nameIndex");
                    // The uploader writes value as text ("" + value), so it is parsed back to a
                    // float here.
                    bill.value = Float.parseFloat(temp.getString("value"));
                    bill.address = temp.getString("address");
                    bill.hasUpLoaded = temp.getBoolean("hasUpLoaded");
                    bill.objectId = temp.getObjectId();
                    bill.picIndex = temp.getInt("picIndex");
                    bill.name = temp.getString("name");
                    AVObject accountObject = temp.getAVObject("account");
                    bill.account = AccountManager.parseAccount(accountObject);
                    if (bill.account != null) {
                        HashMap<String,Object> values = new HashMap<>();
                        values.put("objectId", bill.objectId);
                        if (bill.account.delete == 0 && billsByKey.get("" + bill.time + temp.getInt("id")) == null) {
                            billsByKey.put("" + bill.time + temp.getInt("id"), bill);
                            // Swaps in the account of the same name collected by syncAccounts; if
                            // no account of that name was downloaded, the bill is saved with a
                            // null account.
                            bill.account = accountsByName.get(bill.account.name);
                            DbUtils.createOrUpdateSingle(bill, values);
                        }
                    } else if (billsByKey.get("" + bill.time + temp.getInt("id")) == null) {
                        billsByKey.put("" + bill.time + temp.getInt("id"), bill);
                        HashMap<String,Object> values = new HashMap<>();
                        values.put("objectId", bill.objectId);
                        DbUtils.createOrUpdateSingle(bill, values);
                    }
                    HashMap<String,Object> values = new HashMap<>();
                    values.put("objectId", bill.objectId);
                }
            }
        } else {
            // On a failed page nothing is stored, and the error text is shown as a short toast.
            ToastUtil.showShortToast("账单同步失败：" + e.getMessage());
        }
    }

}
