/*
 * Drives the bookkeeping screens end to end under Robolectric: each test starts from an emptied
 * database and a fresh BillMainActivity, then clicks through to WriteBillActivity, account books,
 * categories and the chart, checking stored rows, remote AccountModel objects, toasts and shown
 * text. Activities started by a click are only recorded, so started() builds the next one from the
 * recorded intent, and results are handed back by hand with receiveResult. Most steps end with
 * idle(), which advances the main looper's clock so that posted and delayed work has run before
 * the next assertion.
 */
package com.quavatra.bill.module.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.inputmethodservice.KeyboardView;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.quavatra.base.db.DbUtils;
import com.quavatra.base.util.AppHelper;
import com.quavatra.base.view.datepicker.WheelView;
import com.quavatra.bill.BillMainActivity;
import com.quavatra.bill.R;
import com.quavatra.bill.module.bill.account.AccountManager;
import com.quavatra.bill.module.bill.activity.AddAccountActivity;
import com.quavatra.bill.module.bill.model.AccountModel;
import com.quavatra.bill.module.bill.model.BillModel;
import com.quavatra.bill.module.bill.view.AccountLeftDrawer;
import com.quavatra.bill.module.chart.BillDetailActivity;
import com.quavatra.bill.module.settings.category.AddCategoryActivity;
import com.quavatra.bill.module.settings.category.CategoryActivity;
import com.quavatra.bill.module.settings.category.CategoryModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Bills, account books, categories and the chart page, reached from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class BillBookTest {

    private BillMainActivity main;

    @Before
    public void setUp() {
        // Static handles would outlive the previous test's application.
        AppHelper.prefs = null;
        AppHelper.todayPrefs = null;
        DbUtils.deleteAll(BillModel.class);
        DbUtils.deleteAll(AccountModel.class);
        DbUtils.deleteAll(CategoryModel.class);
        AccountManager.setSelectedAccount(null);
        main = Robolectric.buildActivity(BillMainActivity.class).setup().get();
        idle();
    }

    /**
     * Runs main-looper tasks due within 400 ms of simulated time, so delayed posts fire too; a
     * plain idle() would run only what is due now.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /**
     * Polls up to 200 times, each advancing 400 ms, so at most 80 s of simulated time, and stops
     * as soon as the condition holds; the final assertTrue fails the test if it never does.
     */
    private static void await(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Robolectric only records startActivity, so this takes the next intent recorded on from,
     * checks that it names the expected class, and builds and sets up that activity with the same
     * intent and extras. Each call consumes one recorded intent, so calls must follow the clicks
     * in order.
     */
    private static <T extends Activity> T started(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    private static void clickItem(AdapterView<?> list, int position) {
        // A row is built with no convertView and passed with its position as both position and id,
        // which is what a tap on that row would deliver to the item-click listener.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    private static void keys(WriteBillActivity write, int... codes) throws Exception {
        KeyboardView keyboard = (KeyboardView) write.findViewById(R.id.numKeyboard);
        // KeyboardView's listener getter is protected, so it is opened by reflection to feed key
        // codes straight to the listener that WriteBillActivity installed.
        java.lang.reflect.Method getter = KeyboardView.class.getDeclaredMethod("getOnKeyboardActionListener");
        getter.setAccessible(true);
        KeyboardView.OnKeyboardActionListener listener = (KeyboardView.OnKeyboardActionListener) getter.invoke(keyboard);
        for (int code : codes) {
            // Char arguments arrive as their int codes, for example '1' as 49; the keyCodes
            // argument is left null.
            listener.onKey(code, null);
        }
        idle();
    }

    private static BillModel storeBill(String name, int picIndex, int type, float value) {
        BillModel bill = new BillModel();
        bill.name = name;
        bill.picIndex = picIndex;
        bill.type = type;
        bill.value = value;
        // Stamped with the current time, so the bill falls in the month that the bill page and
        // chart show at start.
        bill.time = System.currentTimeMillis();
        DbUtils.create(bill);
        return bill;
    }

    /**
     * The bill page's own list, looked up each time because R.id.list also exists in the chart
     * page.
     */
    private ListView billList() {
        return (ListView) main.getBillView().findViewById(R.id.list);
    }

    /**
     * Depth-first search of the view tree that returns the first visible Button, or null when
     * there is none; used where a dialog's button has no known id.
     */
    private static Button firstVisibleButton(View v) {
        if (v instanceof Button && v.getVisibility() == View.VISIBLE) return (Button) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = firstVisibleButton(((ViewGroup) v).getChildAt(i));
                if (b != null) return b;
            }
        }
        return null;
    }

    /**
     * Clicking imgCenter starts WriteBillActivity from main; started() then builds it.
     */
    private WriteBillActivity openWriteBill() {
        main.findViewById(R.id.imgCenter).performClick();
        return started(main, WriteBillActivity.class);
    }

    @Test
    public void writeBillWithTheKeyboardSumShowsOnTheBillPage() throws Exception {
        WriteBillActivity write = openWriteBill();
        // Grid position 1 picks the category named 交通, as the stored bill's name shows.
        clickItem((GridView) write.findViewById(R.id.gridview), 1);
        // 12.5 + 3 = 15.5, then the last key saves
        keys(write, '1', '2', '.', '5', '+', '3', -3525, -3525);

        List<BillModel> bills = DbUtils.queryAll(BillModel.class);
        assertEquals(1, bills.size());
        assertEquals(15.5f, bills.get(0).value, 0.001f);
        assertEquals("交通", bills.get(0).name);
        assertNull(bills.get(0).account);
        assertTrue(write.isFinishing());

        // Main started the writer for a result; this delivers RESULT_OK for that request and makes
        // main reload, so the new row and total show without a call to reloadBillData.
        shadowOf(main).receiveResult(new Intent(main, WriteBillActivity.class), Activity.RESULT_OK, null);
        assertEquals(1, billList().getAdapter().getCount());
        assertEquals("15.50", ((TextView) main.getBillView().findViewById(R.id.tvZhichu)).getText().toString());
    }

    @Test
    public void keyboardGoesOnFromAnEqualsResult() throws Exception {
        WriteBillActivity write = openWriteBill();
        clickItem((GridView) write.findViewById(R.id.gridview), 1);
        // 5 + 3 = 8, a 2 typed after it makes 82, then 82 + 1 = 83, saved
        keys(write, '5', '+', '3', -3525, '2', '+', '1', -3525, -3525);
        assertEquals(83f, DbUtils.queryAll(BillModel.class).get(0).value, 0.001f);
    }

    @Test
    public void writeBillRefusesMissingAmountAndCategory() {
        WriteBillActivity write = openWriteBill();
        write.findViewById(R.id.save).performClick();
        idle();
        // Saving with no amount typed shows this toast.
        assertEquals("请输入金额", ShadowToast.getTextOfLatestToast());

        // a bill whose category is gone has none selected
        BillModel bill = storeBill("宠物", 4, 1, 9f);
        // Built directly with the stored bill as its bill extra, the same way a row click opens an
        // existing bill.
        write = Robolectric.buildActivity(WriteBillActivity.class,
                new Intent(main, WriteBillActivity.class).putExtra("bill", bill)).setup().get();
        idle();
        write.findViewById(R.id.save).performClick();
        idle();
        assertTrue(ShadowToast.showedToast("请选择收入项"));
        // The refused save leaves the stored amount at 9.
        assertEquals(9f, DbUtils.queryAll(BillModel.class).get(0).value, 0.001f);
    }

    @Test
    public void editBillFromItsRowAndPickItsDate() {
        BillModel bill = storeBill("餐饮", 1, 0, 20f);
        // The bill was stored after main loaded, so the page is reloaded before its first row is
        // clicked.
        main.reloadBillData();
        clickItem(billList(), 0);
        WriteBillActivity write = started(main, WriteBillActivity.class);

        write.findViewById(R.id.layoutDate).performClick();
        // The date picker opens as a dialog. Its wheels are zero-based and the year wheel starts
        // at 1949, so index 71 is 2020, month index 2 is March and day index 14 is the 15th,
        // giving 2020-03-15.
        Dialog picker = ShadowDialog.getLatestDialog();
        ((WheelView) picker.findViewById(R.id.year)).setCurrentItem(2020 - 1949);
        ((WheelView) picker.findViewById(R.id.month)).setCurrentItem(2);
        ((WheelView) picker.findViewById(R.id.day)).setCurrentItem(14);
        picker.findViewById(R.id.rightButtonForDatePicker).performClick();
        assertEquals("2020-03-15", ((TextView) write.findViewById(R.id.tvDayOfMonth)).getText().toString());

        EditText value = (EditText) write.findViewById(R.id.value);
        value.setText("26.5");
        write.findViewById(R.id.save).performClick();
        idle();

        List<BillModel> bills = DbUtils.queryAll(BillModel.class);
        assertEquals(1, bills.size());
        // The same _id and still one row: editing updates the bill rather than adding a new one.
        assertEquals(bill._id, bills.get(0)._id);
        assertEquals(26.5f, bills.get(0).value, 0.001f);
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(bills.get(0).time);
        assertEquals(2020, day.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, day.get(Calendar.MONTH));
        assertEquals(15, day.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void accountBooksAreAddedAfterLoginEditedSwitchedAndDeleted() throws Exception {
        // The drawer is read through its static instance, and read again after each step below
        // rather than reusing this reference.
        AccountLeftDrawer drawer = AccountLeftDrawer.instance;
        drawer.findViewById(R.id.manage).performClick();
        idle();
        // With no books yet, manage answers with this toast.
        assertEquals("没有可编辑账本", ShadowToast.getTextOfLatestToast());

        // the add cell is the right cell of the first row; logged out it asks for login first
        View addCell = drawer.findViewById(R.id.name2);
        addCell.performClick();
        idle();
        // No activity is started while logged out; a dialog with a login view is shown instead.
        assertNull(shadowOf(main).getNextStartedActivity());
        ShadowDialog.getLatestDialog().findViewById(R.id.login).performClick();
        idle();
        // The second dialog's button has no id used here, so the first visible one is clicked;
        // login then completes later and is awaited on the stored LOGIN_STATUS.
        firstVisibleButton(ShadowDialog.getLatestDialog().getWindow().getDecorView()).performClick();
        await(() -> "qq".equals(AppHelper.getString("LOGIN_STATUS")));

        // Now logged in, the same add cell starts AddAccountActivity.
        AccountLeftDrawer.instance.findViewById(R.id.name2).performClick();
        AddAccountActivity add = started(main, AddAccountActivity.class);
        ((EditText) add.findViewById(R.id.edit)).setText("旅行");
        clickItem((GridView) add.findViewById(R.id.gridview), 2);
        add.findViewById(R.id.save).performClick();
        idle();
        // Saving a new book also selects it and sets the bill page title to its name.
        AccountModel book = AccountManager.getSelectedAccount();
        assertEquals("旅行", book.name);
        assertEquals(1, AccountManager.getAllAccounts().size());
        // The book is also saved to the remote AccountModel class; find() queries it
        // synchronously.
        List<AVObject> remote = new AVQuery<AVObject>("AccountModel").find();
        assertEquals(1, remote.size());
        assertEquals("旅行", remote.get(0).getString("name"));
        assertEquals("旅行", ((TextView) main.getBillView().findViewById(R.id.tvTitle)).getText().toString());

        // a bill of this book written from the centre button, then a colour change that keeps the name
        WriteBillActivity write = openWriteBill();
        // Grid position 0 picks a category; with 旅行 selected, the drawer then counts this bill
        // under that book.
        clickItem((GridView) write.findViewById(R.id.gridview), 0);
        keys(write, '5', -3525);
        shadowOf(main).receiveResult(new Intent(main, WriteBillActivity.class), Activity.RESULT_OK, null);
        // With 5 spent and nothing earned, the drawer shows 5.00 spent and a balance of 0 - 5 =
        // -5.00.
        assertEquals("支出:5.00", ((TextView) AccountLeftDrawer.instance.findViewById(R.id.zhichu2)).getText().toString());
        assertEquals("余额：-5.00", ((TextView) AccountLeftDrawer.instance.findViewById(R.id.allyue)).getText().toString());
        // Passing the book as the account extra opens AddAccountActivity on that book, so saving
        // changes it in place.
        Intent edit = new Intent(main, AddAccountActivity.class).putExtra("account", book);
        AddAccountActivity modify = Robolectric.buildActivity(AddAccountActivity.class, edit).setup().get();
        clickItem((GridView) modify.findViewById(R.id.gridview), 4);
        modify.findViewById(R.id.save).performClick();
        idle();
        assertTrue(modify.isFinishing());
        // Grid position 4 is stored as colorIndex 5, one above the position.
        assertEquals(5, AccountManager.getAllAccounts().get(0).colorIndex);

        // switch to the default book and back
        drawer = AccountLeftDrawer.instance;
        // name1 is the default book's cell; choosing it clears the selection to null and sets the
        // title to 默认账本.
        drawer.findViewById(R.id.name1).performClick();
        assertNull(AccountManager.getSelectedAccount());
        assertEquals("默认账本", ((TextView) main.getBillView().findViewById(R.id.tvTitle)).getText().toString());

        // delete the book: its bills go with it
        drawer = AccountLeftDrawer.instance;
        drawer.findViewById(R.id.manage).performClick();
        // In manage mode the book's row is manage_item2; its delete button asks for confirmation
        // in an AlertDialog, which the positive button confirms.
        View manageItem = drawer.findViewById(R.id.manage_item2);
        manageItem.findViewById(R.id.delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, AccountManager.getAllAccounts().size());
        // The 5.00 bill written into this book is removed along with it.
        assertEquals(0, DbUtils.queryAll(BillModel.class).size());
        // The remote object is kept and marked with delete set to 1 rather than removed, so the
        // query still finds it.
        assertEquals(1, new AVQuery<AVObject>("AccountModel").find().get(0).getInt("delete"));
    }

    @Test
    public void categoriesAreManagedFromTheLastGridCell() {
        WriteBillActivity write = openWriteBill();
        GridView grid = (GridView) write.findViewById(R.id.gridview);
        // The grid shows the 18 categories the app stores plus one last cell; position 18 is that
        // cell, and it opens CategoryActivity.
        assertEquals(19, grid.getAdapter().getCount());
        clickItem(grid, 18);
        CategoryActivity categories = started(write, CategoryActivity.class);

        categories.findViewById(R.id.addCategory).performClick();
        AddCategoryActivity add = started(categories, AddCategoryActivity.class);
        // Saving with no name is refused with this toast.
        add.findViewById(R.id.save).performClick();
        idle();
        assertEquals("请输入类别名称", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.edit)).setText("宠物");
        clickItem((GridView) add.findViewById(R.id.gridview), 3);
        add.findViewById(R.id.save).performClick();
        // Activities built separately are not linked in Robolectric, so the result set by
        // AddCategoryActivity is read from it and delivered to the category screen by hand.
        Intent result = shadowOf(add).getResultIntent();
        shadowOf(categories).receiveResult(new Intent(categories, AddCategoryActivity.class), Activity.RESULT_OK, result);
        categories.finish();

        List<CategoryModel> stored = DbUtils.queryAll(CategoryModel.class);
        // 18 categories before plus the new one; it comes last, with picIndex 4 from grid position
        // 3, one above the position.
        assertEquals(19, stored.size());
        assertEquals("宠物", stored.get(18).name);
        assertEquals(4, stored.get(18).picIndex);
        // A fresh writer reloads the grid from the database: 19 categories plus the last cell make
        // 20.
        write = Robolectric.buildActivity(WriteBillActivity.class).setup().get();
        grid = (GridView) write.findViewById(R.id.gridview);
        assertEquals(20, grid.getAdapter().getCount());
    }

    @Test
    public void chartListsThisMonthsCategoriesAndOpensTheirBills() {
        // Three type 0 bills in two categories and one type 1 bill: the default view groups 30 +
        // 10 under 餐饮 and 10 under 交通, which gives two rows totalling 50.00.
        storeBill("餐饮", 1, 0, 30f);
        storeBill("餐饮", 1, 0, 10f);
        storeBill("交通", 2, 0, 10f);
        storeBill("工资", 1, 1, 100f);
        // layout2 is looked up by name at runtime, then clicked to show the second tab.
        main.findViewById(main.getResources().getIdentifier("layout2", "id", main.getPackageName())).performClick();
        idle();

        // The chart root is taken two levels above tvMonth, so list and tvTotal are searched
        // inside the chart and not in the bill page that shares those ids.
        View chart = (View) main.findViewById(R.id.tvMonth).getParent().getParent();
        ListView list = (ListView) chart.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("总支出：50.00", ((TextView) chart.findViewById(R.id.tvTotal)).getText().toString());
        // Row 0 is 餐饮, whose detail screen lists its two bills; a bill row there starts the writer
        // with that bill in its bill extra.
        clickItem(list, 0);
        BillDetailActivity detail = started(main, BillDetailActivity.class);
        assertEquals("餐饮", ((TextView) detail.findViewById(R.id.tvTitle)).getText().toString());
        ListView bills = (ListView) detail.findViewById(R.id.list);
        assertEquals(2, bills.getAdapter().getCount());
        clickItem(bills, 0);
        Intent edit = shadowOf(detail).getNextStartedActivity();
        assertEquals("餐饮", ((BillModel) edit.getSerializableExtra("bill")).name);

        chart.findViewById(R.id.shouru).performClick();
        // After the shouru label is clicked, only the type 1 bill's category remains, in one row.
        assertEquals(1, list.getAdapter().getCount());

        // another month through the month picker
        chart.findViewById(R.id.tvMonth).performClick();
        // Year index 71 is 2020 and month index 0 is January; the bills carry the current time, so
        // that month lists none of them.
        Dialog picker = ShadowDialog.getLatestDialog();
        ((WheelView) picker.findViewById(R.id.year)).setCurrentItem(2020 - 1949);
        ((WheelView) picker.findViewById(R.id.month)).setCurrentItem(0);
        picker.findViewById(R.id.rightButtonForDatePicker).performClick();
        assertEquals("2020年1月", ((TextView) chart.findViewById(R.id.tvMonth)).getText().toString());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void chartShowingCountsABillWrittenFromTheCentreButton() throws Exception {
        main.findViewById(main.getResources().getIdentifier("layout2", "id", main.getPackageName())).performClick();
        idle();
        // The total view is taken before writing, so the check proves that this same view
        // refreshes when the result comes back.
        TextView total = (TextView) ((View) main.findViewById(R.id.tvMonth).getParent().getParent()).findViewById(R.id.tvTotal);
        WriteBillActivity write = openWriteBill();
        clickItem((GridView) write.findViewById(R.id.gridview), 0);
        keys(write, '8', -3525);
        shadowOf(main).receiveResult(new Intent(main, WriteBillActivity.class), Activity.RESULT_OK, null);
        assertEquals("总支出：8.00", total.getText().toString());
    }

    /**
     * Compares the text colour with the pixel at the centre of the background bitmap, for example
     * (50, 20) on a 100 by 40 bitmap; the cast fails if the background is not a BitmapDrawable.
     */
    private static void assertReadable(TextView tab) {
        Bitmap background = ((BitmapDrawable) tab.getBackground()).getBitmap();
        assertNotEquals(tab.getCurrentTextColor(), background.getPixel(background.getWidth() / 2, background.getHeight() / 2));
    }

    @Test
    public void chosenTypeLabelStandsOutOnWriteBillAndCategories() {
        WriteBillActivity write = openWriteBill();
        assertReadable((TextView) write.findViewById(R.id.zhichu));
        // After switching type, both labels are checked: the chosen one and the one no longer
        // chosen.
        write.findViewById(R.id.shouru).performClick();
        assertReadable((TextView) write.findViewById(R.id.shouru));
        assertReadable((TextView) write.findViewById(R.id.zhichu));
        GridView grid = (GridView) write.findViewById(R.id.gridview);
        // The last grid cell opens category management, whose labels must pass the same check.
        clickItem(grid, grid.getAdapter().getCount() - 1);
        CategoryActivity categories = started(write, CategoryActivity.class);
        assertReadable((TextView) categories.findViewById(R.id.zhichu));
        assertReadable((TextView) categories.findViewById(R.id.shouru));
    }
}
