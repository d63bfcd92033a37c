/*
 * Checks VIP purchase and restore against the cloud data store, with LedgerTesting starting the
 * main activity, logging a user in and opening screens from settings. The purchase test picks the
 * yearly plan, goes through the payment dialog and expects an order row but no VIP status. The
 * restore test writes UserConfig rows for the user and calls VipManager.syncVipFromServer, after
 * which both the VIP state and the ledger settings follow what the row holds.
 */
package com.quavatra.bill.vip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.view.View;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.quavatra.bill.BillMainActivity;
import com.quavatra.bill.R;
import com.quavatra.bill.module.settings.account.LedgerTesting;
import com.quavatra.bill.module.settings.account.UserSettingStore;
import com.quavatra.bill.vip.activity.VipActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VipActivityTest {

    @Test
    public void buyingAYearCreatesAnOrderButGrantsNoVipUnpaid() throws Exception {
        BillMainActivity main = LedgerTesting.start();
        AVUser user = LedgerTesting.login("buyer");
        VipActivity vip = LedgerTesting.openFromSettings(main, R.id.layout_vip, VipActivity.class);

        // pay_nian must be chosen before buy so the order carries price3's price; the idle calls
        // let the pay dialog appear and the order save finish before they are read.
        vip.findViewById(R.id.pay_nian).performClick();
        vip.findViewById(R.id.buy).performClick();
        LedgerTesting.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.layoutzhifubao).performClick();
        LedgerTesting.idle();

        List<AVObject> orders = new AVQuery<AVObject>("OrderModel").whereEqualTo("user", user).find();
        assertEquals(1, orders.size());
        assertEquals("vip", orders.get(0).getString("type"));
        float price = Float.parseFloat(((TextView) vip.findViewById(R.id.price3)).getText().toString());
        assertEquals(price, orders.get(0).getNumber("price").floatValue(), 0.001);
        // The web view is shown for payment, but with no payment completed checkVipStatus must
        // still return a non-zero status.
        assertEquals(View.VISIBLE, vip.findViewById(R.id.web).getVisibility());
        assertNotEquals(0, VipManager.checkVipStatus(user));
    }

    @Test
    public void vipAndSettingsAreRestoredFromTheCloud() throws Exception {
        LedgerTesting.start();
        AVUser user = LedgerTesting.login("restore");
        AVObject config = new AVObject("UserConfig");
        config.put("user", user);
        // The expiry is one day (86400000 ms) ahead of now, which checkVipStatus reports as 0; the
        // row has no usersettings yet and the settings cycle still reads 2.
        config.put("vip", "{\"expire\":" + (System.currentTimeMillis() + 86400000L) + "}");
        config.save();

        VipManager.syncVipFromServer();
        LedgerTesting.idle();
        assertEquals(0, VipManager.checkVipStatus(user));
        assertEquals(2, UserSettingStore.getSettings().cycle);

        // An expiry of 1 ms after the epoch lies long in the past, so status becomes 2; the
        // usersettings JSON with cycle 1 in the same save must replace the local settings on the
        // next sync.
        config.put("vip", "{\"expire\":1}");
        config.put("usersettings", "{\"accountName\":\"默认账本\",\"accountColor\":0,\"cycle\":1,\"startDay\":1,"
                + "\"showBudget\":false,\"totalBudget\":\"\",\"classify\":[]}");
        config.save();
        VipManager.syncVipFromServer();
        LedgerTesting.idle();
        assertEquals(2, VipManager.checkVipStatus(user));
        assertEquals(1, UserSettingStore.getSettings().cycle);
    }
}
