package com.quavatra.bill.module.settings.excel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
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

import jxl.Sheet;
import jxl.Workbook;

@RunWith(RobolectricTestRunner.class)
public class ExportToExcelActivityTest {

    private static final long DAY = 24L * 3600 * 1000;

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
        AppHelper.putString("vip_" + user.getObjectId(), "{\"expire\":" + (System.currentTimeMillis() + DAY) + "}");
        AccountModel travel = new AccountModel();
        travel.name = "旅行";
        DbUtils.create(travel);
        long now = System.currentTimeMillis();
        bill(null, 0, 30, now);
        bill(null, 1, 100, now - 2 * DAY);
        bill(travel, 0, 50, now);
        ExportToExcelActivity screen = LedgerTesting.openFromSettings(main, R.id.layoutExcel, ExportToExcelActivity.class);

        screen.findViewById(R.id.export).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvOk).performClick();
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
        assertEquals("您还没有登录，请先登录", ShadowToast.getTextOfLatestToast());

        AVUser user = LedgerTesting.login("no-vip");
        screen.findViewById(R.id.export).performClick();
        assertEquals("您还不是会员，请先升级成会员后才可以使用导出功能。",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        AppHelper.putString("vip_" + user.getObjectId(), "{\"expire\":" + (System.currentTimeMillis() - DAY) + "}");
        screen.findViewById(R.id.export).performClick();
        assertEquals("您的会员已过期，升级后才可以使用导出功能。",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(new File(AppConfig.deviceId + "export/bill.xlsx").exists());
    }

    @Test
    public void vipExportWritesTheChosenLedgerToAWorkbook() throws Exception {
        BillMainActivity main = LedgerTesting.start();
        exportAsVip(main);

        Workbook book = Workbook.getWorkbook(new File(AppConfig.deviceId + "export/bill.xlsx"));
        assertEquals(1, book.getNumberOfSheets());
        Sheet sheet = book.getSheet("默认账本");
        assertEquals("日期", sheet.getCell(0, 0).getContents());
        assertEquals("支出", sheet.getCell(1, 1).getContents());
        assertEquals("收入", sheet.getCell(1, 2).getContents());
        assertEquals("余额", sheet.getCell(0, 4).getContents());
        assertEquals(AppHelper.formatFloat(70), sheet.getCell(1, 4).getContents());
        assertEquals("/默认账本", AppHelper.getString("bill_account"));
    }

    @Test
    public void exportedWorkbookIsBackedUpListedAndDeleted() throws Exception {
        BillMainActivity main = LedgerTesting.start();
        ExportToExcelActivity export = exportAsVip(main);
        export.findViewById(R.id.layoutYun).performClick();
        ExcelYunActivity yun = LedgerTesting.open(export, ExcelYunActivity.class);

        yun.findViewById(R.id.yun).performClick();
        ListView list = (ListView) yun.findViewById(R.id.lvYun);
        LedgerTesting.waitFor(() -> list.getAdapter().getCount() == 1);
        AVObject backup = new AVQuery<AVObject>("YunBill").find().get(0);
        assertEquals("默认账本", backup.getString("account"));
        assertTrue(backup.getString("url").endsWith(".xlsx"));

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        LedgerTesting.idle();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(1, new AVQuery<AVObject>("YunBill").find().get(0).getInt("delete"));
    }
}
