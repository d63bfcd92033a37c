/*
 * Keeps a per-user VIP record in local storage under "vip_" plus the user's object id, and reads
 * its expiry to report status. syncVipFromServer fetches the current user's UserConfig row and
 * copies its vip JSON and user settings into local storage, which checkVipStatus then reads.
 */
package com.quavatra.bill.vip;

import android.text.TextUtils;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.quavatra.base.util.AppHelper;
import com.quavatra.bill.module.settings.account.UserSettingStore;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VipManager {


    /**
     * Returns 0 while the VIP is active, 1 without user or stored VIP record,
     * 2 once it has expired and 3 when the stored record cannot be parsed.
     */
    public static int checkVipStatus(AVUser user) {
        if (user == null) {
            return 1;
        }
        String vipInfo = AppHelper.getString("vip_" + user.getObjectId());
        if (TextUtils.isEmpty(vipInfo)) {
            return 1;
        } else {
            try {
                JSONObject jsonObject = new JSONObject(vipInfo);
                // The record is the JSON built by PaymentService.buildVipJson. A missing "expire"
                // key throws JSONException, which ends at 3. Example: an expiry one hour ahead
                // gives 0, and one a millisecond ago gives 2.
                if (jsonObject.getLong("expire") > System.currentTimeMillis()) {
                    return 0;
                }
                return 2;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 3;
    }

    public static void syncVipFromServer() {
        AVQuery<AVObject> avQuery = new AVQuery<AVObject>("UserConfig");
        avQuery.whereEqualTo("user", AVUser.getCurrentUser());
        avQuery.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                // Only the first UserConfig row is used; a failed query or no row leaves local
                // data untouched.
                if (e == null && list != null && list.size() != 0) {
                    saveVipInfo(AVUser.getCurrentUser(), list.get(0).getString("vip"));
                    UserSettingStore.saveSettings(AVUser.getCurrentUser(), list.get(0).getString("usersettings"));
                }
            }
        });
    }

    /**
     * Overwrites any earlier record for that user; the server's vip field reaches it from here and
     * from VipActivity.
     */
    public static void saveVipInfo(AVUser user, String value) {
        AppHelper.putString("vip_" + user.getObjectId(), value);
    }
}
