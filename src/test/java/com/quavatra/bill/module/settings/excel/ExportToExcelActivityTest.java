/*
 * Drives the Excel export screen under Robolectric: each test starts the main activity, seeds
 * bills through DbUtils, opens ExportToExcelActivity from settings with LedgerTesting, clicks
 * through its dialogs and reads back the workbook at export/bill.xls under AppConfig.deviceId with
 * jxl. Membership is granted or withdrawn by writing a vip_ record holding an expire time into
 * AppHelper storage, and the refusal test shows export checks it before any file appears. An
 * export counts as finished once the excelText label reads 已存在, so workbook reads wait for that
 * label first. The last test carries the exported file on to ExcelYunActivity for backup, listing
 * and removal.
 */
package com.quavatra.bill.module.settings.excel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.quavatra.base.db.DbUtils;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.AppHelper;
import com.quavatra.bill.BillMainActivity;
import com.quavatra.bill.R;
import com.quavatra.bill.module.bill.model.AccountModel;
import com.quavatra.bill.module.bill.model.BillModel;
import com.quavatra.bill.module.settings.account.LedgerTesting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;

import jxl.Sheet;
import jxl.Workbook;

@RunWith(RobolectricTestRunner.class)
public class ExportToExcelActivityTest {

    /**
     * One day in milliseconds, used to push VIP expiry and bill times a day or two away from now.
     */
    private static final long DAY = 24L * 3600 * 1000;

    /**
     * Saves one bill straight to the local database; a null account puts it in the default ledger,
     * which the assertions read from the 默认账本 sheet, and the assertions treat type 0 as 支出 and
     * type 1 as 收入.
     */
    private static void bill(AccountModel account, int type, float value, long time) {
        BillModel bill = new BillModel();
        bill.name = "工资";
        bill.type = type;
        bill.value = value;
        bill.time = time;
        bill.account = account;
        DbUtils.create(bill);
    }

    /** Logs in, grants VIP by writing the local VIP record, and exports the default ledger. */
    private static ExportToExcelActivity exportAsVip(BillMainActivity main) throws Exception {
        AVUser user = LedgerTesting.login("excel");
        // The VIP record is JSON with an expire time in epoch milliseconds; one day ahead keeps
        // membership valid for the whole test.
        AppHelper.putString("vip_" + user.getObjectId(), "{\"expire\":" + (System.currentTimeMillis() + DAY) + "}");
        AccountModel travel = new AccountModel();
        travel.name = "旅行";
        DbUtils.create(travel);
        long now = System.currentTimeMillis();
        // Default ledger gets a 30 expense now and a 100 income two days back; the travel bill
        // goes to a second ledger that the default export leaves out.
        bill(null, 0, 30, now);
        bill(null, 1, 100, now - 2 * DAY);
        bill(travel, 0, 50, now);
        ExportToExcelActivity screen = LedgerTesting.openFromSettings(main, R.id.layoutExcel, ExportToExcelActivity.class);

        screen.findViewById(R.id.export).performClick();
        // Confirms the ledger-choice dialog without ticking anything extra, so only the default
        // ledger is exported.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvOk).performClick();
        // The export runs off the UI thread; the label switching to 已存在 is the only completion
        // signal, so the caller must not open the file before this returns.
        LedgerTesting.waitFor(() -> "已存在".equals(((TextView) screen.findViewById(R.id.excelText)).getText().toString()));
        return screen;
    }

    @Test
    public void exportRefusedWithoutLoginOrVip() {
        BillMainActivity main = LedgerTesting.start();
        bill(null, 0, 30, System.currentTimeMillis());
        ExportToExcelActivity screen = LedgerTesting.openFromSettings(main, R.id.layoutExcel, ExportToExcelActivity.class);
        screen.findViewById(R.id.export).performClick();
        LedgerTesting.idle();
        // First refusal: no user is logged in yet, so the screen answers with a toast instead of a
        // dialog.
        assertEquals("您还没有登录，请先登录", ShadowToast.getTextOfLatestToast());

        AVUser user = LedgerTesting.login("no-vip");
        screen.findViewById(R.id.export).performClick();
        assertEquals("您还不是会员，请先升级成会员后才可以使用导出功能。",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Same record shape as a valid VIP, but expired one day ago, which must give the expired
        // message rather than the not-a-member one.
        AppHelper.putString("vip_" + user.getObjectId(), "{\"expire\":" + (System.currentTimeMillis() - DAY) + "}");
        screen.findViewById(R.id.export).performClick();
        assertEquals("您的会员已过期，升级后才可以使用导出功能。",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // None of the three refused attempts may leave a workbook behind.
        assertFalse(new File(AppConfig.deviceId + "export/bill.xls").exists());
    }

    @Test
    public void vipExportWritesTheChosenLedgerToAWorkbook() throws Exception {
        BillMainActivity main = LedgerTesting.start();
        exportAsVip(main);

        Workbook book = Workbook.getWorkbook(new File(AppConfig.deviceId + "export/bill.xls"));
        // Only one sheet exists because the travel ledger was not ticked in the dialog.
        assertEquals(1, book.getNumberOfSheets());
        Sheet sheet = book.getSheet("默认账本");
        // Row 0 is the header; bill rows follow from row 1, with the column 1 type text checked
        // for the expense and the income.
        assertEquals("日期", sheet.getCell(0, 0).getContents());
        assertEquals("支出", sheet.getCell(1, 1).getContents());
        assertEquals("收入", sheet.getCell(1, 2).getContents());
        // With two bill rows the balance lands on row 4; worked out as income 100 minus expense 30
        // it gives 70, formatted the same way the app formats floats.
        assertEquals("余额", sheet.getCell(0, 4).getContents());
        assertEquals(AppHelper.formatFloat(70), sheet.getCell(1, 4).getContents());
        // The chosen ledger is remembered in storage as a slash-prefixed name for the next export.
        assertEquals("/默认账本", AppHelper.getString("bill_account"));
    }

    @Test
    public void rangeExportBoundsEveryLedgerSheetByWholeDays() throws Exception {
        BillMainActivity main = LedgerTesting.start();
        AVUser user = LedgerTesting.login("excel");
        AppHelper.putString("vip_" + user.getObjectId(), "{\"expire\":" + (System.currentTimeMillis() + DAY) + "}");
        AccountModel travel = new AccountModel();
        travel.name = "旅行";
        DbUtils.create(travel);
        ExportToExcelActivity screen = LedgerTesting.openFromSettings(main, R.id.layoutExcel, ExportToExcelActivity.class);

        // custom range: the start wheel one year back, the end left at today
        screen.findViewById(R.id.layoutDate).performClick();
        // Item 1 of the range menu is the custom range, which opens the two-sided date picker.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Dialog picker = ShadowDialog.getLatestDialog();
        View year = picker.findViewById(R.id.year);
        // One wheel row is 36 dp; converted to pixels by the display density, dragging the year
        // wheel down by it moves the start back one year.
        float step = 36 * screen.getResources().getDisplayMetrics().density;
        year.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        year.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, step, 0));
        year.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, step, 0));
        // The title shows the picked start as year-month-day separated by dashes, read back so the
        // test does not have to recompute it.
        String[] from = ((TextView) picker.findViewById(R.id.leftButtonForDatePickerTitle)).getText().toString().split("-");
        picker.findViewById(R.id.rightButtonForDatePicker).performClick();

        Calendar day = Calendar.getInstance();
        // clear() drops the current time fields, so firstDay is local midnight of the start date.
        day.clear();
        day.set(Integer.parseInt(from[0]), Integer.parseInt(from[1]) - 1, Integer.parseInt(from[2]));
        long firstDay = day.getTimeInMillis();
        day = Calendar.getInstance();
        // Today's local midnight; the range ends here, so a bill five hours into today falls
        // outside it.
        day.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        day.set(Calendar.MILLISECOND, 0);
        long hour = 3600 * 1000;
        // Both in-range bills sit a few hours after the start midnight, proving the start day
        // counts as a whole day.
        bill(null, 0, 10, firstDay + 10 * hour);
        bill(null, 0, 20, day.getTimeInMillis() + 5 * hour); // the end day is left out
        bill(travel, 0, 30, firstDay + 8 * hour);

        screen.findViewById(R.id.export).performClick();
        Dialog accounts = ShadowDialog.getLatestDialog();
        ViewGroup ledgers = (ViewGroup) accounts.findViewById(R.id.layoutAccount);
        // Child 1 of the ledger list is the travel ledger; ticking its box adds a second sheet to
        // the export.
        ledgers.getChildAt(1).findViewById(R.id.cbAccount).performClick();
        accounts.findViewById(R.id.tvOk).performClick();
        LedgerTesting.waitFor(() -> "已存在".equals(((TextView) screen.findViewById(R.id.excelText)).getText().toString()));

        // one bill on each sheet, whichever sheet is written first
        Workbook book = Workbook.getWorkbook(new File(AppConfig.deviceId + "export/bill.xls"));
        // Each sheet has one bill, so the balance is on row 3: the default ledger shows minus 10
        // because the 20 bill dated today is excluded, and travel shows minus 30.
        assertEquals(AppHelper.formatFloat(-10), book.getSheet("默认账本").getCell(1, 3).getContents());
        assertEquals(AppHelper.formatFloat(-30), book.getSheet("旅行").getCell(1, 3).getContents());
    }

    /** Drags a picker wheel by dy pixels: down turns it to earlier values. */
    private static void turn(View wheel, float dy) {
        // Down at y 500, move by dy, up at the same point; starting at 500 leaves room for a
        // negative dy dragging upward.
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 500, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 500 + dy, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 500 + dy, 0));
    }

    @Test
    public void customRangeKeepsEachSidesOwnDate() {
        BillMainActivity main = LedgerTesting.start();
        ExportToExcelActivity screen = LedgerTesting.openFromSettings(main, R.id.layoutExcel, ExportToExcelActivity.class);
        screen.findViewById(R.id.layoutDate).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Dialog picker = ShadowDialog.getLatestDialog();
        float step = 36 * screen.getResources().getDisplayMetrics().density;
        turn(picker.findViewById(R.id.year), step); // start: a year back
        // Releasing a touch on the right title switches the picker to editing the end date, so the
        // next turn moves only that side.
        picker.findViewById(R.id.rightButtonForDatePickerTitle)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        turn(picker.findViewById(R.id.year), -step); // end: a year ahead
        picker.findViewById(R.id.rightButtonForDatePicker).performClick();

        // Both sides keep today's month and day, differing only by the year on each side.
        Calendar c = Calendar.getInstance();
        int y = c.get(Calendar.YEAR), m = c.get(Calendar.MONTH) + 1, d = c.get(Calendar.DAY_OF_MONTH);
        assertEquals((y - 1) + "年" + m + "月" + d + "日 - " + (y + 1) + "年" + m + "月" + d + "日",
                ((TextView) screen.findViewById(R.id.dateText)).getText().toString());
    }

    @Test
    public void exportedWorkbookIsBackedUpListedAndDeleted() throws Exception {
        BillMainActivity main = LedgerTesting.start();
        ExportToExcelActivity export = exportAsVip(main);
        // The cloud-backup entry opens ExcelYunActivity with the workbook just written.
        export.findViewById(R.id.layoutYun).performClick();
        ExcelYunActivity yun = LedgerTesting.open(export, ExcelYunActivity.class);

        // Uploading creates one YunBill record, which then shows as the single list row.
        yun.findViewById(R.id.yun).performClick();
        ListView list = (ListView) yun.findViewById(R.id.lvYun);
        LedgerTesting.waitFor(() -> list.getAdapter().getCount() == 1);
        AVObject backup = new AVQuery<AVObject>("YunBill").find().get(0);
        assertEquals("默认账本", backup.getString("account"));
        // The stored link points at the uploaded .xls file, and the record keeps the ledger name
        // it came from.
        assertTrue(backup.getString("url").endsWith(".xls"));

        // Long-pressing row 0 opens an item menu whose first entry removes the backup.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        LedgerTesting.idle();
        assertEquals(0, list.getAdapter().getCount());
        // The record is still returned by the query, only flagged with delete set to 1, while the
        // list drops it.
        assertEquals(1, new AVQuery<AVObject>("YunBill").find().get(0).getInt("delete"));
    }
}
