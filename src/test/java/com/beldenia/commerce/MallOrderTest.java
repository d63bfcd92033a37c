/*
 * Robolectric tests for what follows browsing: cart, checkout, delivery addresses, the orders
 * list, order details, logistics and reviews. Helpers seed goods with a real small image, a single
 * "标准" type and an optional colour spec, and they log in through the app's own QQ flow. Orders are
 * saved through OrderApi and then get their status overwritten, and screens are opened by
 * following the intent that each click started. Cart items live in a local database and everything
 * else in AVObject rows. setUp clears static handles and the cart table before each test, since
 * both survive from one test to the next.
 */
package com.beldenia.commerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.beldenia.commerce.module.cart.CartMainActivity;
import com.beldenia.commerce.module.cart.CartManager;
import com.beldenia.commerce.module.detail.CommerceDetailActivity;
import com.beldenia.commerce.module.evaluate.ChooseEvaluateCommerceActivity;
import com.beldenia.commerce.module.evaluate.EvaluateMainActivity;
import com.beldenia.commerce.module.evaluate.view.StarLevelView;
import com.beldenia.commerce.module.model.order.CommerceOrderedModel;
import com.beldenia.commerce.module.order.OrderApi;
import com.beldenia.commerce.module.order.OrderMainActivity;
import com.beldenia.commerce.module.order.adapter.OrderPagerAdapter;
import com.beldenia.commerce.module.order.detail.OrderDetailActivity;
import com.beldenia.commerce.module.order.express.ExpressMainActivity;
import com.beldenia.commerce.module.settle.SettleMainActivity;
import com.beldenia.commerce.module.settle.delivery.AddDeliveryAddressActivity;
import com.beldenia.commerce.module.settle.delivery.DeliveryAddressListActivity;
import com.beldenia.commerce.module.settle.delivery.DeliveryAddressRepository;
import com.beldenia.commerce.util.AddressConverter;
import com.beldenia.commerce.util.PrefUtils;
import com.quavatra.base.db.DbUtils;
import com.quavatra.base.util.AppHelper;
import com.quavatra.bill.BillMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/** Cart, checkout, addresses, orders, logistics and reviews, reached from the mall. */
@RunWith(RobolectricTestRunner.class)
public class MallOrderTest {

    /**
     * Used as each good's channel and as the package passed to OrderApi.saveOrder.
     */
    private static final String PKG = "com.quavatra.bill";

    /**
     * The nulls drop handles cached in static fields. refreshStatus reloads the cart from the
     * just-emptied table, so every test starts with zero cart items.
     */
    @Before
    public void setUp() {
        // static handles of the previous test's application
        AppHelper.prefs = null;
        AppHelper.todayPrefs = null;
        DeliveryAddressRepository.addresses = null;
        // the database outlives the previous test: empty the cart table and reload the cart from it
        DbUtils.deleteAll(CommerceOrderedModel.class);
        CartManager.refreshStatus();
    }

    // ---- helpers ----

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Up to 300 polls of 20 ms each, idling the main looper before every check, then an
        // AssertionError.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // Idles once so the posted startActivity lands, and again after setup so that work the new
        // screen posted during its lifecycle has run before the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Unlike the browse tests, this does not scroll: only rows that fit inside the fixed
     * 4000-pixel layout get a holder, and any other position throws.
     */
    private static View row(RecyclerView rv, int position) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 4000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static RecyclerView list(Activity a) {
        return (RecyclerView) a.findViewById(R.id.recyclerView);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Idles first so that a toast posted by a click is shown before it is read. The latest toast
     * may come from an earlier step if none was shown.
     */
    private static String toast() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Presses the positive button of the newest AlertDialog, as the delete, cancel and receipt
     * confirmations need.
     */
    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads a fresh copy of a row by objectId so that changes made by the app can be checked;
     * get(0) throws if no row matches.
     */
    private static AVObject cloud(String className, String objectId) throws Exception {
        return new AVQuery<AVObject>(className).whereEqualTo("objectId", objectId).find().get(0);
    }

    /**
     * Saves a good and one type named "标准" at the same price, with original price 50. Colours
     * become a "颜色" spec whose rangeList adds to the price by position. With 红 and 蓝 at 30, that
     * gives 30 and 32, shown together as "¥30.00-32.00".
     */
    private static AVObject good(String name, float price, String... colors) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".png");
        // A real 4x4 image is written with ImageIO before the upload.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", f);
        AVFile img = AVFile.withAbsoluteLocalPath(name + ".png", f.getAbsolutePath());
        img.save();
        AVObject o = new AVObject("CommerceModel");
        o.put("name", name);
        o.put("des", name + "的描述");
        o.put("tag", "normal");
        o.put("status", 0);
        o.put("channel", PKG);
        o.put("originalPrice", 50);
        o.put("currentPrice", price);
        o.put("preImg", img);
        o.save();
        AVObject type = new AVObject("CommerceType");
        type.put("commerce", o);
        type.put("name", "标准");
        type.put("status", 0);
        type.put("originalPrice", 50);
        type.put("currentPrice", price);
        type.put("imgList", Arrays.asList(img.getUrl()));
        type.save();
        // With no colours, no spec row is saved.
        if (colors.length > 0) {
            AVObject spec = new AVObject("CommerceSpecification");
            spec.put("type", type);
            spec.put("name", "颜色");
            spec.put("valueList", Arrays.asList(colors));
            spec.put("rangeList", Arrays.asList("0", "2"));
            spec.save();
        }
        return o;
    }

    /** The app's QQ login on the Settings tab. */
    private static void login() throws Exception {
        // Opens the app's main screen and taps login on its settings view. The looper clock is
        // advanced 250 ms before the latest dialog's first visible button is pressed.
        BillMainActivity main = Robolectric.buildActivity(BillMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        main.getSettingView().findViewById(R.id.login).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        firstButton(ShadowDialog.getLatestDialog().getWindow().getDecorView()).performClick();
        // Login is done once the stored login status reads "qq" and a current AVUser exists; later
        // helpers save rows for that user.
        waitFor(() -> "qq".equals(AppHelper.getString("LOGIN_STATUS")) && AVUser.getCurrentUser() != null);
    }

    /**
     * Depth-first search for the first Button that is itself VISIBLE; a parent's visibility is not
     * checked, and null means none was found.
     */
    private static Button firstButton(View v) {
        if (v instanceof Button && v.getVisibility() == View.VISIBLE) return (Button) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            Button b = firstButton(((ViewGroup) v).getChildAt(i));
            if (b != null) return b;
        }
        return null;
    }

    private static CommerceMainActivity openMall() throws Exception {
        CommerceMainActivity mall = Robolectric.buildActivity(CommerceMainActivity.class).setup().get();
        final RecyclerView rv = list(mall);
        // Any non-empty list will do here, unlike the exact counts of the browse tests.
        waitFor(() -> rv.getAdapter().getItemCount() > 0);
        return mall;
    }

    private static CommerceDetailActivity openDetail() throws Exception {
        CommerceMainActivity mall = openMall();
        // Row 0's first cell is the newest good, and each test here seeds a single good.
        row(list(mall), 0).findViewById(R.id.layout1).performClick();
        final CommerceDetailActivity detail = next(mall, CommerceDetailActivity.class);
        waitFor(() -> detail.findViewById(R.id.bottom_layout).getVisibility() == View.VISIBLE);
        return detail;
    }

    /** The spec sheet of the detail screen, opened by add-to-cart or buy; picks a colour and commits. */
    private static Dialog pick(CommerceDetailActivity detail, int button, int color) {
        // button is add_to_cart or buy, and color is the child index of the value chip in the
        // sheet they open, 0 for the first colour.
        detail.findViewById(button).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((ViewGroup) sheet.findViewById(R.id.warpLinearLayout)).getChildAt(color).performClick();
        return sheet;
    }

    private static SettleMainActivity buyNow() throws Exception {
        CommerceDetailActivity detail = openDetail();
        // Buys the first colour at once. The settle screen must then show its four rows: address,
        // payment, the item and the totals.
        pick(detail, R.id.buy, 0).findViewById(R.id.commit).performClick();
        SettleMainActivity settle = next(detail, SettleMainActivity.class);
        waitFor(() -> list(settle).getAdapter().getItemCount() == 4);
        return settle;
    }

    /**
     * Saves an address for the current user, so login must come first. delete 0 marks the address
     * as live, and a default is recorded as the delivery of a CommerceUserConfig row.
     */
    private static AVObject address(String name, boolean isDefault) throws Exception {
        AVObject a = new AVObject("CommerceDeliveryAddressModel");
        a.put("user", AVUser.getCurrentUser());
        a.put("name", name);
        a.put("phone", "13812345678");
        a.put("code", "100000");
        a.put("province", "北京市");
        a.put("city", "北京市");
        a.put("country", "朝阳区");
        a.put("street", "建国路1号");
        a.put("delete", 0);
        a.save();
        if (isDefault) {
            AVObject config = new AVObject("CommerceUserConfig");
            config.put("user", AVUser.getCurrentUser());
            config.put("delivery", a);
            config.save();
        }
        return a;
    }

    /** An order saved by the app's own OrderApi, then moved to a status by the seller's side. */
    private static AVObject order(AVObject good, AVObject address, String status) throws Exception {
        // Uses the good's first CommerceType, the one good() saved, for a one-item order paid by
        // 支付宝.
        AVObject type = new AVQuery<AVObject>("CommerceType").whereEqualTo("commerce", good).find().get(0);
        CommerceOrderedModel item = new CommerceOrderedModel(AddressConverter.toCommerceModel(good), AddressConverter.toCommerceType(type), 1);
        final AVObject[] saved = new AVObject[1];
        // saveOrder answers through its callback, so the saved row is captured in a one-element
        // array and polled for.
        OrderApi.saveOrder(null, PKG, Arrays.asList(item), "支付宝", AddressConverter.toDeliveryAddress(address), (r, e) -> saved[0] = (AVObject) r);
        waitFor(() -> saved[0] != null);
        // The status is then overwritten directly. The sleep spaces out update times so that
        // orders sort with the latest change first.
        saved[0].put("status", status);
        saved[0].save();
        Thread.sleep(2);
        return saved[0];
    }

    /** My orders from the mall's top-right icon, on the tab the mall picks. */
    private static OrderMainActivity openOrders() throws Exception {
        CommerceMainActivity mall = openMall();
        // The unread badge must be visible before the icon is tapped, and every test that calls
        // this has saved at least one order.
        waitFor(() -> mall.findViewById(R.id.msg_unread).getVisibility() == View.VISIBLE);
        mall.findViewById(R.id.imgRight).performClick();
        return next(mall, OrderMainActivity.class);
    }

    private static RecyclerView page(OrderMainActivity orders, int tab) throws Exception {
        // Tab indices as the tests use them: 0 all, 1 待付款, 2 待发货, 3 待收货, 4 待评价. The wait needs at
        // least one order on the page.
        final RecyclerView rv = ((OrderPagerAdapter) ((ViewPager) orders.findViewById(R.id.viewpager)).getAdapter()).getRecyclerView(tab);
        waitFor(() -> rv.getAdapter().getItemCount() > 0);
        return rv;
    }

    // ---- jobs ----

    @Test
    public void specAndQuantityAreAddedToTheCart() throws Exception {
        // Colours 红 and 蓝 at a base price of 30.
        good("T恤", 30, "红", "蓝");
        CommerceDetailActivity detail = openDetail();
        detail.findViewById(R.id.add_to_cart).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // Until a colour is chosen, the sheet shows the whole range, and a commit is refused with
        // a toast.
        assertEquals("¥30.00-32.00", text(sheet.getWindow().getDecorView(), R.id.price));
        sheet.findViewById(R.id.commit).performClick();
        assertEquals("请选择颜色", toast());

        ((ViewGroup) sheet.findViewById(R.id.warpLinearLayout)).getChildAt(1).performClick();
        // Choosing 蓝, index 1, sets the unit price to 30 + 2 = 32. Plus raises the quantity from 1
        // to 2, and the shown price stays the unit price.
        sheet.findViewById(R.id.plus).performClick();
        assertEquals("¥32.00", text(sheet.getWindow().getDecorView(), R.id.price));
        assertEquals("2", text(sheet.getWindow().getDecorView(), R.id.num));
        sheet.findViewById(R.id.commit).performClick();
        // The cart badge counts rows, one here, not the quantity of 2.
        assertEquals("1", text(detail.getWindow().getDecorView(), R.id.cart_unread));
        // The cart is stored in the local database as one row with count 2 and the spec text
        // "颜色:蓝" followed by two spaces.
        List<CommerceOrderedModel> rows = DbUtils.queryAll(CommerceOrderedModel.class);
        assertEquals(1, rows.size());
        assertEquals(2, rows.get(0).count);
        assertEquals("颜色:蓝  ", rows.get(0).getOrderedSpecDes());
    }

    @Test
    public void buyNowOpensCheckoutWithTheItemOnlyWhenLoggedIn() throws Exception {
        good("T恤", 30, "红", "蓝");
        CommerceDetailActivity detail = openDetail();
        // Without login, the settle screen opens, closes itself at once and shows a toast.
        pick(detail, R.id.buy, 1).findViewById(R.id.commit).performClick();
        assertTrue(next(detail, SettleMainActivity.class).isFinishing());
        assertEquals("您还没有登录", toast());

        login();
        // After login, buyNow picks colour 0, 红, so the one item costs 30 and the total reads
        // ¥30.00.
        SettleMainActivity settle = buyNow();
        assertEquals("T恤", text(row(list(settle), 2), R.id.name));
        assertEquals("X1", text(row(list(settle), 2), R.id.num));
        assertEquals("共计：¥30.00", text(row(list(settle), 3), R.id.totalPrice));
        // Buying at once leaves the cart untouched at zero items.
        assertEquals(0, CartManager.getCount());

        // restored by the system in a new process, where the static hand-off is empty: it closes
        java.lang.reflect.Field orders = SettleMainActivity.class.getDeclaredField("orders");
        orders.setAccessible(true);
        orders.set(null, null);
        assertTrue(Robolectric.buildActivity(SettleMainActivity.class, settle.getIntent()).setup().get().isFinishing());
    }

    @Test
    public void cartCountsSelectsTotalsAndDeletes() throws Exception {
        // Two cart rows: 红 at 30 and 蓝 at 32, for a total of 62.
        good("T恤", 30, "红", "蓝");
        CommerceDetailActivity detail = openDetail();
        pick(detail, R.id.add_to_cart, 0).findViewById(R.id.commit).performClick();
        pick(detail, R.id.add_to_cart, 1).findViewById(R.id.commit).performClick();
        detail.findViewById(R.id.layout_cart).performClick();
        CartMainActivity cart = next(detail, CartMainActivity.class);
        TextView total = (TextView) cart.findViewById(R.id.all_price);
        assertEquals("¥62.00", total.getText().toString());

        // Plus on row 0, the 红 row, gives 2 × 30 + 32 = 92, and the database row follows with
        // count 2.
        row(list(cart), 0).findViewById(R.id.plus).performClick();
        assertEquals("¥92.00", total.getText().toString());
        assertEquals(2, ((CommerceOrderedModel) DbUtils.queryAll(CommerceOrderedModel.class).get(0)).count);
        // Unticking row 1, 蓝, leaves 2 × 30 = 60; the bottom select-all then ticks every row
        // again, back to 92.
        row(list(cart), 1).findViewById(R.id.select_img).performClick();
        assertEquals("¥60.00", total.getText().toString());
        cart.findViewById(R.id.bottom_layout).findViewById(R.id.select_img).performClick();
        assertEquals("¥92.00", total.getText().toString());

        // Edit mode turns the buy button into delete. Ticking row 0 and confirming removes exactly
        // one row from both the list and the database.
        cart.findViewById(R.id.tvEdit).performClick();
        assertEquals("删除", text(cart.getWindow().getDecorView(), R.id.buy));
        row(list(cart), 0).findViewById(R.id.select_img).performClick();
        cart.findViewById(R.id.buy).performClick();
        confirm();
        assertEquals(1, list(cart).getAdapter().getItemCount());
        assertEquals(1, DbUtils.queryAll(CommerceOrderedModel.class).size());

        // Leaving edit mode and selecting all again lets buy start the settle screen with the
        // remaining row.
        cart.findViewById(R.id.tvEdit).performClick();
        cart.findViewById(R.id.bottom_layout).findViewById(R.id.select_img).performClick();
        cart.findViewById(R.id.buy).performClick();
        assertEquals(SettleMainActivity.class.getName(), shadowOf(cart).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyCartShowsItsBottomBarOnceItemsAreAdded() throws Exception {
        good("T恤", 30, "红", "蓝");
        CommerceDetailActivity detail = openDetail();
        detail.findViewById(R.id.layout_cart).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The cart is built from the started intent and its controller is kept, so it can be
        // paused and restarted later.
        ActivityController<CartMainActivity> controller = Robolectric.buildActivity(CartMainActivity.class, shadowOf(detail).getNextStartedActivity()).setup();
        CartMainActivity cart = controller.get();
        // An empty cart hides its bottom bar.
        assertEquals(View.GONE, cart.findViewById(R.id.bottom_layout).getVisibility());

        // While the cart is stopped, an item is added from the detail screen. After restart and
        // resume the bar must show, so the cart reads its contents again when it comes back.
        controller.pause().stop();
        pick(detail, R.id.add_to_cart, 0).findViewById(R.id.commit).performClick();
        controller.restart().resume();
        assertEquals(View.VISIBLE, cart.findViewById(R.id.bottom_layout).getVisibility());
        // With that item present, buy starts the settle screen.
        cart.findViewById(R.id.buy).performClick();
        assertEquals(SettleMainActivity.class.getName(), shadowOf(cart).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void checkoutSavesTheOrderAndAnUnpaidWechatPaymentFails() throws Exception {
        good("T恤", 30, "红", "蓝");
        login();
        // A default address lets the settle screen fill row 0 without asking.
        address("张三", true);
        CommerceDetailActivity detail = openDetail();
        pick(detail, R.id.add_to_cart, 0).findViewById(R.id.commit).performClick();
        detail.findViewById(R.id.layout_cart).performClick();
        CartMainActivity cart = next(detail, CartMainActivity.class);
        // The cart's buy goes to the settle screen, whose controller is kept for the pause and
        // resume below.
        cart.findViewById(R.id.buy).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(cart).getNextStartedActivity();
        ActivityController<SettleMainActivity> controller = Robolectric.buildActivity(SettleMainActivity.class, intent).setup();
        final SettleMainActivity settle = controller.get();
        waitFor(() -> text(row(list(settle), 0), R.id.name).equals("张三"));
        // For the 北京市 address the freight is 0.00.
        assertEquals("运费：¥0.00", text(row(list(settle), 3), R.id.yunfei));
        // The WeChat option in the payment row is chosen before buying.
        row(list(settle), 1).findViewById(R.id.layoutwechat).performClick();
        settle.findViewById(R.id.buy).performClick();

        final WebView web = (WebView) settle.findViewById(R.id.web);
        // Buying saves the order and then shows the pay page in a WebView; the wait ends when that
        // view is visible.
        waitFor(() -> web.getVisibility() == View.VISIBLE);
        // The saved order is unpaid and carries the chosen method, and the cart has been emptied.
        AVObject order = new AVQuery<AVObject>("CommerceOrderedModel").whereEqualTo("user", AVUser.getCurrentUser()).find().get(0);
        assertEquals("待付款", order.getString("status"));
        assertEquals("微信", order.getString("payMethod"));
        assertEquals(0, CartManager.getCount());

        // the pay page hands over to WeChat; back in the app the payment check answers unpaid
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "weixin://wap/pay?prepayid=1");
        assertEquals("weixin://wap/pay?prepayid=1", shadowOf(settle).getNextStartedActivity().getDataString());
        // Pausing and resuming the screen starts the payment check.
        controller.pause().resume();
        waitFor(() -> "支付失败！".equals(toast())); // after three answers "error" from the payment check
        // On failure, the screen opens the orders list at position 1, the 待付款 tab, and finishes;
        // the order in the cloud keeps its unpaid status.
        Intent orders = shadowOf(settle).getNextStartedActivity();
        assertEquals(OrderMainActivity.class.getName(), orders.getComponent().getClassName());
        assertEquals(1, orders.getIntExtra("position", 0));
        assertTrue(settle.isFinishing());
        assertEquals("待付款", cloud("CommerceOrderedModel", order.getObjectId()).getString("status"));
    }

    @Test
    public void farAddressShowsHowMuchMoreShipsFree() throws Exception {
        good("T恤", 30, "红", "蓝");
        login();
        // The same default address, moved to a far province.
        AVObject far = address("家", true);
        far.put("province", "新疆维吾尔自治区");
        far.save();
        SettleMainActivity settle = buyNow();
        // Freight is worked out asynchronously from the province, 20.00 here. With a 30.00 order
        // the hint asks for 69.00 more, so 30 + 69 = 99 in all.
        waitFor(() -> text(row(list(settle), 3), R.id.yunfei).equals("运费：¥20.00"));
        assertEquals(View.VISIBLE, row(list(settle), 3).findViewById(R.id.coudan).getVisibility());
        assertEquals("再买69.00可免运费", text(row(list(settle), 3), R.id.coudantext));
    }

    @Test
    public void newAddressTakesThePickedAreaAndAValidPhone() throws Exception {
        good("T恤", 30, "红", "蓝");
        login();
        // No address exists yet, so tapping row 0 leads to the add-address screen.
        SettleMainActivity settle = buyNow();
        row(list(settle), 0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The for-result intent is peeked before next consumes it, because receiveResult below
        // needs it.
        Intent addIntent = shadowOf(settle).peekNextStartedActivityForResult().intent;
        final AddDeliveryAddressActivity add = next(settle, AddDeliveryAddressActivity.class);
        ((EditText) add.findViewById(R.id.editName)).setText("李四");
        ((EditText) add.findViewById(R.id.editPhone)).setText("12345678901");
        ((EditText) add.findViewById(R.id.editCode)).setText("200000");
        ((EditText) add.findViewById(R.id.editStreet)).setText("南京东路8号");
        // An 11-digit number starting with 12 is refused as a phone number.
        add.findViewById(R.id.save).performClick();
        assertEquals("请填写正确的手机号码", toast());
        ((EditText) add.findViewById(R.id.editPhone)).setText("19912345678");
        add.findViewById(R.id.save).performClick();
        assertEquals("请选择所在地区", toast()); // a 19x number is taken
        ((EditText) add.findViewById(R.id.editPhone)).setText("13912345678");
        // The area field starts empty with only its hint, and saving without an area is refused.
        assertEquals("选择所在地区", ((TextView) add.findViewById(R.id.textArea)).getHint().toString());
        add.findViewById(R.id.save).performClick();
        assertEquals("请选择所在地区", toast());
        // The area is picked in three list dialogs, province, city and district, by item index 1,
        // 0 and 2. Each pick is idled so that the next dialog opens.
        add.findViewById(R.id.textArea).performClick();
        for (int item : new int[]{1, 0, 2}) {
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("上海市上海市浦东新区", text(add.getWindow().getDecorView(), R.id.textArea));
        add.findViewById(R.id.save).performClick();
        // Saving is asynchronous, and the screen finishes once the address is stored.
        waitFor(add::isFinishing);

        AVObject saved = new AVQuery<AVObject>("CommerceDeliveryAddressModel").whereEqualTo("user", AVUser.getCurrentUser()).find().get(0);
        // The stored row keeps the picked district's id and the corrected phone number.
        assertEquals("310115", saved.getString("countryId"));
        assertEquals("13912345678", saved.getString("phone"));
        // The add screen's result is handed to settle by hand. Settle then shows the picked area
        // followed by the street.
        shadowOf(settle).receiveResult(addIntent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        assertEquals("上海市上海市浦东新区南京东路8号", text(row(list(settle), 0), R.id.address));
        // Saving this first address also writes one CommerceUserConfig row for the user.
        waitFor(() -> new AVQuery<AVObject>("CommerceUserConfig").whereEqualTo("user", AVUser.getCurrentUser()).find().size() == 1);
    }

    @Test
    public void addressListPicksSetsDefaultAndDeletes() throws Exception {
        good("T恤", 30, "红", "蓝");
        login();
        // 家 is the default and 公司 is not, so settle starts on 家.
        AVObject home = address("家", true);
        AVObject office = address("公司", false);
        SettleMainActivity settle = buyNow();
        assertEquals("家", text(row(list(settle), 0), R.id.name));
        row(list(settle), 0).performClick();
        DeliveryAddressListActivity addresses = next(settle, DeliveryAddressListActivity.class);
        // The address list ticks the address now in use, row 0.
        assertEquals(View.VISIBLE, row(list(addresses), 0).findViewById(R.id.gou).getVisibility());

        // Setting 公司 as the default points the config's delivery at it.
        row(list(addresses), 1).findViewById(R.id.default_text).performClick();
        waitFor(() -> new AVQuery<AVObject>("CommerceUserConfig").find().get(0).getAVObject("delivery").getObjectId().equals(office.getObjectId()));
        // Deleting 家 after confirming only flags the row: delete becomes 1 and the row stays in
        // the cloud, while the list drops to one entry.
        row(list(addresses), 0).findViewById(R.id.delete).performClick();
        confirm();
        waitFor(() -> cloud("CommerceDeliveryAddressModel", home.getObjectId()).getInt("delete") == 1);
        waitFor(() -> list(addresses).getAdapter().getItemCount() == 1);
        // Tapping the remaining address returns RESULT_OK to the caller.
        row(list(addresses), 0).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(addresses).getResultCode());
        assertEquals("公司", text(row(list(addresses), 0), R.id.name));
    }

    @Test
    public void myOrdersOpenOnTheFirstActiveStatusAndFilterByTab() throws Exception {
        // A price of 19.9 checks the two-decimal format, ¥19.90.
        AVObject good = good("T恤", 19.9f);
        login();
        AVObject home = address("家", true);
        // One order waits for shipping and one is shipped, with none unpaid, so the list opens on
        // tab 2.
        order(good, home, "待发货");
        order(good, home, "待收货");
        OrderMainActivity orders = openOrders();
        assertEquals(2, ((android.support.design.widget.TabLayout) orders.findViewById(R.id.tablayout)).getSelectedTabPosition());
        RecyclerView shipping = page(orders, 2);
        assertEquals(1, shipping.getAdapter().getItemCount());
        // The card of a 待发货 order: its status label, its button and a total of 1 × 19.9.
        assertEquals("买家已付款", text(row(shipping, 0), R.id.text_status));
        assertEquals("提醒发货", text(row(shipping, 0), R.id.btn2));
        assertEquals("合计：¥19.90", text(row(shipping, 0), R.id.all_price));
        // Opening the list stores a positive KEY_LAST_REQ value in preferences.
        assertTrue(PrefUtils.getLongPref(orders, "KEY_LAST_REQ") > 0);

        ((android.support.design.widget.TabLayout) orders.findViewById(R.id.tablayout)).getTabAt(0).select();
        // The all tab holds both orders, latest change first, so the shipped one leads.
        RecyclerView all = page(orders, 0);
        assertEquals(2, all.getAdapter().getItemCount());
        assertEquals("卖家已发货", text(row(all, 0), R.id.text_status));
    }

    @Test
    public void orderCardActionsFollowTheStatus() throws Exception {
        AVObject good = good("T恤", 30);
        login();
        AVObject home = address("家", true);
        // Three orders, saved in this sequence and moved to unpaid, paid and shipped; each save
        // spaces out the update times.
        AVObject unpaid = order(good, home, "待付款");
        AVObject paid = order(good, home, "待发货");
        AVObject sent = order(good, home, "待收货");
        OrderMainActivity orders = openOrders();
        // Tab 1 lists only the unpaid order.
        RecyclerView rv = page(orders, 1);
        assertEquals("取消订单", text(row(rv, 0), R.id.btn1));
        assertEquals("继续付款", text(row(rv, 0), R.id.btn2));
        // Continuing the payment starts the settle screen for a result.
        row(rv, 0).findViewById(R.id.btn2).performClick();
        assertEquals(SettleMainActivity.class.getName(), shadowOf(orders).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // Cancelling after the confirmation sets the cloud status to 交易关闭, and the card leaves the
        // unpaid tab.
        row(rv, 0).findViewById(R.id.btn1).performClick();
        confirm();
        waitFor(() -> "交易关闭".equals(cloud("CommerceOrderedModel", unpaid.getObjectId()).getString("status")));
        waitFor(() -> rv.getAdapter().getItemCount() == 0);

        ((android.support.design.widget.TabLayout) orders.findViewById(R.id.tablayout)).getTabAt(0).select();
        RecyclerView all = page(orders, 0); // newest change first: closed, sent, paid
        // Row 2 is the paid order. Its reminder dialog saves the text under remind and sets weight
        // to 100.
        row(all, 2).findViewById(R.id.btn2).performClick();
        Dialog remind = ShadowDialog.getLatestDialog();
        ((EditText) remind.findViewById(R.id.edit)).setText("请尽快发货");
        remind.findViewById(R.id.submit).performClick();
        waitFor(() -> "请尽快发货".equals(cloud("CommerceOrderedModel", paid.getObjectId()).getString("remind")));
        assertEquals(100, cloud("CommerceOrderedModel", paid.getObjectId()).getInt("weight"));

        // Row 1 is the shipped order. Confirming receipt moves it to 待评价, and the card updates its
        // status and button in place.
        assertEquals("确认收货", text(row(all, 1), R.id.btn2));
        row(all, 1).findViewById(R.id.btn2).performClick();
        confirm();
        waitFor(() -> "待评价".equals(cloud("CommerceOrderedModel", sent.getObjectId()).getString("status")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("待评价", text(row(all, 1), R.id.text_status));
        assertEquals("评价", text(row(all, 1), R.id.btn2));
        confirm(); // "确认成功，快去评价下宝贝吧！"
        assertEquals(ChooseEvaluateCommerceActivity.class.getName(), shadowOf(orders).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void orderDetailShowsNumberAddressPaymentAndRemark() throws Exception {
        AVObject good = good("T恤", 30);
        login();
        AVObject home = address("家", true);
        // A closed order is saved first, so the paid one is the second saved.
        order(good, home, "交易关闭");
        AVObject paid = order(good, home, "待发货");
        paid.put("remind", "请尽快发货");
        paid.save();
        OrderMainActivity orders = openOrders();
        // Tab 2 holds only the paid order, and tapping its card opens the detail screen.
        row(page(orders, 2), 0).performClick();
        OrderDetailActivity detail = next(orders, OrderDetailActivity.class);
        RecyclerView rv = list(detail);
        // Detail rows: 0 status and number, 1 address, 2 item, 3 total, 4 remark. The remind text
        // is shown as the remark.
        assertEquals("买家已付款", text(row(rv, 0), R.id.status_text));
        assertEquals("订单号：1000002", text(row(rv, 0), R.id.tradeNo)); // the second order
        assertEquals("家", text(row(rv, 1), R.id.name));
        assertEquals("T恤", text(row(rv, 2), R.id.name));
        assertEquals("¥30.00", text(row(rv, 3), R.id.total_text));
        assertEquals("备注：请尽快发货", text(row(rv, 4), R.id.tips));
        // A paid order offers only the reminder button, and btn1 is hidden.
        assertEquals("提醒发货", text(detail.getWindow().getDecorView(), R.id.btn2));
        assertEquals(View.GONE, detail.findViewById(R.id.btn1).getVisibility());

        // restored by the system in a new process, where the static hand-off is empty: it closes
        java.lang.reflect.Field order = OrderDetailActivity.class.getDeclaredField("order");
        order.setAccessible(true);
        order.set(null, null);
        assertTrue(Robolectric.buildActivity(OrderDetailActivity.class, detail.getIntent()).setup().get().isFinishing());
    }

    @Test
    public void logisticsShowTheCourierTimelineNewestFirst() throws Exception {
        AVObject good = good("T恤", 30);
        login();
        AVObject sent = order(good, address("家", true), "待收货");
        // The express fields are JSON arrays of one {name} object each: display name, courier code
        // and waybill number.
        sent.put("expressName", "[{\"name\":\"顺丰速运\"}]");
        sent.put("expressCompany", "[{\"name\":\"shunfeng\"}]");
        sent.put("expressId", "[{\"name\":\"SF1234567890\"}]");
        sent.save();
        OrderMainActivity orders = openOrders();
        // On the 待收货 tab, btn1 opens the logistics screen; it starts only after an asynchronous
        // step, hence the wait for a started activity.
        row(page(orders, 3), 0).findViewById(R.id.btn1).performClick();
        waitFor(() -> shadowOf(orders).peekNextStartedActivity() != null);
        ExpressMainActivity express = next(orders, ExpressMainActivity.class);
        // The company and waybill shown come from the order's JSON fields.
        assertEquals("顺丰速运", text(express.getWindow().getDecorView(), R.id.company));
        assertEquals("运单号：SF1234567890", text(express.getWindow().getDecorView(), R.id.expressid));
        RecyclerView rv = list(express);
        assertTrue(rv.getAdapter().getItemCount() > 0);
        // Timeline rows are compared as day + time strings. The first row may not sort before the
        // last, so the newest comes first.
        String newest = text(row(rv, 0), R.id.day) + text(row(rv, 0), R.id.time);
        String oldest = text(row(rv, rv.getAdapter().getItemCount() - 1), R.id.day) + text(row(rv, rv.getAdapter().getItemCount() - 1), R.id.time);
        assertTrue(newest.compareTo(oldest) >= 0);
        // The copy button puts the bare waybill number on the clipboard.
        express.findViewById(R.id.expressid_copy).performClick();
        assertEquals("SF1234567890", ((ClipboardManager) express.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
    }

    @Test
    public void reviewWithStarsAndAPhotoClosesTheOrder() throws Exception {
        AVObject good = good("T恤", 30);
        login();
        // An order already waiting for a review, shown on tab 4.
        AVObject done = order(good, address("家", true), "待评价");
        OrderMainActivity orders = openOrders();
        row(page(orders, 4), 0).findViewById(R.id.btn2).performClick();
        ChooseEvaluateCommerceActivity choose = next(orders, ChooseEvaluateCommerceActivity.class);
        // Each item of the order has its own evaluate button, which opens the review screen for a
        // result. The intent is peeked first so the result can be handed back at the end.
        row(list(choose), 0).findViewById(R.id.evaluate).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent evaluateIntent = shadowOf(choose).peekNextStartedActivityForResult().intent;
        final EvaluateMainActivity evaluate = next(choose, EvaluateMainActivity.class);

        assertTrue(evaluate.findViewById(R.id.submit).getWidth() > 0); // beside the stars
        // Submitting with no text is refused.
        evaluate.findViewById(R.id.submit).performClick();
        assertEquals("您还没有输入评价", toast());
        StarLevelView stars = (StarLevelView) evaluate.findViewById(R.id.adapter_star_level);
        long now = SystemClock.uptimeMillis();
        // A touch at 60% of the star bar's width gives 3 of 5 stars, the level stored below.
        stars.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, stars.getWidth() * 0.6f, 5, 0));
        ((EditText) evaluate.findViewById(R.id.edit)).setText("很合身");
        // Row 0 of the photo list starts a picker for a result, answered here with a file URI.
        row(list(evaluate), 0).performClick();
        Intent picker = shadowOf(evaluate).peekNextStartedActivityForResult().intent;
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", photo);
        shadowOf(evaluate).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // One photo plus the add cell makes two rows.
        assertEquals(2, list(evaluate).getAdapter().getItemCount());
        row(list(evaluate), 1).performClick(); // a second photo, gone before the upload, is left out
        shadowOf(evaluate).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(photo.getParent(), "gone.png"))));
        // The second pick points at a file that was never written, yet it still adds a row, three
        // in all.
        assertEquals(3, list(evaluate).getAdapter().getItemCount());
        // Anonymity is switched on before the submit.
        evaluate.findViewById(R.id.anonymousLayout).performClick();
        evaluate.findViewById(R.id.submit).performClick();
        waitFor(evaluate::isFinishing);

        AVObject review = new AVQuery<AVObject>("CommerceEvaluateModel").find().get(0);
        // The review keeps level 3, the text, anonymity and only the one real photo. The level
        // summary starts at 3 stars over 1 review.
        assertEquals(3, review.getInt("level"));
        assertEquals("很合身", review.getString("content"));
        assertTrue(review.getBoolean("anonymous"));
        assertEquals(1, review.getList("imgList").size());
        AVObject level = new AVQuery<AVObject>("CommerceEvaluateLevel").find().get(0);
        assertEquals(3, level.getInt("totalLevel"));
        assertEquals(1, level.getInt("totalNum"));
        // Handing the review screen's result back to the chooser closes the order as 交易成功.
        shadowOf(choose).receiveResult(evaluateIntent, shadowOf(evaluate).getResultCode(), shadowOf(evaluate).getResultIntent());
        waitFor(() -> "交易成功".equals(cloud("CommerceOrderedModel", done.getObjectId()).getString("status")));
    }
}
