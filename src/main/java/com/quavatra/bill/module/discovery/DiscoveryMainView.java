/*
 * Builds the discovery screen: a list of forums under a header grid of shortcuts, with a title-bar
 * badge counting unread comments. The constructor inflates the layout, wires views and adapters,
 * loads forums from the cache and fetches them over the network only when none were cached, then
 * requests the unread count, trims local read and vote records and starts a background config
 * fetch. That fetch stores channel and ad settings through AppHelper and can add a coupon shortcut
 * to the grid. Clicks open activities, and actions that need a login are remembered in
 * pendingAction and resumed from onStatus once login succeeds.
 */
package com.quavatra.bill.module.discovery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.codec.Base64Encoder;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.CountCallback;
import com.quavatra.answer.LoginGuard;
import com.quavatra.base.BaseApplication;
import com.quavatra.base.activity.WebH5Activity;
import com.quavatra.base.db.DbUtils;
import com.quavatra.base.listener.StatusCallback;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.AppHelper;
import com.quavatra.base.util.DrawableUtils;
import com.quavatra.base.util.HttpHelper;
import com.quavatra.base.util.TaskExecutor;
import com.quavatra.bill.AppContext;
import com.quavatra.bill.BillMainActivity;
import com.quavatra.bill.R;
import com.quavatra.bill.module.book.BookActivity;
import com.quavatra.bill.module.shop.ShoppingActivity;
import com.quavatra.bill.module.stars.StarDetailActivity;
import com.quavatra.bill.sync.BillSyncManager;
import com.quavatra.forum.activity.CommentToMeActivity;
import com.quavatra.forum.activity.CreateForumActivity;
import com.quavatra.forum.activity.PostListActivity;
import com.quavatra.forum.cache.CacheStore;
import com.quavatra.forum.data.RemoteRepository;
import com.quavatra.forum.db.ReadRecord;
import com.quavatra.forum.db.VoteRecord;
import com.quavatra.forum.model.ForumModel;

import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 发现
 */
public class DiscoveryMainView extends RelativeLayout implements View.OnClickListener, AdapterView.OnItemClickListener, StatusCallback {

    /**
     * Blank spacer at the end of the list that absorbs every touch; setFooterHeight sizes it.
     */
    private View footerView;
    private TextView unreadView;
    private ListView listView;
    private ImageView rightButton;
    private ImageView leftButton;
    private GridView gridView;

    /**
     * Forums shown below the header, filled from the cache during construction or by a background
     * fetch.
     */
    private List<ForumModel> forums;
    private ForumAdapter forumAdapter;
    private GridAdapter gridAdapter;

    public DiscoveryMainView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.module_forum, this);
        // Casts the context to Activity, as the click handlers below also do, so this view must be
        // created with an Activity.
        BaseSwipeBackActivity.setupStatusBar((Activity) getContext(), this);

        // Must run first: it assigns gridView, both buttons and both adapters that the steps below
        // use.
        getViews();

        setupGridListeners();

        // 加载论坛缓存
        try {
            // A failing cache read is only printed, so the network fallback below still runs.
            loadForumsFromCache();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The network is queried only when the cache gave nothing or an empty list.
        if (forums == null || forums.size() == 0) {
            getForumFromNet();
        }
        // 获取未读
        getUnReadFromNet();
        // 清除历史浏览
        trimReadRecords();

        // 初始化渠道配置
        fetchChannelConfig();

    }

    // 初始化配置
    private void fetchChannelConfig() {
        // These keys are emptied before the request so a failed or non-matching reply leaves them
        // empty instead of keeping earlier values; the other keys written below are not cleared
        // here.
        AppHelper.putString("gdt_channel", "");
        AppHelper.putString("addam_channel", "");
        AppHelper.putString("gdt_banner_channel", "");

        AppHelper.putString("hudong_ad", "");

        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The config file is chosen by the app's package name and its version name.
                final String url = "http://cfg.alpha-host.example/app/android/" + AppContext.getApp().getPackageName() + "/check_" + AppConfig.versionName + ".txt";
                HttpGet httpGet = new HttpGet(url);
                HttpClient httpclient = HttpHelper.createClient();
                try {
                    HttpResponse response = httpclient.execute(httpGet);
                    HttpEntity entity = response.getEntity();
                    // The whole body is read as UTF-8 text and parsed as a JSON array of objects
                    // that each carry version and channel strings.
                    String rs = EntityUtils.toString(entity, "utf-8");

                    JSONArray jarr = new JSONArray(rs);
                    for (int i = 0; i < jarr.length(); i++) {
                        JSONObject j = jarr.getJSONObject(i);
                        final String version = j.getString("version");
                        final String channel = j.getString("channel");
                        // Only the first entry whose version equals the running version name is
                        // applied; the break at its end stops the loop there.
                        if (AppConfig.versionName.equals(version)) {
                            // Channel values are stored only when they contain
                            // AppConfig.redPocketTag; check_info takes the whole channel string.
                            if (channel.contains(AppConfig.redPocketTag)) {
                                AppHelper.putString("check_info", channel.toString());
                            }

                            // The ad channel keys below follow the same rule: stored only when
                            // present and containing the tag, otherwise the earlier value is kept.
                            if (j.has("gdt_channel")) {
                                String gdt_channel = j.getString("gdt_channel");
                                if (gdt_channel.contains(AppConfig.redPocketTag)) {
                                    AppHelper.putString("gdt_channel", j.getString("gdt_channel"));
                                }
                            }
                            // banner
                            if (j.has("gdt_banner_channel")) {
                                String gdt_channel = j.getString("gdt_banner_channel");
                                if (gdt_channel.contains(AppConfig.redPocketTag)) {
                                    AppHelper.putString("gdt_banner_channel", j.getString("gdt_banner_channel"));
                                }
                            }

                            // 头条
                            if (j.has("tou_channel")) {
                                String tou_channel = j.getString("tou_channel");
                                if (tou_channel.contains(AppConfig.redPocketTag)) {
                                    AppHelper.putString("tou_channel", j.getString("tou_channel"));
                                }
                            }

                            // banner
                            if (j.has("tou_banner_channel")) {
                                String tou_channel = j.getString("tou_banner_channel");
                                if (tou_channel.contains(AppConfig.redPocketTag)) {
                                    AppHelper.putString("tou_banner_channel", j.getString("tou_banner_channel"));
                                }
                            }
                            // delay_time and the three vip keys are stored as given, without the
                            // tag check.
                            if (j.has("delay_time")) {
                                AppHelper.putString("delay_time", j.getString("delay_time"));
                            }

                            // These three keys are stored only when present and non-empty.
                            if (j.has("toutiao_appid") && !TextUtils.isEmpty(j.getString("toutiao_appid"))) {
                                AppHelper.putString("toutiao_appid", j.getString("toutiao_appid"));
                            }
                            if (j.has("toutiao_splash") && !TextUtils.isEmpty(j.getString("toutiao_splash"))) {
                                AppHelper.putString("toutiao_splash", j.getString("toutiao_splash"));
                            }
                            if (j.has("toutiao_banner") && !TextUtils.isEmpty(j.getString("toutiao_banner"))) {
                                AppHelper.putString("toutiao_banner", j.getString("toutiao_banner"));
                            }

                            if (j.has("vip1")) {
                                AppHelper.putString("vip1", j.getString("vip1"));
                            }
                            if (j.has("vip2")) {
                                AppHelper.putString("vip2", j.getString("vip2"));
                            }
                            if (j.has("vip3")) {
                                AppHelper.putString("vip3", j.getString("vip3"));
                            }

                            if (j.has("hudong_ad")) {
                                String hudong_ad = j.getString("hudong_ad");
                                if (hudong_ad.contains(AppConfig.redPocketTag)) {
                                    AppHelper.putString("hudong_ad", j.getString("hudong_ad"));

                                    // Called from this background thread straight after the value
                                    // is stored.
                                    BillMainActivity.showHongbaoAd();
                                }
                            }
                            break;
                        }
                    }
                } catch (Exception e) {
                    // Network, parsing or missing-field errors are printed; whatever was stored
                    // before the failure stays stored.
                    e.printStackTrace();
                }
                // Runs after the try whether it succeeded or not, releasing the client's
                // connections.
                httpclient.getConnectionManager().shutdown();
                HttpHelper.releaseResources();

                // check_info is never cleared in this method, so a value stored on an earlier run
                // also adds the coupon item.
                if (!TextUtils.isEmpty(AppHelper.getString("check_info"))) {
                    // Posted so that the adapter change and notifyDataSetChanged run on the UI
                    // thread.
                    AppContext.post2(new Runnable() {
                        @Override
                        public void run() {
                            gridAdapter.addCouponItem();// 优惠券
                        }
                    });
                }
            }
        });
    }

    /**
     * Reads the list that getForumFromNet saved; a null result leaves forums null so the
     * constructor falls back to the network.
     */
    private void loadForumsFromCache() {
        forums = CacheStore.load(CacheStore.forumKey);
        if (forums != null)
            refreshForums();

    }

    private void getViews() {
        leftButton = (ImageView) findViewById(com.quavatra.forum.R.id.tvLeft);
        findViewById(R.id.search_layout).setVisibility(View.GONE); // 不需要搜索

        rightButton = (ImageView) findViewById(com.quavatra.forum.R.id.imgRight);
        unreadView = (TextView) findViewById(com.quavatra.forum.R.id.unread);
        listView = (ListView) findViewById(com.quavatra.forum.R.id.listview);

        // The grid sits in a list header so it scrolls with the forums, which makes every list
        // position one higher than its forum index.
        headerView = LayoutInflater.from(getContext()).inflate(R.layout.module_discovery_top, null);

        gridView = (GridView) headerView.findViewById(R.id.grid);
        gridAdapter = new GridAdapter();
        gridView.setAdapter(gridAdapter);
        // Header and footer are added before setAdapter, which older Android versions require.
        listView.addHeaderView(headerView);

        footerView = new View(getContext());
        listView.addFooterView(footerView);
        footerView.setBackgroundColor(Color.WHITE);
        // Consuming every touch keeps taps on the spacer from reaching the list as item clicks.
        footerView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true; // 不传递事件
            }
        });

        forumAdapter = new ForumAdapter();
        listView.setAdapter(forumAdapter);
        listView.setOnItemClickListener(this);
        listView.setSelector(DrawableUtils.createSelector(Color.WHITE, 0xFFE0E0E0));
        listView.setBackgroundColor(Color.WHITE);
    }

    /**
     * Remembers what the user asked for before a login prompt so onStatus can resume it once login
     * succeeds.
     */
    private String pendingAction = "";

    /**
     * A grid shortcut; url is null for items that the click handler routes by title instead of
     * opening as a web page.
     */
    private class GridItem {
        public String url;
        public int iconRes;
        public String title;

        public GridItem(String url, int iconRes, String title) {
            this.url = url;
            this.iconRes = iconRes;
            this.title = title;
        }
    }

    private class GridAdapter extends BaseAdapter {
        private List<GridItem> items;

        /**
         * Fixed items in display order; addCouponItem may later insert one at the front.
         */
        public GridAdapter() {
            items = new ArrayList<GridItem>();
            items.add(new GridItem(null, R.drawable.setting_fulishe, "福利社"));
            items.add(new GridItem(null, R.drawable.discovery_star, "星座运势"));
            items.add(new GridItem(null, R.drawable.setting_gongzhonghao, "每日一言"));
            items.add(new GridItem("http://web.beta-host.example/jzys/haoma.html", R.drawable.discovery_haoma, "号码解析"));
            items.add(new GridItem("http://web.beta-host.example/jzys/xingming.html", R.drawable.discovery_xingming, "姓名测算"));
            items.add(new GridItem("http://web.beta-host.example/jzys/qiming.html", R.drawable.discovery_baobao, "宝宝起名"));
            items.add(new GridItem("http://web.beta-host.example/jzys/yinyuan.html", R.drawable.discovery_yinyuan, "姻缘分析"));
            items.add(new GridItem("http://web.beta-host.example/jzys/hehun.html", R.drawable.discovery_hehun, "八字合婚"));
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return getGridItem(position);
        }

        public GridItem getGridItem(int index) {
            return items.get(index);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_discover_item, null);
            }
            ImageView imgView = (ImageView) convertView.findViewById(R.id.img);
            imgView.setImageResource(getGridItem(position).iconRes);
            TextView tv = (TextView) convertView.findViewById(R.id.text);
            tv.setText(getGridItem(position).title);
            return convertView;
        }

        public void addCouponItem() {
            // Inserting at index 0 shifts every other item down by one, which is why clicks are
            // routed by title and not by position.
            items.add(0, new GridItem(null, R.drawable.discovery_youhuiquan, "优惠券"));
            notifyDataSetChanged();
        }
    }

    public void setFooterHeight(int height) {
        // AbsListView.LayoutParams is used because the footer is a list child; the height is in
        // pixels.
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height);
        footerView.setLayoutParams(lp);
    }

    private void setupGridListeners() {
        gridView.setSelector(DrawableUtils.createSelector(Color.WHITE, 0xFFE0E0E0));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Routing by the item's title keeps each shortcut working after the coupon item
                // shifts positions.
                if (gridAdapter.getGridItem(position).title.equals("优惠券")) {
                    Intent intent = new Intent(getContext(), ShoppingActivity.class);
                    getContext().startActivity(intent);
                } else if (gridAdapter.getGridItem(position).title.equals("小说阅读")) { // 小说阅读
                    // Set before starting the activity so a later login callback knows to open the
                    // book page.
                    pendingAction = "book";
                    Intent intent = new Intent(getContext(), BookActivity.class);
                    intent.putExtra("url", "http://novel.gamma-host.example/home");
                    getContext().startActivity(intent);
                } else if (gridAdapter.getGridItem(position).title.equals("星座运势")) {
                    // 星座运势
                    Intent intent = new Intent(getContext(), StarDetailActivity.class);
                    intent.putExtra("more_item_type", "0");
                    getContext().startActivity(intent);
                } else if (gridAdapter.getGridItem(position).title.equals("每日一言")) {
                    // 每日一言
                    Intent intent = new Intent(getContext(), OneActivity.class);
                    getContext().startActivity(intent);
                } else if (gridAdapter.getGridItem(position).title.equals("福利社")) { // 福利社
                    Intent intent = new Intent(getContext(), WebH5Activity.class);
                    intent.putExtra("title", "福利社");
                    intent.putExtra("url", "http://web.beta-host.example/fuli.html");
                    getContext().startActivity(intent);
                } else {
                    // Every other item opens its own url in the web activity, titled with the
                    // item's title.
                    Intent intent = new Intent(getContext(), WebH5Activity.class);
                    intent.putExtra("title", gridAdapter.getGridItem(position).title);
                    intent.putExtra("url", gridAdapter.getGridItem(position).url);
                    getContext().startActivity(intent);
                }
            }
        });
        // Both title-bar buttons share onClick, which tells them apart by reference.
        rightButton.setOnClickListener(this);
        leftButton.setOnClickListener(this);
    }

    private View headerView = null;

    public void getForumFromNet() {
        // Skips the fetch when forums already has entries.
        if (forums == null || forums.size() == 0) {
            TaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // Runs on a background thread; the result is cached and refreshForums is
                    // posted back to the UI thread only when it is non-null.
                    forums = RemoteRepository.queryForums(0);
                    if (forums != null) {
                        CacheStore.save(CacheStore.forumKey, forums);
                        BaseApplication.post(new Runnable() {
                            @Override
                            public void run() {
                                refreshForums();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Hands the current list to the adapter and redraws; both callers reach it on the UI thread.
     */
    public void refreshForums() {
        forumAdapter.setForums(forums);
        forumAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        if (v == rightButton) {
            Activity activity = (Activity) getContext();
            activity.startActivity(new Intent(activity, CreateForumActivity.class));
        } else if (v == leftButton) {
            // 检查是否登录过
            pendingAction = "comment";
            // requireLogin returns true when the user isn't logged in, taking this view as the
            // callback; onStatus then opens the comment page because pendingAction is comment.
            if (LoginGuard.requireLogin((Activity) getContext(), this)) { // 未登录，去登录
                return;
            }
            // The badge is hidden as the comment page opens.
            unreadView.setVisibility(View.GONE);
            Activity activity = (Activity) getContext();
            activity.startActivity(new Intent(activity, CommentToMeActivity.class));
        }
    }

    public void trimReadRecords() {
        try {
            // Past 10,000 rows the whole table is deleted, not just the oldest rows: 10,001
            // records leaves none, 10,000 leaves all of them.
            if (DbUtils.queryBuilder(ReadRecord.class).countOf() > 10000L) {
                DbUtils.deleteBuilder(ReadRecord.class).delete();
            }
            if (DbUtils.queryBuilder(VoteRecord.class).countOf() > 10000L) {// 清除投票记录
                DbUtils.deleteBuilder(VoteRecord.class).delete();
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the grid header, so forum index 0 is list position 1.
        if (position == 0) return;
        ForumModel forum = forumAdapter.getForum(position - 1);
        Activity activity = (Activity) getContext();
        Intent intent = new Intent(activity, PostListActivity.class);
        intent.putExtra("forum", forum);
        activity.startActivity(intent);
    }

    public void getUnReadFromNet() {
        // The last check time is kept as a decimal string; absent or empty means 0, and a
        // non-numeric value makes Long.parseLong throw.
        String lastStr = AppHelper.getString("LAST_FORUM_UNREAD");
        long last = 0;
        if (!TextUtils.isEmpty(lastStr)) {
            last = Long.parseLong(lastStr);
        }
        RemoteRepository.countUnreadComments(last, AVUser.getCurrentUser(), new CountCallback() {
            @Override
            public void done(int num, AVException avEx) {
                // On error the badge is left as it was; otherwise it shows the count, or hides on
                // zero.
                if (avEx == null) {
                    /* 计算成功，回调函数中的num就是未读消息数目 */
                    if (num > 0) {
                        unreadView.setVisibility(View.VISIBLE);
                        unreadView.setText("" + num);
                    } else {
                        unreadView.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    @Override
    public void onStatus(String text, int status) {
        // Only status 0 acts: the badge is hidden and the stored pendingAction decides what opens.
        if (status == 0) { // 登录成功
            unreadView.setVisibility(View.GONE);
            if ("comment".equals(pendingAction)) {
                Activity activity = (Activity) getContext();
                activity.startActivity(new Intent(activity, CommentToMeActivity.class));
            } else if ("book".equals(pendingAction)) { // 小说
                Intent intent = new Intent(getContext(), BookActivity.class);
                String json = "";
                // Picks which stored login JSON to send, by the login type saved under
                // LOGIN_STATUS.
                if ("qq".equals(AppHelper.getString("LOGIN_STATUS"))) {
                    json = AppHelper.getString("qq_json_result");
                } else {
                    json = AppHelper.getString("weixin_json_result");
                }

                String url = "http://nsrl.gungunbook.com";
                // Without login JSON the plain home address is opened with no signed parameters.
                if (!TextUtils.isEmpty(json)) {
                    try {
                        // The timestamp is in seconds, a 10-digit value, and the sign is the md5
                        // of this parameter string followed by an appended appSecret parameter.
                        String param = "appKey=YOUR_APP_KEY&redirect=" + url
                                + "&timestamp=" + System.currentTimeMillis() / 1000 + "&uid=" + BillSyncManager.getInstance().getOpenId(); // 10位
                        // userinfo is the login JSON as UTF-8 bytes, Base64-encoded, then
                        // URL-encoded so it fits in the query string.
                        url = "https://user.gungunbook.com/index.php/Channel2/NsrlConnect?" + param
                                + "&sign=" + AppHelper.md5(param + "&appSecret=YOUR_APP_SECRET")
                                + "&userinfo=" + URLEncoder.encode(Base64Encoder.encode(json.getBytes("utf-8")), "utf-8");
                    } catch (Exception e) {
                        // If any step of building the signed address throws, url keeps the plain
                        // value and that is what opens.
                        e.printStackTrace();
                    }
                }
                intent.putExtra("url", url);
                getContext().startActivity(intent);
            }
        }
    }
}
