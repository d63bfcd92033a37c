/*
 * Robolectric tests that drive the mall's browsing screens against AVObject rows saved by the test
 * itself. Helpers seed categories and goods, each with an uploaded image file. A test opens an
 * activity, idles the main looper until an asynchronous query fills a list, then clicks a view and
 * opens the activity that the click started. Lists are read by making a RecyclerView measure and
 * lay out at a fixed 480x4000 size so that its view holders exist. Each test seeds its own data
 * first, because goods are listed newest saved first and every row count depends on exactly what
 * was saved.
 */
package com.beldenia.commerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.beldenia.commerce.activity.RecommendListActivity;
import com.beldenia.commerce.activity.childrenclass.ChildrenClassifiedCommerceActivity;
import com.beldenia.commerce.activity.childrenclass.pager.ChildrenClassPagerAdapter;
import com.beldenia.commerce.activity.subclass.pager.SubClassPagerAdapter;
import com.beldenia.commerce.activity.subclass.SubClassCommerceMainActivity;
import com.beldenia.commerce.activity.subclass.SubClassifiedCommerceActivity;
import com.beldenia.commerce.module.detail.CommerceDetailActivity;
import com.beldenia.commerce.module.evaluate.EvaluateListActivity;
import com.beldenia.commerce.module.search.CommerceSearchActivity;
import com.beldenia.commerce.status.OrderStatus;
import com.quavatra.base.util.AppHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MallBrowseTest {

    /**
     * Written as pkgName on every class row and as channel on every good, so all seeded rows carry
     * the same value.
     */
    private static final String PKG = "com.quavatra.bill";

    // ---- the goods the mall browses, stored in the LeanCloud replacement ----

    private static AVFile file(String name) throws Exception {
        // The image lives in the application's cache directory, so seeding two rows with the same
        // name rewrites the same file before the second upload.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".png");
        FileOutputStream out = new FileOutputStream(f);
        // Only four bytes are written; the file just has to exist for the upload below.
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        out.close();
        // The AVFile takes the same .png name and points at the local path; save() uploads it so
        // the returned file can be stored in a row's image field.
        AVFile file = AVFile.withAbsoluteLocalPath(name + ".png", f.getAbsolutePath());
        file.save();
        return file;
    }

    /**
     * Saves one category row of the given class name, using that name for its icon file too. The
     * parent link is stored under parentKey: "clazz" for a sub-class under its class, "subClazz"
     * for a children class under its sub-class.
     */
    private static AVObject clazz(String className, String name, String parentKey, AVObject parent) throws Exception {
        AVObject o = new AVObject(className);
        o.put("nameCn", name);
        o.put("iconUrl", file(name));
        o.put("pkgName", PKG);
        o.put("weight", 1);
        // Top-level classes pass a null parent and get no parent key at all.
        if (parent != null) o.put(parentKey, parent);
        o.save();
        return o;
    }

    /**
     * Saves one good with fixed prices, 20 original and 12.5 current, which the mall shows as
     * "20.00" and "12.50". The tests use the tags "advertisement", "recommand" and "normal".
     */
    private static AVObject good(String name, String tag, AVObject... classes) throws Exception {
        AVObject o = new AVObject("CommerceModel");
        o.put("name", name);
        o.put("des", name + "的描述");
        o.put("tag", tag);
        o.put("status", 0);
        o.put("channel", PKG);
        o.put("originalPrice", 20);
        o.put("currentPrice", 12.5);
        o.put("preImg", file(name));
        // Classes are taken by position: the first is stored as commerceClass, the second as
        // commerceSubClass and the third as commerceChildrenClass. Passing none leaves the good
        // unclassified, and a fourth would run past the keys array.
        String[] keys = {"commerceClass", "commerceSubClass", "commerceChildrenClass"};
        for (int i = 0; i < classes.length; i++) o.put(keys[i], classes[i]);
        o.save();
        Thread.sleep(2); // distinct updatedAt, the paging cursor
        return o;
    }

    /**
     * Polls up to 250 times with 20 ms sleeps, about five seconds, and idles the main looper
     * before each check so callbacks posted by background queries have run. It fails with an
     * AssertionError when the condition never holds.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /**
     * setup() takes the activity through create, start, resume and becoming visible, so its views
     * are attached before the test reads them.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The screen the last click started, opened with its intent. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // Idling first lets a click whose startActivity was posted to the main looper reach the
        // shadow before the intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity takes the intent off the shadow's queue, so each started screen
        // can be opened once; the component check fails at once when the click went elsewhere.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent);
    }

    /**
     * Scrolling and then laying out at an exact 480x4000 size gives
     * findViewHolderForAdapterPosition a bound holder to return; for a position with no holder it
     * returns null and the call throws.
     */
    private static View holder(RecyclerView rv, int position) {
        rv.scrollToPosition(position);
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 4000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The id must name a TextView under root; the cast fails for any other view type.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Waits for this exact item count, so a list that jumps past the count never matches and times
     * out.
     */
    private static void waitCount(final RecyclerView rv, final int count) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rv.getAdapter().getItemCount() == count;
            }
        });
    }

    /**
     * The exact count includes one row for each header section that has data, plus one row per two
     * goods. For example, five rows in the first test: three header rows and two rows for four
     * goods.
     */
    private static CommerceMainActivity openMall(int items) throws Exception {
        CommerceMainActivity mall = Robolectric.buildActivity(CommerceMainActivity.class).setup().get();
        waitCount((RecyclerView) mall.findViewById(R.id.recyclerView), items);
        return mall;
    }

    /** From the mall's category strip (its first row) to the category's screen. */
    private static SubClassCommerceMainActivity openCategory(CommerceMainActivity mall, String name) throws Exception {
        // The strip is a nested RecyclerView inside the outer list's first row, so a category must
        // exist for row 0 to be the strip.
        RecyclerView strip = (RecyclerView) holder((RecyclerView) mall.findViewById(R.id.recyclerView), 0).findViewById(R.id.recyclerView);
        // The loop has no upper bound: it needs the name to be in the strip, and past the last
        // cell holder throws instead of ending.
        for (int i = 0; ; i++) {
            View cell = holder(strip, i);
            if (text(cell, R.id.text).equals(name)) {
                cell.performClick();
                return next(mall, SubClassCommerceMainActivity.class);
            }
        }
    }

    // ---- jobs ----

    @Test
    public void mallHomeShowsBannerCategoriesRecommendationsAndHotGoodsTwoPerRow() throws Exception {
        // Four goods in all: a banner good, a recommended good and two plain goods in the one
        // category. Together they give the five rows checked below.
        AVObject food = clazz("CommerceClassModel", "食品", null, null);
        good("横幅商品", "advertisement");
        good("推荐商品", "recommand");
        good("苹果", "normal", food);
        good("香蕉", "normal", food);

        CommerceMainActivity mall = openMall(5);
        RecyclerView rv = (RecyclerView) mall.findViewById(R.id.recyclerView);
        // View types by row: three different header rows, then two rows of type 4 that each hold
        // two goods.
        int[] types = new int[5];
        for (int i = 0; i < 5; i++) types[i] = rv.getAdapter().getItemViewType(i);
        assertEquals("[1, 2, 3, 4, 4]", Arrays.toString(types));
        // Row 3 is the first goods row and the one that shows the section subtitle. Goods run
        // newest first, so 香蕉, saved last, fills the left cell and 苹果 the right one.
        View firstRow = holder(rv, 3);
        assertEquals("热销精选", text(firstRow, R.id.subtitle));
        assertEquals("香蕉", text(firstRow.findViewById(R.id.layout1), R.id.name));
        assertEquals("苹果", text(firstRow.findViewById(R.id.layout2), R.id.name));
        assertEquals("12.50", text(firstRow.findViewById(R.id.layout1), R.id.currentPrice));
        assertEquals(View.VISIBLE, firstRow.findViewById(R.id.layout1).findViewById(R.id.origPrice).getVisibility());
        assertEquals("20.00", text(firstRow.findViewById(R.id.layout1), R.id.origPrice));
        // Row 4 holds the two older goods, the recommended one and then the banner one, with its
        // subtitle hidden.
        assertEquals(View.GONE, holder(rv, 4).findViewById(R.id.subtitle).getVisibility());
        // After a successful load the no-network view stays hidden and the cart entry shows on the
        // mall.
        assertEquals(View.GONE, mall.findViewById(R.id.nowifi).getVisibility());
        assertEquals(View.VISIBLE, mall.findViewById(R.id.cart_layout).getVisibility());
    }

    @Test
    public void topBarShowsItsIconsWithTheSearchBarBetweenThem() throws Exception {
        // One good gives openMall(1) a row to wait for before the bar is measured.
        good("苹果", "normal");
        CommerceMainActivity mall = openMall(1);
        // Each icon must be shown, laid out with a width and hold a drawable. The search box only
        // has to have a non-zero width.
        for (int id : new int[]{R.id.imgLeft, R.id.cartImg, R.id.imgRight}) {
            ImageView icon = (ImageView) mall.findViewById(id);
            assertTrue(icon.isShown() && icon.getWidth() > 0 && icon.getDrawable() != null);
        }
        assertTrue(mall.findViewById(R.id.search_layout).getWidth() > 0);
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        // Twelve goods, saved as 商品0 to 商品11, are more than the first page of ten.
        for (int i = 0; i < 12; i++) good("商品" + i, "normal");
        CommerceMainActivity mall = openMall(5); // the first page: 10 goods in 5 rows
        RecyclerView rv = (RecyclerView) mall.findViewById(R.id.recyclerView);
        // Binding row 4, the last row of the first page, makes the list ask for the next page.
        holder(rv, 4);
        // The two goods left add a sixth row. Newest first, 商品11 leads row 0 and the oldest, 商品0,
        // lands in the right cell of row 5.
        waitCount(rv, 6);
        assertEquals("商品0", text(holder(rv, 5).findViewById(R.id.layout2), R.id.name));
    }

    @Test
    public void pullToRefreshShowsTheNewGoods() throws Exception {
        // The mall opens with one good, and three more are saved behind its back, so only a
        // refresh can show them.
        good("苹果", "normal");
        CommerceMainActivity mall = openMall(1);
        good("香蕉", "normal");
        good("橙子", "normal");
        good("横幅商品", "advertisement");
        RecyclerView rv = (RecyclerView) mall.findViewById(R.id.recyclerView);
        // what the pulled SwipeRefreshLayout calls once its spinner settles
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(mall.findViewById(R.id.swipeRefreshLayout), "mListener")).onRefresh();
        waitCount(rv, 3); // the banner, then 4 goods two per row
        // The banner good is the newest, so it also opens the first goods row after the banner
        // row. 苹果, saved first, comes last, in the right cell of row 2.
        assertEquals("横幅商品", text(holder(rv, 1).findViewById(R.id.layout1), R.id.name));
        assertEquals("苹果", text(holder(rv, 2).findViewById(R.id.layout2), R.id.name));
    }

    @Test
    public void pullToRefreshWhileTheNextPageLoadsStartsFromTheFirstPage() throws Exception {
        // As in the paging test, ten goods fill the five first-page rows and two are left for page
        // two.
        for (int i = 0; i < 12; i++) good("商品" + i, "normal");
        CommerceMainActivity mall = openMall(5);
        RecyclerView rv = (RecyclerView) mall.findViewById(R.id.recyclerView);
        holder(rv, 4); // the end is reached: the next page is asked for
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(mall.findViewById(R.id.swipeRefreshLayout), "mListener")).onRefresh();
        waitCount(rv, 5);
        // Row 0 again starts with the newest good, 商品11, as on a fresh first page.
        assertEquals("商品11", text(holder(rv, 0).findViewById(R.id.layout1), R.id.name));
    }

    @Test
    public void customerServiceOpensQqChatWithTheConfiguredNumber() throws Exception {
        // The application object must exist before the configuration can be read into OrderStatus.
        assertNotNull(CommerceManager.getAppContext());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "123456789".equals(OrderStatus.customerServiceQq); // config.txt, read at the app's start
            }
        });
        good("苹果", "normal");
        CommerceMainActivity mall = openMall(1);
        // With no QQ package installed, the left icon only shows a toast.
        mall.findViewById(R.id.imgLeft).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请先安装QQ！", ShadowToast.getTextOfLatestToast());

        // A PackageInfo with a matching ApplicationInfo lets the shadow package manager report the
        // package as installed.
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        qq.applicationInfo = new android.content.pm.ApplicationInfo();
        qq.applicationInfo.packageName = qq.packageName;
        shadowOf(mall.getPackageManager()).installPackage(qq);
        mall.findViewById(R.id.imgLeft).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The second click starts a view intent whose data URI carries the configured number as
        // its uin parameter.
        assertEquals("mqqwpa://im/chat?chat_type=wpa&uin=123456789",
                shadowOf(mall).getNextStartedActivity().getDataString());
    }

    @Test
    public void categoryShowsItsSubClassesAndGoods() throws Exception {
        // Two top-level classes each get one sub-class, plus one good in 食品 and one unclassified
        // good. Only 食品's sub-class and good may appear on its screen.
        AVObject food = clazz("CommerceClassModel", "食品", null, null);
        clazz("CommerceSubClassModel", "水果", "clazz", food);
        clazz("CommerceSubClassModel", "衣服", "clazz", clazz("CommerceClassModel", "服装", null, null));
        good("苹果", "normal", food);
        good("衬衫", "normal");

        // The mall shows two rows here: the category strip and one row for both goods.
        SubClassCommerceMainActivity category = openCategory(openMall(2), "食品");
        RecyclerView rv = (RecyclerView) category.findViewById(R.id.recyclerView);
        waitCount(rv, 2);
        // The category screen's title is the name of the tapped category.
        assertEquals("食品", text(category.getWindow().getDecorView(), R.id.tvTitle));
        assertEquals("水果", text(holder(rv, 0), R.id.forumText1));
        // Row 0 is the sub-class grid; with a single sub-class, its second cell is INVISIBLE.
        assertEquals(View.INVISIBLE, holder(rv, 0).findViewById(R.id.layout2).getVisibility());
        assertEquals("苹果", text(holder(rv, 1).findViewById(R.id.layout1), R.id.name));
        // Row 1 lists the category's goods two per row; one good leaves the right cell invisible
        // in the same way.
        assertEquals(View.INVISIBLE, holder(rv, 1).findViewById(R.id.layout2).getVisibility());
    }

    @Test
    public void categoryWithoutSubClassesShowsItIsBeingBuilt() throws Exception {
        // The category has a good in the mall but no sub-class rows, so its screen has nothing to
        // list.
        clazz("CommerceClassModel", "食品", null, null);
        good("苹果", "normal");
        SubClassCommerceMainActivity category = openCategory(openMall(2), "食品");
        // The placeholder is polled for because the sub-class query answers asynchronously.
        final View developing = category.findViewById(R.id.developing_layout);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return developing.getVisibility() == View.VISIBLE;
            }
        });
    }

    @Test
    public void subClassShowsOneTabPerChildClass() throws Exception {
        // A three-level chain: class 食品, sub-class 水果 under it, and children class 苹果类 under that.
        // 红富士 sits in all three levels, 草莓 only in the first two.
        AVObject food = clazz("CommerceClassModel", "食品", null, null);
        AVObject fruit = clazz("CommerceSubClassModel", "水果", "clazz", food);
        AVObject apples = clazz("CommerceChildrenClassModel", "苹果类", "subClazz", fruit);
        good("红富士", "normal", food, fruit, apples);
        good("草莓", "normal", food, fruit);

        SubClassCommerceMainActivity category = openCategory(openMall(2), "食品");
        RecyclerView grid = (RecyclerView) category.findViewById(R.id.recyclerView);
        waitCount(grid, 2);
        // The first cell of the sub-class grid is 水果, the only sub-class, and it opens the
        // children-class screen.
        holder(grid, 0).findViewById(R.id.layout1).performClick();
        ChildrenClassifiedCommerceActivity tabs = next(category, ChildrenClassifiedCommerceActivity.class);

        final TabLayout tabLayout = (TabLayout) tabs.findViewById(R.id.tablayout);
        // Tabs appear once the children classes load: the leading "全部" tab plus one tab per
        // children class, two here.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return tabLayout.getTabCount() == 2;
            }
        });
        assertEquals("全部", tabLayout.getTabAt(0).getText());
        assertEquals("苹果类", tabLayout.getTabAt(1).getText());
        ChildrenClassPagerAdapter pages = (ChildrenClassPagerAdapter) ((ViewPager) tabs.findViewById(R.id.viewpager)).getAdapter();
        // The "全部" page holds both goods in one row, newest first, so 草莓 takes the left cell.
        waitCount(pages.getRecyclerView(0), 1);
        assertEquals("草莓", text(holder(pages.getRecyclerView(0), 0).findViewById(R.id.layout1), R.id.name));
        // Selecting the tab loads the second page. It filters by 苹果类, which leaves only 红富士 and an
        // invisible right cell.
        tabLayout.getTabAt(1).select();
        waitCount(pages.getRecyclerView(1), 1);
        assertEquals("红富士", text(holder(pages.getRecyclerView(1), 0).findViewById(R.id.layout1), R.id.name));
        assertEquals(View.INVISIBLE, holder(pages.getRecyclerView(1), 0).findViewById(R.id.layout2).getVisibility());
    }

    @Test
    public void viewAllShowsEverySubClassInTabs() throws Exception {
        AVObject food = clazz("CommerceClassModel", "食品", null, null);
        AVObject fruit = null;
        // Eight sub-classes under 食品. fruit ends as the last one saved, 子类7, and only 苹果 is put in
        // it.
        for (int i = 0; i < 8; i++) fruit = clazz("CommerceSubClassModel", "子类" + i, "clazz", food);
        good("苹果", "normal", food, fruit);

        SubClassCommerceMainActivity category = openCategory(openMall(2), "食品");
        RecyclerView grid = (RecyclerView) category.findViewById(R.id.recyclerView);
        waitCount(grid, 2);
        // With eight sub-classes, the grid's eighth cell carries the "查看全部" entry.
        View more = holder(grid, 0).findViewById(R.id.layout8);
        assertEquals("查看全部", text(more, R.id.forumText8));
        more.performClick();
        SubClassifiedCommerceActivity all = next(category, SubClassifiedCommerceActivity.class);

        TabLayout tabLayout = (TabLayout) all.findViewById(R.id.tablayout);
        // The tab count is checked without waiting because the sub-classes are handed over through
        // the static field cleared below: "全部" plus eight.
        assertEquals(9, tabLayout.getTabCount());
        assertEquals("全部", tabLayout.getTabAt(0).getText());
        SubClassPagerAdapter pages = (SubClassPagerAdapter) ((ViewPager) all.findViewById(R.id.viewpager)).getAdapter();
        waitCount(pages.getRecyclerView(0), 1);
        // The "全部" page lists the category's goods, here the single 苹果.
        assertEquals("苹果", text(holder(pages.getRecyclerView(0), 0).findViewById(R.id.layout1), R.id.name));

        // restored by the system in a new process, where the static hand-off is empty: it closes
        java.lang.reflect.Field subClasses = SubClassifiedCommerceActivity.class.getDeclaredField("pendingSubClasses");
        // The field is private and static, so it is opened by reflection and set to null on the
        // class, with no instance.
        subClasses.setAccessible(true);
        subClasses.set(null, null);
        // Reopening with the same intent finds nothing to show, and the activity is already
        // finishing after setup.
        assertTrue(open(SubClassifiedCommerceActivity.class, all.getIntent()).isFinishing());
    }

    @Test
    public void recommendTitleOpensTheRecommendedGoods() throws Exception {
        // No categories or banner here, so row 0 of the mall is the recommendation row whose title
        // is tapped.
        good("推荐商品", "recommand");
        good("苹果", "normal");
        CommerceMainActivity mall = openMall(2);
        holder((RecyclerView) mall.findViewById(R.id.recyclerView), 0).findViewById(R.id.title).performClick();
        RecommendListActivity list = next(mall, RecommendListActivity.class);
        RecyclerView rv = (RecyclerView) list.findViewById(R.id.recyclerView);
        waitCount(rv, 1);
        // Only the good tagged "recommand" is listed; the plain 苹果 is left out.
        assertEquals("推荐商品", text(holder(rv, 0).findViewById(R.id.layout1), R.id.name));
    }

    @Test
    public void searchFindsGoodsAndKeepsTheHistory() throws Exception {
        // Only 红苹果 contains the keyword 苹果, so the search must give one row with a single good.
        good("红苹果", "normal");
        good("香蕉", "normal");
        CommerceMainActivity mall = openMall(1);
        mall.findViewById(R.id.search_layout).performClick();
        CommerceSearchActivity search = next(mall, CommerceSearchActivity.class);

        EditText edit = (EditText) search.findViewById(R.id.search_edit);
        edit.setText("苹果");
        // The keyboard's search action runs the first search; the second search below uses the
        // search button instead.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView rv = (RecyclerView) search.findViewById(R.id.recyclerView);
        waitCount(rv, 1);
        assertEquals("红苹果", text(holder(rv, 0).findViewById(R.id.layout1), R.id.name));
        // The history is one comma-separated string in preferences, newest keyword first.
        assertEquals("苹果", AppHelper.getString("commerce_search_history"));
        // Each search is also recorded as a CommerceSearchKeyword row, and exactly one exists for
        // 苹果.
        AVQuery<AVObject> keywords = new AVQuery<>("CommerceSearchKeyword");
        keywords.whereEqualTo("keyWord", "苹果");
        assertEquals(1, keywords.find().size());

        edit.setText("西瓜");
        search.findViewById(R.id.search_text).performClick();
        // A search with no match shows the no-data view, and its keyword still goes to the front
        // of the history.
        final View nodata = search.findViewById(R.id.nodata);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return nodata.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("西瓜,苹果", AppHelper.getString("commerce_search_history"));

        // A newly opened search screen builds one history view per stored keyword, two here.
        search = open(CommerceSearchActivity.class, new Intent());
        assertEquals(2, ((ViewGroup) search.findViewById(R.id.layoutHistorySearch)).getChildCount());
        // Deleting sets the stored string to empty and hides the whole history block.
        search.findViewById(R.id.layoutHistoryDelete).performClick();
        assertEquals("", AppHelper.getString("commerce_search_history"));
        assertEquals(View.GONE, search.findViewById(R.id.layoutHistory).getVisibility());

        // a full history of ten drops the oldest keyword
        AppHelper.putString("commerce_search_history", "k0,k1,k2,k3,k4,k5,k6,k7,k8,k9");
        // The field is fetched again because the earlier reference belongs to the previous search
        // screen.
        edit = (EditText) search.findViewById(R.id.search_edit);
        edit.setText("西瓜");
        search.findViewById(R.id.search_text).performClick();
        // Worked case: ten stored keywords plus 西瓜 would make eleven, so k9, the oldest, is
        // dropped and 西瓜 leads.
        assertEquals("西瓜,k0,k1,k2,k3,k4,k5,k6,k7,k8", AppHelper.getString("commerce_search_history"));
    }

    @Test
    public void productDetailShowsPricesTypesRatingAndFirstReview() throws Exception {
        // Two types priced 15 and 9, and two reviews at levels 5 and 3. The evaluate-level row
        // holds their sum, 8, over 2 reviews.
        AVObject apple = good("苹果", "normal");
        type(apple, "大果", 15);
        type(apple, "小果", 9);
        review(apple, "很甜", 5);
        review(apple, "一般", 3);
        AVObject level = new AVObject("CommerceEvaluateLevel");
        level.put("commerce", apple);
        level.put("totalLevel", 8);
        level.put("totalNum", 2);
        level.save();

        CommerceDetailActivity detail = openDetail();
        // The first type saved is preselected: its name is added in brackets and its price
        // replaces the good's 12.5.
        assertEquals("苹果(大果)", text(detail.getWindow().getDecorView(), R.id.name));
        assertEquals("¥ 15.00", text(detail.getWindow().getDecorView(), R.id.currentPrice));
        // typelayout holds one chip per type.
        assertEquals(2, ((ViewGroup) detail.findViewById(R.id.typelayout)).getChildCount());
        // The image counter reads position over count; each type here has one image URL.
        assertEquals("1/1", text(detail.getWindow().getDecorView(), R.id.num));
        final TextView title = (TextView) detail.findViewById(R.id.evaluate_title);
        final ViewGroup reviews = (ViewGroup) detail.findViewById(R.id.layout_evaluate);
        // Reviews load asynchronously. The title shows the review count, and only the newest
        // review, 一般, is previewed.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return title.getText().toString().equals("商品评价(2)") && reviews.getChildCount() == 1;
            }
        });
        assertEquals("一般", text(reviews, R.id.content));
        // An anonymous review shows the fixed "匿名用户" name instead of a user's name.
        assertEquals("匿名用户", text(reviews, R.id.username));

        ((ViewGroup) detail.findViewById(R.id.typelayout)).getChildAt(1).performClick();
        // Tapping the second chip switches the name and price to 小果 at 9.
        assertEquals("苹果(小果)", text(detail.getWindow().getDecorView(), R.id.name));
        assertEquals("¥ 9.00", text(detail.getWindow().getDecorView(), R.id.currentPrice));

        // Tapping the review title opens the full review list.
        detail.findViewById(R.id.layout_evaluate_title).performClick();
        EvaluateListActivity list = next(detail, EvaluateListActivity.class);
        RecyclerView rv = (RecyclerView) list.findViewById(R.id.recyclerView);
        waitCount(rv, 3);
        // Row 0 is a summary: 8 total stars over 2 reviews of at most 5 stars gives 8 / 10, shown
        // as 80.0%.
        assertEquals("80.0% 好评", text(holder(rv, 0), R.id.star_des));
        assertTrue(holder(rv, 0).findViewById(R.id.star_des).getWidth() > 0); // beside the stars
        // Rows 1 and 2 are the reviews, newest first.
        assertEquals("一般", text(holder(rv, 1), R.id.content));
        assertEquals("很甜", text(holder(rv, 2), R.id.content));
    }

    @Test
    public void buyButtonFollowsTheChosenTypesStock() throws Exception {
        // The first type, 大果, is given status 1 after saving, while 小果 keeps status 0.
        AVObject apple = good("苹果", "normal");
        AVObject big = type(apple, "大果", 15);
        big.put("status", 1);
        big.save();
        type(apple, "小果", 9);
        CommerceDetailActivity detail = openDetail();
        TextView buy = (TextView) detail.findViewById(R.id.buy);
        // The preselected first type has status 1, so the buy button shows "缺货".
        assertEquals("缺货", buy.getText().toString());
        ((ViewGroup) detail.findViewById(R.id.typelayout)).getChildAt(1).performClick();
        // Choosing 小果, with status 0, enables the button with its buy text; choosing 大果 again
        // disables it.
        assertTrue(buy.isEnabled() && buy.getText().toString().equals("立即购买"));
        ((ViewGroup) detail.findViewById(R.id.typelayout)).getChildAt(0).performClick();
        assertTrue(!buy.isEnabled() && buy.getText().toString().equals("缺货"));
    }

    @Test
    public void specSheetOpensForASpecWithoutPriceRange() throws Exception {
        AVObject apple = good("苹果", "normal");
        // A specification with values but no rangeList, unlike the colour specs of the order
        // tests.
        AVObject spec = new AVObject("CommerceSpecification");
        spec.put("type", type(apple, "大果", 15));
        spec.put("name", "产地");
        spec.put("valueList", Arrays.asList("山东"));
        spec.save();
        CommerceDetailActivity detail = openDetail();
        detail.findViewById(R.id.buy).performClick();
        // With no range, the sheet shows the type's single price, 15, formatted as "¥15.00".
        assertEquals("¥15.00", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.price)).getText().toString());
    }

    /**
     * Opens the mall with one goods row and taps its first cell, the newest good. The bottom bar
     * becoming visible is the sign that the detail has loaded.
     */
    private CommerceDetailActivity openDetail() throws Exception {
        CommerceMainActivity mall = openMall(1);
        holder((RecyclerView) mall.findViewById(R.id.recyclerView), 0).findViewById(R.id.layout1).performClick();
        CommerceDetailActivity detail = next(mall, CommerceDetailActivity.class);
        final View bottom = detail.findViewById(R.id.bottom_layout);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return bottom.getVisibility() == View.VISIBLE;
            }
        });
        return detail;
    }

    /**
     * Saves a type of the good with original price 20 and the given current price; the first type
     * saved is the one the detail screen starts on.
     */
    private static AVObject type(AVObject good, String name, float price) throws Exception {
        AVObject type = new AVObject("CommerceType");
        type.put("commerce", good);
        type.put("name", name);
        type.put("status", 0);
        type.put("originalPrice", 20);
        type.put("currentPrice", price);
        // The image list holds one uploaded file's URL, which is why the detail counter reads 1/1.
        type.put("imgList", Arrays.asList(file(name).getUrl()));
        type.save();
        return type;
    }

    /**
     * Saves a visible review with anonymous always true. The short sleep keeps save times apart so
     * that the newest-first order is fixed.
     */
    private static void review(AVObject good, String content, int level) throws Exception {
        AVObject review = new AVObject("CommerceEvaluateModel");
        review.put("commerce", good);
        review.put("status", 0);
        review.put("content", content);
        review.put("level", level);
        review.put("anonymous", true);
        review.put("time", System.currentTimeMillis());
        review.put("des", "规格");
        review.save();
        Thread.sleep(2);
    }
}
