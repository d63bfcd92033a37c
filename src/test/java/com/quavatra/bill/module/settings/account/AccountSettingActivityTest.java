/*
 * Tests two rows of AccountSettingActivity, each reached from the Settings tab through
 * LedgerTesting: the budget row and the row that clears a ledger's bills. The clearing test builds
 * a mix of local bills, one of them linked to a cloud object. It then checks that only the default
 * ledger's bills are removed, both locally and in the cloud.
 */
package com.quavatra.bill.module.settings.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.ProgressBar;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.quavatra.base.db.DbUtils;
import com.quavatra.bill.BillMainActivity;
import com.quavatra.bill.R;
import com.quavatra.bill.module.bill.model.AccountModel;
import com.quavatra.bill.module.bill.model.BillModel;
import com.quavatra.bill.module.settings.account.activity.CycleSettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountSettingActivityTest {

    /**
     * Stores a bill of 10 dated now. A null account puts it in the default ledger, and objectId
     * links it to a cloud object, or to none when null.
     */
    private static BillModel bill(AccountModel account, String objectId) {
        BillModel bill = new BillModel();
        bill.name = "餐饮";
        bill.value = 10;
        bill.time = System.currentTimeMillis();
        bill.account = account;
        bill.objectId = objectId;
        DbUtils.create(bill);
        return bill;
    }

    @Test
    public void budgetRowOpensCycleSettingsWhileNoTotalBudgetIsSet() {
        BillMainActivity main = LedgerTesting.start();
        LedgerTesting.login("budget-row");
        // A fresh user with no budget set; the click on the budget row must start
        // CycleSettingActivity, and open asserts that it did.
        AccountSettingActivity screen = LedgerTesting.openFromSettings(main, R.id.layoutAccount, AccountSettingActivity.class);

        screen.findViewById(R.id.layoutBudget).performClick();

        LedgerTesting.open(screen, CycleSettingActivity.class);
    }

    @Test
    public void clearingTheDefaultLedgerDeletesItsBillsHereAndInTheCloud() throws Exception {
        BillMainActivity main = LedgerTesting.start();
        AccountModel travel = new AccountModel();
        travel.name = "旅行";
        DbUtils.create(travel);
        AVObject cloud = new AVObject("BillModel");
        cloud.put("name", "餐饮");
        // Saved to the cloud only to get an objectId for the first local bill.
        cloud.save();
        bill(null, cloud.getObjectId());
        bill(null, null);
        // Creates two default-ledger bills, one linked to the cloud object, and one travel bill.
        bill(travel, null);
        AccountSettingActivity screen = LedgerTesting.openFromSettings(main, R.id.layoutAccount, AccountSettingActivity.class);

        screen.findViewById(R.id.layoutRubbish).performClick();
        // Confirming the first dialog leads to the ledger selection dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LedgerTesting.idle();
        Dialog select = ShadowDialog.getLatestDialog();
        CheckBox first = (CheckBox) select.findViewById(R.id.layoutAccount).findViewById(R.id.cbAccount);
        assertEquals("默认账本", first.getText().toString());
        // The default ledger's box comes first and is already checked, so pressing OK clears that
        // ledger.
        assertTrue(first.isChecked());
        select.findViewById(R.id.tvOk).performClick();
        // The dialog shown after OK is the progress dialog; it is captured now, before it closes.
        final Dialog progress = ShadowDialog.getLatestDialog();

        // Once the progress dialog closes, only the travel bill remains, the linked cloud bill is
        // gone and the bar reads 100.
        LedgerTesting.waitFor(() -> !progress.isShowing());
        assertEquals(1, DbUtils.queryAll(BillModel.class).size());
        assertEquals(0, new AVQuery<AVObject>("BillModel").find().size());
        assertEquals(100, ((ProgressBar) progress.findViewById(R.id.progress)).getProgress());
    }
}
