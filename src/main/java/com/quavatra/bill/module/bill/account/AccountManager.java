/*
 * Keeps the account books in the local database and tracks which one is selected in a static field
 * shared by the whole process. loadSelectedAccount fills that field from the stored select flags.
 * setSelectedAccount rewrites every row's flag and then reloads the main view. The add and
 * uniqueness helpers reject name clashes, and parseAccount turns a cloud object into a model.
 */
package com.quavatra.bill.module.bill.account;

import com.avos.avoscloud.AVObject;
import com.quavatra.base.db.DbUtils;
import com.quavatra.base.util.ToastUtil;
import com.quavatra.bill.module.bill.BillMainView;
import com.quavatra.bill.module.bill.model.AccountModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccountManager {
    private static AccountModel selectedAccount;

    /**
     * Takes the first stored account whose select flag is set; if none is set, the cached value is
     * left as it was, not cleared.
     */
    public static void loadSelectedAccount() {
        List<AccountModel> accounts = getAllAccounts();
        for (int i = 0; i < accounts.size(); ++i) {
            AccountModel account = accounts.get(i);
            if (account.select) {
                selectedAccount = account;
                break;
            }
        }
    }

    /**
     * Never returns null: a null query result becomes an empty list, so callers can loop without a
     * check.
     */
    public static List<AccountModel> getAllAccounts() {
        List<AccountModel> accounts = DbUtils.queryAll(AccountModel.class);
        if (accounts == null) {
            return new ArrayList<AccountModel>();
        } else {
            return accounts;
        }
    }

    public static AccountModel getSelectedAccount() {
        return selectedAccount;
    }

    public static AccountModel setSelectedAccount(AccountModel account) {
        if (account == null) {
            selectedAccount = null;
        }
        List<AccountModel> accounts = DbUtils.queryAll(AccountModel.class);
        // With no stored accounts the main view is still reloaded and null is returned, even when
        // a non-null account was passed.
        if (accounts == null || accounts.size() == 0) {
            if (BillMainView.instance != null) {
                BillMainView.instance.reload();
            }
            return null;
        }

        // One map is reused for every row; its _id entry is replaced on each pass and handed to
        // createOrUpdate with that row.
        Map map = new HashMap();
        for (int i = 0; i < accounts.size(); ++i) {
            AccountModel oldAccount = accounts.get(i);
            // Matching is by name, not id, so at most the rows sharing the given name are marked;
            // a null account clears every flag.
            if (account != null && account.name.equals(oldAccount.name)) {
                oldAccount.select = true;
            } else {
                oldAccount.select = false;
            }
            map.put("_id", oldAccount._id);
            DbUtils.createOrUpdate(oldAccount, map);
        }
        selectedAccount = account;

        if (BillMainView.instance != null) {
            BillMainView.instance.reload();
        }
        return account;
    }

    public static boolean isNameUnique(AccountModel account) {
        List<AccountModel> accounts = getAllAccounts();
        for (int i = 0; i < accounts.size(); ++i) {
            // 编辑时不与自己比较
            if (accounts.get(i)._id != account._id && accounts.get(i).name.equals(account.name)) {
                ToastUtil.showShortToast("账本名已经被使用，请更换名字");
                return false;
            }
        }

        return true;
    }

    /**
     * Writes the account keyed by objectId, so the account must already carry its cloud id; always
     * returns true.
     */
    public static boolean updateLocal(AccountModel account) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("objectId", account.objectId);
        DbUtils.createOrUpdateSingle(account, map);
        return true;
    }

    /**
     * Repeats the isNameUnique check, including its toast, and returns false without writing on a
     * clash.
     */
    public static boolean addLocal(AccountModel account) {
        List<AccountModel> accounts = getAllAccounts();
        for (int i = 0; i < accounts.size(); ++i) {
            // 编辑时不与自己比较
            if (accounts.get(i)._id != account._id && accounts.get(i).name.equals(account.name)) {
                ToastUtil.showShortToast("账本名已经被使用，请更换名字");
                return false;
            }
        }

        DbUtils.create(account);
        return true;
    }

    /**
     * Copies name, objectId, select, colorIndex and delete from the cloud object; _id is not set
     * here, and a null input gives null.
     */
    public static AccountModel parseAccount(AVObject parse) {
        if (parse == null) {
            return null;
        }

        AccountModel account = new AccountModel();
        account.name = parse.getString("name");
        account.objectId = parse.getObjectId();
        account.select = parse.getBoolean("select");
        account.colorIndex = parse.getInt("colorIndex");
        account.delete = parse.getInt("delete");
        return account;
    }
}
