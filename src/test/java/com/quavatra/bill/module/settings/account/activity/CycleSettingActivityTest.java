/*
 * Exercises the ledger cycle and budget settings end to end through the real screens, starting
 * from the main activity and logging in a test user for each case. Each test walks the account
 * settings into the cycle screen, changes the cycle or a budget through its dialogs and
 * sub-screens, and then checks both the visible text and what was persisted. Persisted settings
 * are read back either from the cloud UserConfig row as a JSON string or from UserSettingStore.
 * The last test seeds the settings JSON directly and only checks how the budget overview renders
 * it.
 */
package com.quavatra.bill.module.settings.account.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.quavatra.bill.BillMainActivity;
import com.quavatra.bill.R;
import com.quavatra.bill.module.settings.account.AccountSettingActivity;
import com.quavatra.bill.module.settings.account.LedgerTesting;
import com.quavatra.bill.module.settings.account.UserSettingStore;
import com.quavatra.bill.module.settings.account.model.UserSettingModel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CycleSettingActivityTest {

    /**
     * Reaches the cycle screen the way a user does: Settings, then the account row, then the cycle
     * row. The account screen must be open first because the cycle row lives on it.
     */
    private static CycleSettingActivity openCycle(BillMainActivity main) {
        AccountSettingActivity account = LedgerTesting.openFromSettings(main, R.id.layoutAccount, AccountSettingActivity.class);
        account.findViewById(R.id.layoutCycle).performClick();
        return LedgerTesting.open(account, CycleSettingActivity.class);
    }

    /**
     * Reads the current text of a TextView on the given screen as a plain String, so it can be
     * compared with assertEquals.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void savedCycleAndTotalBudgetGoToTheCloudAndTheBillPage() throws Exception {
        BillMainActivity main = LedgerTesting.start();
        AVUser user = LedgerTesting.login("cycle");
        CycleSettingActivity cycle = openCycle(main);

        cycle.findViewById(R.id.layoutCycle).performClick();
        // Confirms the cycle dialog through its emptyrightButton. The two assertions below show
        // the resulting choice: the cycle is shown by month, starting on day 1.
        ShadowDialog.getLatestDialog().findViewById(R.id.emptyrightButton).performClick();
        assertEquals("按月展示", text(cycle, R.id.text_cycle));
        assertEquals("1号", text(cycle, R.id.text_start_day));
        // Budget display is switched on before the total-budget row is used, and the saved JSON
        // later shows it as showBudget=true.
        cycle.findViewById(R.id.layoutShowBudget).performClick();
        cycle.findViewById(R.id.layoutBudgetTotal).performClick();
        // Lets the main looper run so that the budget dialog is showing before getLatestDialog
        // picks it up.
        LedgerTesting.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit)).setText("2000");
        dialog.findViewById(R.id.submit).performClick();
        // tvRight saves the settings. The idle below lets the save finish before the test checks
        // the finishing state and the cloud row.
        cycle.findViewById(R.id.tvRight).performClick();
        LedgerTesting.idle();

        assertTrue(cycle.isFinishing());
        // Takes the first UserConfig row for this user. The saved settings live as one JSON string
        // in its usersettings field.
        AVObject config = new AVQuery<AVObject>("UserConfig").whereEqualTo("user", user).find().get(0);
        JSONObject saved = new JSONObject(config.getString("usersettings"));
        assertEquals(UserSettingModel.CYCLE_MONTH, saved.getInt("cycle"));
        // The total budget is stored as the string "2000", not as a number.
        assertEquals("2000", saved.getString("totalBudget"));
        assertTrue(saved.getBoolean("showBudget"));
        // With the budget shown, the title on the bill page switches to the remaining-budget
        // wording.
        assertEquals("预算剩余", ((TextView) main.getBillView().findViewById(R.id.tvYueTitle)).getText().toString());
    }

    @Test
    public void categoryBudgetIsAddedThenOpenedForEditing() {
        BillMainActivity main = LedgerTesting.start();
        LedgerTesting.login("classify");
        CycleSettingActivity cycle = openCycle(main);
        cycle.findViewById(R.id.layoutShowBudget).performClick();
        cycle.findViewById(R.id.layoutBudgetClassify).performClick();
        BudgetClassifyActivity classify = LedgerTesting.open(cycle, BudgetClassifyActivity.class);
        // A new user has no category budgets, so the empty-state text is visible.
        assertEquals(View.VISIBLE, classify.findViewById(R.id.text_no_data).getVisibility());

        classify.findViewById(R.id.addClassify).performClick();
        AddBudgetClassifyActivity add = LedgerTesting.open(classify, AddBudgetClassifyActivity.class);
        ((EditText) add.findViewById(R.id.money_edit)).setText("300");
        ExpandableListView list = (ExpandableListView) add.findViewById(R.id.list);
        // rows: selected header, available header, first available category
        list.getChildAt(2).performClick();
        add.findViewById(R.id.save).performClick();
        // Saving sets RESULT_OK on the add screen. Robolectric does not hand that result back to
        // the caller, so the next line delivers it to the category list by hand, which makes the
        // list reload.
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        shadowOf(classify).receiveResult(new Intent(classify, AddBudgetClassifyActivity.class), Activity.RESULT_OK, null);
        LedgerTesting.idle();

        UserSettingModel.BudgetClassifyBean bean = UserSettingStore.getSettings().list.get(0);
        assertEquals("300", bean.budget);
        assertEquals(1, bean.classify.size());
        // Only one category was picked, and that category's name also becomes the budget entry's
        // name.
        assertEquals(bean.classify.get(0), bean.name);
        RecyclerView rows = (RecyclerView) classify.findViewById(R.id.recyclerView);
        assertEquals(1, rows.getAdapter().getItemCount());
        // Tapping the single row opens the same add screen again, this time prefilled with the
        // stored amount of 300.
        rows.getChildAt(0).performClick();
        AddBudgetClassifyActivity edit = LedgerTesting.open(classify, AddBudgetClassifyActivity.class);
        assertEquals("300", text(edit, R.id.money_edit));
    }

    @Test
    public void budgetAmountsThatAreNoNumberAreRefused() {
        BillMainActivity main = LedgerTesting.start();
        LedgerTesting.login("no-number");
        CycleSettingActivity cycle = openCycle(main);
        cycle.findViewById(R.id.layoutShowBudget).performClick();
        cycle.findViewById(R.id.layoutBudgetTotal).performClick();
        LedgerTesting.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit)).setText(".");
        dialog.findViewById(R.id.submit).performClick();
        LedgerTesting.idle();
        assertEquals("金额格式有误", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals("未设置", text(cycle, R.id.text_total_budget));

        cycle.findViewById(R.id.layoutBudgetClassify).performClick();
        BudgetClassifyActivity classify = LedgerTesting.open(cycle, BudgetClassifyActivity.class);
        classify.findViewById(R.id.addClassify).performClick();
        AddBudgetClassifyActivity add = LedgerTesting.open(classify, AddBudgetClassifyActivity.class);
        ((EditText) add.findViewById(R.id.money_edit)).setText(".");
        ((ExpandableListView) add.findViewById(R.id.list)).getChildAt(2).performClick();
        add.findViewById(R.id.save).performClick();
        LedgerTesting.idle();
        assertEquals("金额格式有误", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
    }

    @Test
    public void budgetOverviewListsTheTotalAndEachCategoryBudget() throws Exception {
        BillMainActivity main = LedgerTesting.start();
        AVUser user = LedgerTesting.login("overview");
        // Seeds the stored settings directly instead of going through the screens. They hold a
        // total budget of 800 and one category budget of 500 for 餐饮.
        UserSettingStore.saveSettings(user, "{\"accountName\":\"默认账本\",\"accountColor\":0,\"cycle\":0,\"startDay\":1,"
                + "\"showBudget\":true,\"totalBudget\":\"800\",\"classify\":[{\"budget\":\"500\",\"name\":\"餐饮\","
                + "\"classify\":[\"餐饮\"],\"picIndex\":[1]}]}");
        AccountSettingActivity account = LedgerTesting.openFromSettings(main, R.id.layoutAccount, AccountSettingActivity.class);

        account.findViewById(R.id.layoutBudget).performClick();
        BudgetActivity budget = LedgerTesting.open(account, BudgetActivity.class);

        RecyclerView rows = (RecyclerView) budget.findViewById(R.id.recyclerView);
        // Two rows: the first holds the total budget (800) and the second holds the one category
        // budget.
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals("800", ((TextView) rows.getChildAt(0).findViewById(R.id.budget)).getText().toString());
        assertEquals("餐饮", ((TextView) rows.getChildAt(1).findViewById(R.id.name)).getText().toString());
    }
}
