/*
 * Shows the posts of one forum, which arrives as the parcelable "forum" extra, under a header
 * built in code with the forum's icon, name, description, follow button and pinned posts. Pages
 * are fetched by loadPosts through RemoteRepository and are driven by swipe-to-refresh, by
 * scrolling to the end of the list, and by refresh after a write or detail screen returns. The
 * paging fields lastPostId, noMoreData and loading are shared by refresh, onScroll and the query
 * callback, and they keep requests from overlapping. On start it may also offer to clear the image
 * cache once that cache passes 100 MB.
 */
package com.quavatra.forum.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.DeleteCallback;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.answer.LoginGuard;
import com.quavatra.base.listener.StatusCallback;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.AppHelper;
import com.quavatra.base.util.DrawableUtils;
import com.quavatra.base.util.TaskExecutor;
import com.quavatra.base.util.ToastUtil;
import com.quavatra.base.util.UiUtil;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.common.ImageHelper;
import com.quavatra.common.ImageUtils;
import com.quavatra.common.LoginLauncher;
import com.quavatra.common.UserInfoHelper;
import com.quavatra.forum.R;
import com.quavatra.forum.adapter.PostAdapter;
import com.quavatra.forum.cache2.CacheUtils;
import com.quavatra.forum.data.FavoriteRepository;
import com.quavatra.forum.data.PostQueries;
import com.quavatra.forum.data.RemoteRepository;
import com.quavatra.forum.model.ForumModel;
import com.quavatra.forum.model.PostModel;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.List;

/**
 * The activity is its own listener for refresh, clicks, scrolling and list item clicks. It is also
 * the StatusCallback passed to LoginGuard, so onStatus can reopen the write flow.
 */
public class PostListActivity extends BaseSwipeBackActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, StatusCallback {

    /**
     * Set once in onCreate from the intent. Every view, query and analytics event below reads it,
     * so initViews and loadPosts must not run before it is assigned.
     */
    private ForumModel forum;

    /**
     * Vertical row container inside the list header, filled asynchronously by loadTopPosts.
     */
    LinearLayout topPostContainer;

    private PostAdapter adapter;
    private ListView listView;
    private View emptyView;

    private ImageView backButton;
    private TextView askButton;
    private TextView followButton;
    private TextView titleView;

    /**
     * Size of each page requested from RemoteRepository.queryPosts.
     */
    private int pageSize = 10;
    private long lastPostId = 0;
    /**
     * Set after an empty or failed page so that scrolling stops issuing requests; only refresh
     * clears it.
     */
    private boolean noMoreData = false;
    /**
     * True while a page request is in flight; loadPosts returns at once while it is set.
     */
    private boolean loading = false;


    private SwipeRefreshLayout swipeRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_list);
        try {
            // Without a forum extra the screen shows a toast and closes, returning before any view
            // is built, because every later step dereferences forum.
            if ((getIntent().getExtras() != null) && (getIntent().getExtras().getParcelable("forum") != null)) {
                forum = getIntent().getExtras().getParcelable("forum");
            } else {
                ToastUtil.showShortToast("未找到相应板块");
                finish();
                return;
            }
            initViews();
            initListeners();

            // Runs after initViews, since loadPosts uses the adapter, swipeRefresh and emptyView
            // created there.
            loadPosts();

            // Analytics events are keyed on the forum's display name. A forum whose name
            // matches none of these sends no event.
            if (forum.name.equals("爱情来了")) {
                MobclickAgent.onEvent(this, "forum_love");
            } else if (forum.name.equals("追星一族")) {
                MobclickAgent.onEvent(this, "forum_star");
            } else if (forum.name.equals("生活万花筒")) {
                MobclickAgent.onEvent(this, "forum_life");
            } else if (forum.name.equals("美肤穿搭馆")) {
                MobclickAgent.onEvent(this, "forum_beauty");
            } else if (forum.name.equals("健康养生")) {
                MobclickAgent.onEvent(this, "forum_health");
            } else if (forum.name.equals("电影发烧友")) {
                MobclickAgent.onEvent(this, "forum_film");
            } else if (forum.name.equals("一起旅行")) {
                MobclickAgent.onEvent(this, "forum_travel");
            }
        } catch (NullPointerException e) {
            // Any NullPointerException during setup closes the screen; a forum with a null name,
            // for example, throws at the first analytics comparison.
            finish();
        }

        // Only a logged-in user is fetched, and the callback ignores the result.
        if (AVUser.getCurrentUser() != null) {
            AVUser.getCurrentUser().fetchInBackground(new GetCallback<AVObject>() {
                @Override
                public void done(AVObject avObject, AVException e) {
                    // 刷新不用做什么事,在后台更新
                }
            });
        }


        // The prompt appears when the image directory exceeds 100 * 1024 * 1024 = 104,857,600
        // bytes and "clean_cache_flag" is still empty. Declining stores "false", so the prompt
        // never returns; accepting stores nothing, so it can appear again once the cache grows
        // past the limit.
        long size = CacheUtils.getDirSize(new File(ImageUtils.picDir));
        String flag = AppHelper.getString("clean_cache_flag");
        if (size > 100 * 1024 * 1024 && TextUtils.isEmpty(flag)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("您有" + CacheUtils.formatSize(size) + "缓存文件可以清理，是否现在清理？");
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    AppHelper.putString("clean_cache_flag", "false");
                    ToastUtil.showShortToast("您可以在设置中手动进行删除");
                }
            });
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showLoading("正在删除缓存...");
                    // Deletion is handed to TaskExecutor, and the loading indicator is hidden
                    // after clearCache returns.
                    TaskExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            CacheUtils.clearCache(ImageUtils.picDir, false);
                            hideLoading();
                        }
                    });
                }
            });
            builder.show();
        }
    }

    /**
     * Must run after forum is assigned. The refresh spinner is switched on here so that it covers
     * the first page load started right after this method.
     */
    private void initViews() {
        backButton = (ImageView) findViewById(R.id.imgBack);
        askButton = (TextView) findViewById(R.id.tvAsk);
        titleView = (TextView) findViewById(R.id.tvTitle);
        titleView.setText(forum.name);
        emptyView = findViewById(R.id.empty_bg);


        listView = (ListView) findViewById(R.id.list);
        // setupHeader also creates and attaches the adapter, so listView has its header and
        // adapter before any listener is registered.
        setupHeader(listView);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.title_bg_color));
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setRefreshing(true);
    }

    private void initListeners() {
        backButton.setOnClickListener(this);
        askButton.setOnClickListener(this);
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(this);
    }

    /**
     * The fixed ids 10000 (icon), 10001 (title) and 10002 (pinned rows) exist only so that the
     * RelativeLayout rules below can refer to the views. The whole header becomes list position 0,
     * which is why onItemClick subtracts one.
     */
    private void setupHeader(ListView listView) {
        RelativeLayout header = new RelativeLayout(this);

        ImageView categoryIcon = new ImageView(this);
        categoryIcon.setId(10000);
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(UiUtil.dpToPx(60), UiUtil.dpToPx(60));
        iconParams.setMargins(UiUtil.dpToPx(20), UiUtil.dpToPx(10), 0, 0);
        ImageLoader.getInstance().displayImage(forum.iconUrl, categoryIcon, ImageHelper.avatarOptions());
        header.addView(categoryIcon, iconParams);

        TextView title = new TextView(this);
        title.setId(10001);
        title.setTextColor(getResources().getColor(R.color.main_text_color_dark));
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        title.setText(forum.name);
        title.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, UiUtil.dpToPx(30));
        titleParams.setMargins(UiUtil.dpToPx(18), UiUtil.dpToPx(10), 0, 0);
        // Places the title to the right of the icon through the icon's id, 10000.
        titleParams.addRule(RelativeLayout.RIGHT_OF, 10000);
        header.addView(title, titleParams);

        TextView slug = new TextView(this);
        slug.setTextColor(getResources().getColor(R.color.main_text_color_gray));
        slug.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        slug.setText(forum.description);
        slug.setLines(2);
        RelativeLayout.LayoutParams slugParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, UiUtil.dpToPx(40));
        // The 80dp right margin keeps the description clear of the follow button, which is 50dp
        // wide with a 10dp right margin, aligned to the parent's right edge.
        slugParams.setMargins(UiUtil.dpToPx(18), 0, UiUtil.dpToPx(80), 0);
        slugParams.addRule(RelativeLayout.RIGHT_OF, 10000);
        slugParams.addRule(RelativeLayout.BELOW, 10001);
        header.addView(slug, slugParams);

        followButton = new TextView(this);
        followButton.setText("关注");
        followButton.setTextColor(Color.WHITE);
        followButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        followButton.setGravity(Gravity.CENTER);
        followButton.setBackgroundDrawable(DrawableUtils.selectorDrawable(this,
                R.drawable.bg_pink_corner, R.drawable.bg_gray_corner_solid));
        RelativeLayout.LayoutParams followParams = new RelativeLayout.LayoutParams(UiUtil.dpToPx(50), UiUtil.dpToPx(30));
        followParams.setMargins(0, UiUtil.dpToPx(20), UiUtil.dpToPx(10), 0);
        followParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        header.addView(followButton, followParams);
        followButton.setOnClickListener(this);
        // The button starts hidden; updateFollowButton changes only its background and text, not
        // its visibility.
        followButton.setVisibility(View.GONE);

        updateFollowButton();

        // The header is added before setAdapter, the order ListView requires on older Android
        // versions.
        listView.addHeaderView(header);
        listView.setAdapter(adapter = new PostAdapter());

        // The pinned rows are added to the header after it is already in the list; they sit below
        // the icon, and the divider sits below them, with the rows arriving later from
        // loadTopPosts.
        topPostContainer = new LinearLayout(this);
        topPostContainer.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams topParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        topParams.addRule(RelativeLayout.BELOW, 10000);
        topParams.setMargins(0, UiUtil.dpToPx(5), 0, 0);
        topPostContainer.setId(10002);
        header.addView(topPostContainer, topParams);

        View divider = new View(this);
        divider.setBackgroundColor(getResources().getColor(R.color.bg_color_gray));
        RelativeLayout.LayoutParams dividerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiUtil.dpToPx(10));
        dividerParams.addRule(RelativeLayout.BELOW, topPostContainer.getId());
        dividerParams.setMargins(0, UiUtil.dpToPx(5), 0, 0);
        header.addView(divider, dividerParams);
        loadTopPosts();
    }

    /**
     * When the forum is a favorite, both selector states are gray and the text reads "已关注";
     * otherwise it uses the pink/gray selector and "关注". Called at build time and after each
     * successful add or remove.
     */
    private void updateFollowButton() {
        if (FavoriteRepository.isFavoriteForum(forum)) {
            followButton.setBackgroundDrawable(DrawableUtils.selectorDrawable(this,
                    R.drawable.bg_gray_corner_solid, R.drawable.bg_gray_corner_solid));
            followButton.setText("已关注");
        } else {
            followButton.setBackgroundDrawable(DrawableUtils.selectorDrawable(this,
                    R.drawable.bg_pink_corner, R.drawable.bg_gray_corner_solid));
            followButton.setText("关注");
        }
    }

    /**
     * 刷新PostList
     */
    public void refresh() {
        // Resetting the cursor and the end flag makes loadPosts fetch the first page again. If a
        // request is already in flight, its result is discarded and the first page is requested
        // when it arrives.
        lastPostId = 0;
        noMoreData = false;
        swipeRefresh.setRefreshing(true);
        loadPosts();
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view identity, since all three buttons share this listener.
        if (v == backButton) {
            finish();
        } else if (v == askButton) {
            // When requireLogin returns true the write screen is not opened here; onStatus opens
            // it when it is called with id 0.
            if (LoginGuard.requireLogin(this, this)){
                return;
            }
            openWritePost();
        } else if (v == followButton) {
            // The toggle direction follows the stored favorite state at tap time, and the button
            // changes only after the server callback reports no error.
            if (FavoriteRepository.isFavoriteForum(forum)) {
                FavoriteRepository.removeFavoriteForum(forum, new DeleteCallback() {
                    @Override
                    public void done(AVException e) {
                        if (e == null) {
                            updateFollowButton();
                        } else {
                            ToastUtil.showShortToast("取消关注失败："+e.getMessage());
                        }
                    }
                });
            } else {
                FavoriteRepository.addFavoriteForum(forum, new SaveCallback() {
                    @Override
                    public void done(AVException e) {
                        if (e == null) {
                            updateFollowButton();
                        } else {
                            ToastUtil.showShortToast("取消关注失败："+e.getMessage());
                        }
                    }
                });
            }
        }
    }

    /**
     * Checks run in order: a forbidden-user dialog, then a bound phone number, and only then
     * WritePostActivity starts under request code 20000, which onActivityResult answers with
     * refresh on RESULT_OK.
     */
    private void openWritePost() {
        if (UserInfoHelper.getInstance().showForbiddenDialog(this)) {
            return;
        }
        if (TextUtils.isEmpty(UserInfoHelper.getBoundPhone())) {
            LoginLauncher.getInstance().showBindDialog(this);
            return;
        }
        Intent intent = new Intent(this, WritePostActivity.class);
        intent.putExtra("forum", forum);
        startActivityForResult(intent, 20000);
    }

    public void showEmptyView() {
        // Only an empty adapter shows the placeholder, so an empty later page leaves the loaded
        // posts visible.
        if (adapter.getCount() == 0) {
            ViewGroup.LayoutParams layoutParams = emptyView.getLayoutParams();
            // The height keeps a 680:268 ratio of the width minus 40dp. For example, with
            // screenWidth 1080 and 40dp = 120px: (1080 - 120) * 268 / 680 = 257280 / 680, which
            // truncates to 378px.
            layoutParams.height = (AppConfig.screenWidth - UiUtil.dpToPx(40)) * 268 / 680;
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRefresh() {
        refresh();
    }

    /**
     * 加载PostList
     */
    public void loadPosts() {
        if (loading || noMoreData) {
            return;
        }
        loading = true;

        // The footer spinner appears only for later pages; the first page relies on the
        // swipe-refresh indicator.
        if (lastPostId > 0) {
            findViewById(R.id.loading).setVisibility(View.VISIBLE);
        }

        // Captures the cursor this request was sent with, so the callback can tell whether refresh
        // reset lastPostId in the meantime.
        final long requestCursor = lastPostId;
        RemoteRepository.queryPosts(pageSize, lastPostId, forum, new RemoteRepository.ResultCallback<PostModel>() {
            @Override
            public void onResult(List<PostModel> posts, AVException error) {
                if (requestCursor != lastPostId) {
                    // loading is cleared before the recursive call; otherwise loadPosts would
                    // return at its own guard and the current page would never be requested.
                    loading = false;
                    findViewById(R.id.loading).setVisibility(View.GONE);
                    loadPosts();
                    return;
                }

                swipeRefresh.setRefreshing(false);
                loading = false;
                findViewById(R.id.loading).setVisibility(View.GONE);
                // Assumes the end of the data until a non-empty page proves otherwise, so a null
                // result (a failed query) and an empty page both stop scroll loading.
                noMoreData = true;
                if (posts != null && posts.size() > 0) {
                    noMoreData = false; // 不用判断，即便是最后一页，下次点击依旧可以查询
                    int postSize = posts.size();
                    int limit = pageSize;

                    // lastPostId still holds the cursor of this request here, because it is
                    // updated only after the posts are added.
                    if (lastPostId == 0) {// 第一页需要这样,下一页不需要
                        adapter.clearPosts();
                    }
                    emptyView.setVisibility(View.GONE);
                    adapter.addPosts(posts);
                    // The cursor for the next page is the lastReplyTime of the last post now in the
                    // adapter, not a post id. A value of 0 means "first page".
                    lastPostId = adapter.getPost(adapter.getCount() - 1).lastReplyTime;
                    adapter.notifyDataSetChanged();
                } else {
                    showEmptyView();
                }
            }
        });
    }

    /**
     * Inflates one row per pinned post, hides the icon and description, shows the top marker, and
     * stores the PostModel as the row's tag for its click handler. Rows are appended and never
     * cleared, and the method is called only from setupHeader.
     */
    private void loadTopPosts() {
        PostQueries.loadTopPosts(forum, new RemoteRepository.ResultCallback<PostModel>() {
            @Override
            public void onResult(List<PostModel> posts, AVException error) {
                if (posts != null && posts.size() > 0) {
                    View topPostView = null;
                    for (int i=0; i<posts.size(); i++) {
                        topPostView = LayoutInflater.from(PostListActivity.this).inflate(R.layout.post_top_single_layout, null);
                        topPostContainer.addView(topPostView);
                        topPostView.findViewById(R.id.icon).setVisibility(View.GONE);
                        topPostView.findViewById(R.id.toptext).setVisibility(View.VISIBLE);
                        topPostView.findViewById(R.id.des).setVisibility(View.GONE);
                        TextView name = (TextView) topPostView.findViewById(R.id.name);
                        name.setTextColor(0xFF666666);
                        name.setText(posts.get(i).title);
                        topPostView.setTag(posts.get(i));
                        topPostView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Uses request code 20001, the same as list items, so an edited
                                // pinned post that is also in the adapter is replaced there too.
                                Intent i = new Intent(PostListActivity.this, PostDetailActivity.class);
                                i.putExtra("post", (PostModel) v.getTag());
                                startActivityForResult(i, 20001);
                            }
                        });
                    }
                    // After the loop, topPostView is the last row; hiding its divider avoids a
                    // double line above the header divider.
                    topPostView.findViewById(R.id.divider).setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Loads the next page when the last visible position reaches the total, which counts the
        // header. With 1 header and 10 posts (total 11) and 8 visible rows, loading starts once
        // firstVisibleItem reaches 3. The guards in loadPosts absorb the repeated calls.
        if (firstVisibleItem + visibleItemCount >= totalItemCount) {
            loadPosts();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the header; adapter entries start at position 1.
        if (position == 0) {
            return;
        }
        Intent intent = new Intent(this, PostDetailActivity.class);
        intent.putExtra("post", adapter.getPost(position - 1));
        ((TextView) view.findViewById(R.id.title)).setTextColor(parent.getContext().getResources().getColor(R.color.main_text_color_gray));
        startActivityForResult(intent, 20001);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 20001 with RESULT_OK and data swaps in the returned post; 20001 with result
        // code 10000 and 20000 with RESULT_OK both reload from the first page.
        if (requestCode == 20001 && resultCode == RESULT_OK) {
            if (data != null) {
                PostModel post = data.getExtras().getParcelable("post");
                for (int i=0; i<adapter.getPosts().size(); i++) {
                    // Returned posts are matched by objectId. Every adapter entry with the same id
                    // is replaced with the edited copy.
                    if (post.objectId.equals(((PostModel) adapter.getPosts().get(i)).objectId)) {
                        adapter.getPosts().remove(i);
                        adapter.getPosts().add(i, post);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        } else if (requestCode == 20001 && resultCode == 10000) {
            refresh();
        } else if (requestCode == 20000 && resultCode == RESULT_OK) {
            refresh();
        }

    }

    @Override
    public void onStatus(String status, int id) {
        // Only id 0 opens the write flow; other ids are ignored.
        if (id == 0) {
            openWritePost();
        }
    }
}
