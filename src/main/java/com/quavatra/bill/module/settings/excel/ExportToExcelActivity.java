/*
 * Builds an Excel workbook of bill records for the export screen, then lets the user open it,
 * share it or go to cloud backup. Tapping export runs showAccountSelect, which either shows a
 * checkbox dialog that fills selectedAccounts or, when no custom accounts exist, exports at once;
 * both paths end in exportToExcel with a display date and a slash-joined account label.
 * exportToExcel checks membership, then on a TaskExecutor task queries bills per selected account
 * (or all bills), writes a sheet for each and saves bill.xls in the export folder built from
 * AppConfig.deviceId. The date picker stores the range bounds and switches dateText's tag from "0"
 * to "1", and that tag decides whether the queries are limited by time. Open and share both use
 * the same fixed bill.xls path.
 */
package com.quavatra.bill.module.settings.excel;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVUser;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.quavatra.base.listener.DebouncedClickListener;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.AppHelper;
import com.quavatra.base.util.DrawableUtils;
import com.quavatra.base.util.TaskExecutor;
import com.quavatra.base.util.ToastUtil;
import com.quavatra.base.util.UiUtil;
import com.quavatra.base.db.DbUtils;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.view.WarpLinearLayout;
import com.quavatra.bill.AppContext;
import com.quavatra.bill.R;
import com.quavatra.bill.module.bill.account.AccountManager;
import com.quavatra.bill.module.bill.adapter.PagedBillAdapter;
import com.quavatra.bill.module.bill.model.AccountModel;
import com.quavatra.bill.module.bill.model.BillModel;
import com.quavatra.bill.module.chart.ChartTimePopup;
import com.quavatra.bill.vip.VipDialog;
import com.quavatra.bill.vip.VipManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/**
 * 导出excel
 */

public class ExportToExcelActivity extends BaseSwipeBackActivity implements View.OnClickListener {
    /**
     * Views for the export screen; the status text reflects whether bill.xls already exists under
     * the export folder.
     */
    private ImageView backButton;
    private LinearLayout dateLayout;
    private TextView dateText;
    private TextView exportButton;
    private LinearLayout shareLayout;
    private LinearLayout openExcelLayout;
    private TextView excelStatusText;

    /**
     * Written by the month picker, and set to -1 when a range is chosen; the export path in this
     * class reads the range fields and the tag instead.
     */
    private int selectedMonth = AppContext.month;
    private int selectedYear = AppContext.year;
    /**
     * Range bounds with 0-based months (Calendar style), set only by onRangeSelected; they are
     * read only while dateText's tag is "1".
     */
    private int startYear, startDay, startMonth, endYear, endDay, endMonth;//时间范围

    /**
     * Recreated on each export inside the worker task, which writes and closes it there.
     */
    private WritableWorkbook workbook;
    /**
     * Created once and reused; each showAccountSelect call gives it a newly inflated layout.
     */
    private Dialog accountDialog = null;
    /**
     * Keyed by account name, so accounts that share a name take a single entry. A fresh map is
     * made each time the export button runs showAccountSelect, and exportToExcel reads it to
     * decide between per-account sheets and the single all-bills sheet.
     */
    private HashMap<String, AccountModel> selectedAccounts;
    private Context activityContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so the checkbox listeners can resolve colours through ContextCompat.
        activityContext = this;
        setContentView(R.layout.activity_export_to_excel);
        // initViews must run first, because initListeners attaches this activity to the view
        // fields it fills.
        initViews();
        initListeners();
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.imgBack);
        exportButton = (TextView) findViewById(R.id.export);

        dateLayout = (LinearLayout) findViewById(R.id.layoutDate);
        dateLayout.setBackgroundDrawable(DrawableUtils.createBackground(Color.WHITE, 0xFFE0E0E0));
        openExcelLayout = (LinearLayout) findViewById(R.id.layoutOpenExcel);
        openExcelLayout.setBackgroundDrawable(DrawableUtils.createBackground(Color.WHITE, 0xFFE0E0E0));
        shareLayout = (LinearLayout) findViewById(R.id.layoutShare);
        shareLayout.setBackgroundDrawable(DrawableUtils.createBackground(Color.WHITE, 0xFFE0E0E0));
        dateText = (TextView) findViewById(R.id.dateText);
        // Tag "0" means no range was picked, so the export queries every bill; onRangeSelected
        // changes it to "1".
        dateText.setTag("0");


        excelStatusText = (TextView) findViewById(R.id.excelText);
        // The status label shows whether a previous export left bill.xls at this path; the worker
        // task repeats this same check when it finishes.
        File excel = new File(AppConfig.deviceId + "export/bill.xls");
        if (excel.exists()) {
            excelStatusText.setText("已存在");
            excelStatusText.setTextColor(0xFF6CD59D);
        } else {
            excelStatusText.setText("未生成excel");
            excelStatusText.setTextColor(getResources().getColor(R.color.main_text_color_gray));
        }
    }

    private void initListeners() {
        // All clicks go to the one onClick below, which dispatches by view identity.
        backButton.setOnClickListener(this);
        exportButton.setOnClickListener(this);
        dateLayout.setOnClickListener(this);
        openExcelLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        // This view has no field, so onClick matches it by id.
        findViewById(R.id.layoutYun).setOnClickListener(this);
    }

    private void showAccountSelect() {
        // Reset on every export tap, so earlier dialog choices do not carry over.
        selectedAccounts = new HashMap<>();
        final List<AccountModel> accounts = AccountManager.getAllAccounts();
        if (accounts != null && accounts.size() > 0) {//有自定义账本
            //加一个默认账本
            AccountModel model = new AccountModel();
            model.name = "默认账本";
            // Inserted at index 0 of the list returned by AccountManager, so checkbox index 0 is
            // always this placeholder.
            accounts.add(0, model);

            if (accountDialog == null) {
                accountDialog = new Dialog(this);
            }
            // A new layout is inflated on each call, so the checkboxes are rebuilt from the
            // current account list.
            View layout = LayoutInflater.from(this).inflate(R.layout.view_account_select, null);
            WarpLinearLayout container = (WarpLinearLayout) layout.findViewById(R.id.layoutAccount);
            TextView tvCancel = (TextView) layout.findViewById(R.id.tvCancel);
            TextView tvOk = (TextView) layout.findViewById(R.id.tvOk);
            tvCancel.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSafeClick(View v) {
                    // Cancel empties the selection, so nothing from this dialog reaches the next
                    // export.
                    if (selectedAccounts != null) {
                        selectedAccounts.clear();
                    }
                    accountDialog.dismiss();
                }
            });
            tvOk.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSafeClick(View v) {
                    // At least one account must stay checked before export can start.
                    if (selectedAccounts != null && selectedAccounts.size() == 0) {
                        ToastUtil.showShortToast("请至少选择一个账本");
                        return;
                    }
                    String date = "";
                    String accountNames = "";
                    // The tag picks the date label: "0" gives today's date from AppContext, "1"
                    // gives the stored range with months shifted to 1-based, so startMonth 2 is
                    // shown as 3.
                    String chooseType = dateText.getTag().toString();
                    if ("0".equals(chooseType)) {
                        date = AppContext.year + "/" + (AppContext.month + 1) + "/" + AppContext.dayOfMonth;
                    } else if ("1".equals(chooseType)) {
                        date = startYear + "/" + (startMonth + 1) + "/" + startDay + " - " + endYear + "/" + (endMonth + 1) + "/" + endDay;
                    }

                    // Builds a label such as "/A/B" in HashMap iteration order; exportToExcel
                    // saves it under bill_account after a successful write.
                    for (Iterator<Map.Entry<String, AccountModel>> it = selectedAccounts.entrySet().iterator(); it.hasNext(); ) {
                        Map.Entry<String, AccountModel> accountModelEntry = it.next();
                        accountNames += "/" + accountModelEntry.getKey();
                    }

                    exportToExcel(date, accountNames);
                    accountDialog.dismiss();
                }
            });
            for (int i = 0; i < accounts.size(); i++) {
                String accountName = accounts.get(i).name;
                View itemLayout = LayoutInflater.from(this).inflate(R.layout.view_account_select_item, null);
                final CheckBox checkBox = (CheckBox) itemLayout.findViewById(R.id.cbAccount);
                checkBox.setTag(i);
                // The placeholder starts checked and already in the map, so pressing OK without
                // changes exports only unassigned bills.
                if (i == 0) {//默认账本
                    selectedAccounts.put(accountName, accounts.get(i));//加一个默认账本
                    checkBox.setChecked(true);
                    checkBox.setTextColor(ContextCompat.getColor(activityContext, R.color.white));
                } else {
                    // The map is new at this point, so this removal only matters when a custom
                    // account has the placeholder's name.
                    selectedAccounts.remove(accountName);
                    checkBox.setChecked(false);
                    checkBox.setTextColor(ContextCompat.getColor(activityContext, R.color.font_color));
                }
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The tag holds the list index, which maps the checkbox back to its
                        // AccountModel in accounts.
                        int position = Integer.parseInt(checkBox.getTag().toString());
                        if (isChecked) {
                            selectedAccounts.put(accounts.get(position).name, accounts.get(position));
                            checkBox.setTextColor(ContextCompat.getColor(activityContext, R.color.white));
                        } else {
                            selectedAccounts.remove(accounts.get(position).name);
                            checkBox.setTextColor(ContextCompat.getColor(activityContext, R.color.font_color));
                        }
                    }
                });
                checkBox.setText(accountName);
                container.addView(itemLayout);
            }
            accountDialog.setContentView(layout);
            accountDialog.show();
            // The width is set after show(): the screen width minus 100dp, with the dialog
            // centred.
            WindowManager.LayoutParams params = accountDialog.getWindow().getAttributes();
            params.gravity = Gravity.CENTER;
            params.width = AppConfig.screenWidth - UiUtil.dpToPx(100.0F);
            accountDialog.onWindowAttributesChanged(params);
        } else {//没有自定义账本，直接导出
            // With no custom accounts, selectedAccounts stays empty, so exportToExcel takes its
            // single-sheet branch over all bills.
            String date = "";
            String chooseType = dateText.getTag().toString();
            if ("0".equals(chooseType)) {
                date = AppContext.year + "/" + (AppContext.month + 1) + "/" + AppContext.dayOfMonth;
            } else if ("1".equals(chooseType)) {
                date = startYear + "/" + (startMonth + 1) + "/" + startDay + " - " + endYear + "/" + (endMonth + 1) + "/" + endDay;
            }
            // The account label is fixed to the placeholder name, since only the one sheet is
            // produced.
            exportToExcel(date, "/默认账本");
        }
    }


    @Override
    public void onClick(View view) {
        if (view == backButton) {
            finish();
        } else if (view == exportButton) {
            showAccountSelect();
        } else if (view == dateLayout) {
            // The popup reports either a month or a range; only a range changes what the export
            // queries.
            ChartTimePopup.showRangePicker(dateLayout, new ChartTimePopup.OnTimeSelectListener() {

                @Override
                public void onMonthSelected(int year, int month) {
                    // Month selection leaves dateText's tag unchanged, so the export keeps its
                    // current query mode.
                    selectedYear = year;
                    selectedMonth = month;
                }

                @Override
                public void onRangeSelected(int startY, int startM, int startD, int endY, int endM, int endD) {
                    // Dates are compared as yyyymmdd-style keys: with equal years, day 9 to day 10
                    // of the same month gives …0309 < …0310 and passes, while the same start and
                    // end day gives equal keys and is rejected.
                    if (startY * 10000 + startM * 100 + startD >= endY * 10000 + endM * 100 + endD) {
                        ToastUtil.showShortToast("结束时间必须大于开始时间");
                        return;
                    }
                    selectedYear = -1;
                    startYear = startY;
                    // The picker months are 1-based and Calendar months are 0-based, so one is
                    // subtracted here; the label below still uses the 1-based startM and endM.
                    startMonth = startM - 1;
                    startDay = startD;
                    endYear = endY;
                    endMonth = endM - 1;
                    endDay = endD;

                    // Switching the tag to "1" makes the next export query by time range.
                    dateText.setTag("1");
                    dateText.setText(startYear + "年" + startM + "月" + startDay + "日 - " + endYear + "年" + endM + "月"
                            + endDay + "日");
                }
            });
        } else if (view == openExcelLayout) {
            // The URI handed to the viewer points at the exported bill.xls.
            File excel = new File(AppConfig.deviceId + "export/bill.xls");
            // Only a file left by an earlier export can be opened.
            if (!excel.exists()) {
                ToastUtil.showShortToast("文件不存在");
                return;
            }

            Intent webIntent = new Intent(Intent.ACTION_VIEW);
            webIntent.addCategory(Intent.CATEGORY_DEFAULT);
            webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Uri uriForFile;
            // From Marshmallow onward, a FileProvider content URI under the package name plus
            // ".fileprovider" is used; older versions pass a plain file URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                uriForFile = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", excel);
            } else {
                uriForFile = Uri.fromFile(excel);
            }

            // Lets the receiving viewer read the content URI without its own storage permission.
            webIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            String type = "application/vnd.ms-excel";
            webIntent.setDataAndType(uriForFile, type);
            try {
                startActivity(webIntent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                String path = AppConfig.deviceId + "export/";
                ToastUtil.showShortToast("没有可以打开Excel文件的程序，请至:" + path + "文件夹下查看");
            }
        } else if (view == shareLayout) {
            // Sharing needs a logged-in AVUser, while opening the file does not.
            if (AVUser.getCurrentUser() == null) {
                ToastUtil.showShortToast("登录后才可以使用该功能");
                return;
            }
            shareExcelFile(this, new File(AppConfig.deviceId + "export/bill.xls"));
        } else if (view.getId() == R.id.layoutYun) {
            // 云端备份
            startActivity(new Intent(this, ExcelYunActivity.class));
        }
    }

    /**
     * Shares any existing file through the system chooser; it is static and takes a Context, so it
     * can be called from outside this activity.
     */
    public static void shareExcelFile(Context context, File shareFile) {
        if (shareFile == null || !shareFile.exists()) {
            ToastUtil.showShortToast("excel文件不存在");
            return;
        }
        // The MIME type comes from getMimeType, which falls back to the wildcard when the
        // retriever cannot read the file.
        String type = getMimeType(shareFile.getAbsolutePath());
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        Uri uri;
        // The content-URI switch happens at Nougat here, not at Marshmallow as in the open branch,
        // and the authority is built from AppConfig.packageName.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, AppConfig.packageName + ".fileprovider", shareFile);
        } else {
            uri = Uri.fromFile(shareFile);
        }
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.setType(type);
        // setFlags replaces any earlier flags, so the read grant is added after it.
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(shareIntent, "分享文件"));
    }


    /**
     * 通过MediaMetadataRetriever读取文件的MIME类型，读取失败时返回"*&#47;*"。
     *
     * @param filePath 文件路径
     */
    private static String getMimeType(String filePath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // A null path skips the retriever and keeps the wildcard.
        String type = "*/*";
        if (filePath != null) {
            try {
                retriever.setDataSource(filePath);
                type = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            } catch (IllegalStateException e) {
                return "*/*";
            } catch (IllegalArgumentException e) {
                return "*/*";
            } catch (RuntimeException e) {
                return "*/*";
            }
        }
        return type;
    }

    /**
     * Takes the display date and account label only to save them after a successful write; what
     * gets queried comes from selectedAccounts, dateText's tag and the range fields.
     */
    private void exportToExcel(final String date, final String accountNames) {
        //vip检查
        if (VipManager.checkVipStatus(AVUser.getCurrentUser()) != 0) {
            if (AVUser.getCurrentUser() == null) {
                ToastUtil.showShortToast("您还没有登录，请先登录");
            } else {
                String tipMsg = "您还不是会员，请先升级成会员后才可以使用导出功能。";
                if (VipManager.checkVipStatus(AVUser.getCurrentUser()) == 2) {
                    tipMsg = "您的会员已过期，升级后才可以使用导出功能。";
                }
                VipDialog.showVipDialog(this, tipMsg);
            }
            return;
        }

        // Collects every sheet's rows only to decide at the end whether anything is worth writing.
        final List<BillModel> exportBills = new ArrayList<>();
        // The loading indicator is shown before the task starts and is hidden on both the success
        // and the exception path inside it.
        showLoading("正在导出...");
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final String filePath = AppConfig.deviceId + "export/";
                File file = new File(filePath);
                // The export folder is created on demand, because createWorkbook needs its parent
                // directory.
                if (!file.exists()) {
                    file.mkdirs();
                }
                try {
                    // These fields are cleared on the shared calendar. The later set(year, month,
                    // day) calls change only date fields, so both range bounds reuse these cleared
                    // time fields. The per-account branch clears them again for each sheet.
                    AppContext.calendar.set(Calendar.HOUR_OF_DAY, 0);// 小时
                    AppContext.calendar.set(Calendar.MINUTE, 0);// 分钟
                    AppContext.calendar.set(Calendar.SECOND, 0);// 秒
                    AppContext.calendar.set(Calendar.MILLISECOND, 0);// 毫秒

                    String absoluteFilePath = filePath + "bill.xls";
                    File xlsFile = new File(absoluteFilePath);
                    // The workbook is always created at the same path, bill.xls, replacing the
                    // previous export.
                    workbook = Workbook.createWorkbook(xlsFile);

                    //每个账本生成sheet
                    if (selectedAccounts != null && selectedAccounts.size() > 0) {
                        for (Map.Entry<String, AccountModel> accountModelEntry : selectedAccounts.entrySet()) {
                            String accountName = accountModelEntry.getKey();
                            // Every sheet is inserted at index 0, so the account handled last ends
                            // up as the first tab.
                            WritableSheet sheet = workbook.createSheet(accountName, 0);

                            List<BillModel> todayBills = null;
                            String chooseType = dateText.getTag().toString();
                            // Tag "0" exports all of the account's bills, newest first, since
                            // orderBy with false sorts time in descending order.
                            if ("0".equals(chooseType)) {//未选时间范围，查全部
                                QueryBuilder<BillModel, ?> billQuery = DbUtils.queryBuilder(BillModel.class);
                                Where<BillModel, ?> where = billQuery.where();
                                if ("默认账本".equals(accountModelEntry.getValue().name)) {
                                    where.isNull("account");
                                } else {
                                    where.eq("account", accountModelEntry.getValue());
                                }
                                todayBills = billQuery.orderBy("time", false).query();
                            } else if ("1".equals(chooseType)) {//按时间范围查
                                // The time fields are reset explicitly on each pass, because the
                                // row loop of the previous account moved the shared calendar to
                                // bill timestamps.
                                AppContext.calendar.set(Calendar.MILLISECOND, 0);
                                AppContext.calendar.set(startYear, startMonth, startDay, 0, 0, 0);
                                long startTime = AppContext.calendar.getTimeInMillis();
                                AppContext.calendar.set(endYear, endMonth, endDay, 0, 0, 0);
                                long endTime = AppContext.calendar.getTimeInMillis();

                                QueryBuilder<BillModel, ?> billQuery = DbUtils.queryBuilder(BillModel.class);
                                Where<BillModel, ?> where = billQuery.where();
                                where.between("time", startTime, endTime - 1);
                                where.and();
                                if ("默认账本".equals(accountModelEntry.getValue().name)) {
                                    where.isNull("account");
                                } else {
                                    where.eq("account", accountModelEntry.getValue());
                                }
                                todayBills = billQuery.orderBy("time", false).query();
                            }
                            exportBills.addAll(todayBills);

                            // An account with no bills keeps its empty sheet in the workbook but
                            // gets no header or rows.
                            if (todayBills == null || todayBills.size() == 0) {
                                continue;
                            }
                            // 列头
                            sheet.addCell(new Label(0, 0, "日期"));
                            sheet.addCell(new Label(1, 0, "收入/支出"));
                            sheet.addCell(new Label(2, 0, "金额"));
                            sheet.addCell(new Label(3, 0, "类别"));
                            sheet.addCell(new Label(4, 0, "备注"));

                            // Expenses (type 0) subtract and every other type adds, so an expense
                            // of 10 and an income of 25 leave a balance of 15.
                            float balance = 0;
                            int start = 1;
                            for (int i = 0; i < todayBills.size(); i++) {
                                BillModel billModel = todayBills.get(i);
                                // The shared calendar is reused to format each bill's timestamp as
                                // a year/month/day label.
                                AppContext.calendar.setTimeInMillis(billModel.time);
                                String calendarString = AppContext.calendar.get(Calendar.YEAR) + "年"
                                        + (AppContext.calendar.get(Calendar.MONTH) + 1) + "月"
                                        + AppContext.calendar.get(Calendar.DAY_OF_MONTH) + "日";
                                if (billModel.type == 0) {
                                    balance -= billModel.value;
                                } else {
                                    balance += billModel.value;
                                }
                                sheet.addCell(new Label(0, i + 1, calendarString));
                                sheet.addCell(new Label(1, i + 1, billModel.type == 0 ? "支出" : "收入"));
                                sheet.addCell(new Label(2, i + 1, AppHelper.formatFloat(billModel.value)));
                                String categoryName = billModel.name;
                                // For bills with the default icon, the category column shows the
                                // built-in type name from type and nameIndex instead of the stored
                                // name.
                                if (PagedBillAdapter.isDefaultIcon(billModel)) {
                                    categoryName = PagedBillAdapter.getTypeName(billModel.type, billModel.nameIndex);
                                }
                                sheet.addCell(new Label(3, i + 1, categoryName));
                                sheet.addCell(new Label(4, i + 1, billModel.extra));

                                //合并单元格:竖向
                                if (i > 0) {
                                    BillModel preBillModel = todayBills.get(i - 1);
                                    if (!PagedBillAdapter.isSameDay(preBillModel.time, billModel.time)) {
                                        sheet.mergeCells(0, start, 0, i);
                                        start = i + 1;
                                    }
                                }
                            }

                            //余额
                            sheet.addCell(new Label(0, todayBills.size() + 2, "余额"));
                            sheet.addCell(new Label(1, todayBills.size() + 2, AppHelper.formatFloat(balance)));
                        }
                    } else {
                        // Without a selection, one sheet holds bills from every account, with no
                        // account filter.
                        WritableSheet sheet = workbook.createSheet("默认账本", 0);

                        List<BillModel> todayBills = null;
                        int chooseType = Integer.parseInt(dateText.getTag().toString());
                        if (chooseType == 0) {//未选时间范围，查全部
                            todayBills = DbUtils.queryBuilder(BillModel.class).orderBy("time", false).query();
                        } else if (chooseType == 1) {//按时间范围查
                            // This set changes only the date fields and keeps the cleared time
                            // fields from the start of the task.
                            AppContext.calendar.set(startYear, startMonth, startDay);
                            long startTime = AppContext.calendar.getTimeInMillis();
                            AppContext.calendar.set(endYear, endMonth, endDay);
                            // As in the per-account branch, subtracting 1 ms keeps bills on the
                            // end day itself out of the range.
                            long endTime = AppContext.calendar.getTimeInMillis() - 1;

                            QueryBuilder<BillModel, ?> billQuery = DbUtils.queryBuilder(BillModel.class);
                            Where<BillModel, ?> where = billQuery.where();
                            where.between("time", startTime, endTime);
                            todayBills = billQuery.orderBy("time", false).query();
                        }

                        exportBills.addAll(todayBills);
                        if (todayBills != null && todayBills.size() != 0) {
                            // 列头
                            sheet.addCell(new Label(0, 0, "日期"));
                            sheet.addCell(new Label(1, 0, "收入/支出"));
                            sheet.addCell(new Label(2, 0, "金额"));
                            sheet.addCell(new Label(3, 0, "类别"));
                            sheet.addCell(new Label(4, 0, "备注"));

                            float balance = 0;
                            int start = 1;
                            for (int i = 0; i < todayBills.size(); i++) {
                                BillModel billModel = todayBills.get(i);
                                AppContext.calendar.setTimeInMillis(billModel.time);
                                String calendarString = AppContext.calendar.get(Calendar.YEAR) + "年"
                                        + (AppContext.calendar.get(Calendar.MONTH) + 1) + "月"
                                        + AppContext.calendar.get(Calendar.DAY_OF_MONTH) + "日";
                                if (billModel.type == 0) {
                                    balance -= billModel.value;
                                } else {
                                    balance += billModel.value;
                                }
                                sheet.addCell(new Label(0, i + 1, calendarString));
                                sheet.addCell(new Label(1, i + 1, billModel.type == 0 ? "支出" : "收入"));
                                sheet.addCell(new Label(2, i + 1, AppHelper.formatFloat(billModel.value)));
                                String categoryName = billModel.name;
                                if (PagedBillAdapter.isDefaultIcon(billModel)) {
                                    categoryName = PagedBillAdapter.getTypeName(billModel.type, billModel.nameIndex);
                                }
                                sheet.addCell(new Label(3, i + 1, categoryName));
                                sheet.addCell(new Label(4, i + 1, billModel.extra));

                                //合并单元格:竖向
                                if (i > 0) {
                                    BillModel preBillModel = todayBills.get(i - 1);
                                    if (!PagedBillAdapter.isSameDay(preBillModel.time, billModel.time)) {
                                        sheet.mergeCells(0, start, 0, i);
                                        start = i + 1;
                                    }
                                }
                            }

                            //余额
                            sheet.addCell(new Label(0, todayBills.size() + 2, "余额"));
                            sheet.addCell(new Label(1, todayBills.size() + 2, AppHelper.formatFloat(balance)));
                        }
                    }

                    // The loading indicator is hidden before the file is written.
                    hideLoading();
                    // If every queried list was empty, the workbook is closed without being
                    // written and the user is told there are no records.
                    if (exportBills != null && exportBills.size() > 0) {
                        workbook.write();
                        workbook.close();
                        // The date and account labels are saved with AppHelper under bill_date and
                        // bill_account only after a successful write.
                        AppHelper.putString("bill_date", date);
                        AppHelper.putString("bill_account", accountNames);
                        ToastUtil.showToast("文件已导出至：" + absoluteFilePath, Toast.LENGTH_LONG);
                    } else {
                        workbook.close();
                        ToastUtil.showShortToast("还没有任何记录");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    hideLoading();
                    ToastUtil.showToast("导出失败" + e.getMessage(), Toast.LENGTH_LONG);
                }

                // The status refresh runs on the UI thread because it touches views, and it is
                // posted after both success and failure.
                ExportToExcelActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        File excel = new File(AppConfig.deviceId + "export/bill.xls");
                        if (excel.exists()) {
                            excelStatusText.setText("已存在");
                            excelStatusText.setTextColor(0xFF6CD59D);
                        } else {
                            excelStatusText.setText("未生成excel");
                            excelStatusText.setTextColor(getResources().getColor(R.color.main_text_color_gray));
                        }
                    }
                });
            }
        });
    }
}
