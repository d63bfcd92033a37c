/*
 * Tests the discovery tab of BillMainActivity: its grid filled after a channel config is fetched,
 * the board list cached through CacheStore and refreshed from published ForumModel objects, and
 * the unread-replies badge for a logged-in user. Results arrive asynchronously, so waitFor
 * alternates looper idles with real sleeps until a condition holds. Each test clears AppHelper's
 * cached prefs first and builds a new activity through openTab.
 */
package com.quavatra.bill.module.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.LogInCallback;
import com.quavatra.base.activity.WebH5Activity;
import com.quavatra.base.util.AppHelper;
import com.quavatra.bill.BillMainActivity;
import com.quavatra.bill.R;
import com.quavatra.bill.module.shop.ShoppingActivity;
import com.quavatra.bill.module.stars.StarDetailActivity;
import com.quavatra.common.UserInfoHelper;
import com.quavatra.forum.activity.CommentToMeActivity;
import com.quavatra.forum.activity.PostListActivity;
import com.quavatra.forum.cache.CacheStore;
import com.quavatra.forum.model.ForumModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryMainViewTest {

    private BillMainActivity activity;

    /**
     * Up to 400 rounds of an idle plus a 25 ms real sleep, about 10 s, which gives background
     * threads time to post back; it never fails on timeout, so callers assert afterwards.
     */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 400 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // A last idle runs whatever was posted after the final check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void freshPrefs() {
        // the prefs of this test's app, not those cached by an earlier test
        AppHelper.prefs = null;
        AppHelper.todayPrefs = null;
    }

    /**
     * Builds a new BillMainActivity on each call; clicking layout3 shows the discovery view, the
     * third child of the container.
     */
    private DiscoveryMainView openTab() {
        activity = Robolectric.buildActivity(BillMainActivity.class).setup().get();
        activity.findViewById(R.id.layout3).performClick();
        return (DiscoveryMainView) ((ViewGroup) activity.findViewById(R.id.container)).getChildAt(2);
    }

    /**
     * Builds each cell with getView to read its text label, clicks the first match and returns the
     * intent that click recorded on the activity; an unknown title fails the test.
     */
    private Intent clickGrid(GridView grid, String title) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View item = grid.getAdapter().getView(i, null, grid);
            if (title.equals(((TextView) item.findViewById(R.id.text)).getText().toString())) {
                grid.performItemClick(item, i, 0);
                return shadowOf(activity).getNextStartedActivity();
            }
        }
        throw new AssertionError("no grid item " + title);
    }

    @Test
    public void channelConfigAddsTheCouponShopAndGridItemsOpenTheirPages() throws Exception {
        DiscoveryMainView discovery = openTab();
        assertEquals(View.VISIBLE, discovery.getVisibility());
        final GridView grid = (GridView) discovery.findViewById(R.id.grid);
        // Nine cells once the fetched config has added the coupon cell, which comes first.
        waitFor(() -> grid.getAdapter().getCount() == 9);
        // check_1.0.txt of the stand-in server: channel "default", prices, cool-down
        assertEquals("default", AppHelper.getString("check_info"));
        // The fetched config is copied into AppHelper prefs under these keys.
        assertEquals("19.9", AppHelper.getString("vip1"));
        assertEquals("30", AppHelper.getString("delay_time"));
        assertEquals("优惠券", ((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.text)).getText());

        assertEquals(ShoppingActivity.class.getName(), clickGrid(grid, "优惠券").getComponent().getClassName());
        assertEquals(OneActivity.class.getName(), clickGrid(grid, "每日一言").getComponent().getClassName());
        Intent star = clickGrid(grid, "星座运势");
        assertEquals(StarDetailActivity.class.getName(), star.getComponent().getClassName());
        assertEquals("0", star.getStringExtra("more_item_type"));
        Intent fuli = clickGrid(grid, "福利社");
        assertEquals(WebH5Activity.class.getName(), fuli.getComponent().getClassName());
        // Web cells open WebH5Activity with a url extra and, for 号码解析, a title extra as well.
        assertEquals("http://web.beta-host.example/fuli.html", fuli.getStringExtra("url"));
        Intent haoma = clickGrid(grid, "号码解析");
        assertEquals("号码解析", haoma.getStringExtra("title"));
        assertEquals("http://web.beta-host.example/jzys/haoma.html", haoma.getStringExtra("url"));
    }

    @Test
    public void boardListOpensABoardAndMessagesNeedALogin() throws Exception {
        // no board list cached by an earlier start
        Field cacheDir = CacheStore.class.getDeclaredField("cacheDir");
        cacheDir.setAccessible(true);
        new File(cacheDir.get(null) + CacheStore.forumKey).delete();
        // a first start before any board is published caches an empty list
        openTab();
        // Waits until the first start has written its list to the cache.
        waitFor(() -> CacheStore.load(CacheStore.forumKey) != null);
        // A board saved remotely as published, with minimum age 0 and this app's package name, so
        // the next start lists it.
        AVObject board = new AVObject("ForumModel");
        board.put("nameCn", "记账心得");
        board.put("discription", "晒晒你的账本");
        board.put("publish", true);
        board.put("minAge", 0);
        board.put("package_name", "com.quavatra.bill");
        board.save();

        DiscoveryMainView discovery = openTab();
        final ListView list = (ListView) discovery.findViewById(com.quavatra.forum.R.id.listview);
        waitFor(() -> list.getAdapter().getCount() == 3); // header, board, footer
        // Row 1 shows the nameCn and discription of the saved board.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("记账心得", ((TextView) row.findViewById(R.id.type)).getText());
        assertEquals("晒晒你的账本", ((TextView) row.findViewById(R.id.extra)).getText());

        // Tapping a board starts PostListActivity with the board as a Parcelable forum extra.
        list.performItemClick(row, 1, 0);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(PostListActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("记账心得", ((ForumModel) open.getParcelableExtra("forum")).name);

        // not logged in: the login prompt instead of the messages page
        discovery.findViewById(com.quavatra.forum.R.id.tvLeft).performClick();
        // 300 ms of simulated time lets the prompt dialog appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void unreadBadgeCountsRepliesAndOpensMessages() throws Exception {
        // Third-party login with an empty callback; the current user is read right after it.
        AVUser.loginWithAuthData(new AVUser.AVThirdPartyUserAuth("token", "0", "weixin", "u1"), new LogInCallback<AVUser>() {
            @Override
            public void done(AVUser user, AVException e) {
            }
        });
        AVUser me = AVUser.getCurrentUser();
        // loginType is the auth's platform string followed by its id: weixin and u1.
        me.put("loginType", "weixinu1");
        me.save();
        UserInfoHelper.getInstance().setLoginStatus("weixin");
        // A second saved user acts as the reply's sender.
        AVUser other = new AVUser();
        other.save();
        // One undeleted CommentModel addressed to the current user, which the badge must count.
        AVObject reply = new AVObject("CommentModel");
        reply.put("delete", 0);
        reply.put("receiver", me);
        reply.put("user", other);
        reply.put("lastUpdateTime", System.currentTimeMillis());
        reply.save();

        DiscoveryMainView discovery = openTab();
        final TextView unread = (TextView) discovery.findViewById(com.quavatra.forum.R.id.unread);
        waitFor(() -> unread.getVisibility() == View.VISIBLE);
        // One reply gives a badge of 1.
        assertEquals("1", unread.getText().toString());

        // When logged in, tvLeft opens CommentToMeActivity and hides the badge.
        discovery.findViewById(com.quavatra.forum.R.id.tvLeft).performClick();
        assertEquals(View.GONE, unread.getVisibility());
        assertEquals(CommentToMeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Logs out so later tests start without a user.
        UserInfoHelper.getInstance().logout();
    }
}
