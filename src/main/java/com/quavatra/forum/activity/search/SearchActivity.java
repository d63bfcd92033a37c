/*
 * Runs a forum search screen. A keyword from the search box, or from a tapped history chip, is
 * sent page by page to SearchQueries.searchPosts, and the returned posts are converted, filtered
 * and passed to SearchResultAdapter. Paging runs on loadState and page: startSearch sets REFRESH
 * so the next load starts at page 0, a finished page sets IDLE so reaching the list bottom fetches
 * the next page, and an empty, short or failed page sets END. Post conversion and vote queries run
 * on TaskExecutor, and results are posted back to the main thread before the adapter changes.
 * History is one comma-separated string under "forum_search_history", newest first.
 */
package com.quavatra.forum.activity.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.quavatra.base.BaseApplication;
import com.quavatra.base.listener.DebouncedClickListener;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.AppHelper;
import com.quavatra.base.util.TaskExecutor;
import com.quavatra.base.util.ToastUtil;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.view.WarpLinearLayout;
import com.quavatra.forum.R;
import com.quavatra.forum.activity.PostDetailActivity;
import com.quavatra.forum.activity.PostListActivity;
import com.quavatra.forum.data.ModelConverter;
import com.quavatra.forum.data.RemoteRepository;
import com.quavatra.forum.data.SearchQueries;
import com.quavatra.forum.model.ForumModel;
import com.quavatra.forum.model.PostModel;
import com.quavatra.forum.model.SearchKeyWordModel;
import com.quavatra.forum.model.VoteModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索界面
 */
public class SearchActivity extends BaseSwipeBackActivity implements
        View.OnClickListener, AbsListView.OnScrollListener, ExpandableListView.OnChildClickListener,
        ExpandableListView.OnGroupClickListener, TextView.OnEditorActionListener {
    private EditText searchEdit;
    private WarpLinearLayout historyContainer;
    private LinearLayout historyLayout;
    private LinearLayout historyDeleteLayout;
    private ImageView backButton;
    private ExpandableListView listView;
    private SearchResultAdapter adapter;
    /**
     * Zero-based index of the page last requested; page 0 replaces the adapter's posts, later
     * pages append to them.
     */
    private int page;
    /**
     * Captured once per search in startSearch and reused for every later page, so editing the box
     * does not change paging until a new search starts.
     */
    private String keyword;
    /**
     * loadNextPage only proceeds from IDLE (next page) or REFRESH (restart at page 0); LOADING and
     * END make it return at once.
     */
    private static int STATE_REFRESH = -1, STATE_IDLE = 0, STATE_END = 1, STATE_LOADING = 2;
    private int loadState = STATE_REFRESH;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        listView = (ExpandableListView) findViewById(R.id.listView);
        listView.setAdapter(adapter = new SearchResultAdapter());
        listView.setGroupIndicator(null);
        // Both groups are expanded up front and onGroupClick consumes header taps, so they stay
        // expanded; the list stays hidden until a non-empty page arrives.
        listView.expandGroup(0);
        listView.expandGroup(1);
        listView.setVisibility(View.GONE);
        listView.setOnChildClickListener(this);
        listView.setOnGroupClickListener(this);
        listView.setOnScrollListener(this);

        searchEdit = (EditText) findViewById(R.id.search_edit);
        searchEdit.setOnEditorActionListener(this);

        backButton = (ImageView) findViewById(R.id.imgBack);
        backButton.setOnClickListener(this);

        historyLayout = (LinearLayout) findViewById(R.id.layoutHistory);
        historyDeleteLayout = (LinearLayout) findViewById(R.id.layoutHistoryDelete);
        historyContainer = (WarpLinearLayout) findViewById(R.id.layoutHistorySearch);

        historyDeleteLayout.setOnClickListener(this);

        loadHistory();
    }

    @Override
    public boolean onEditorAction(TextView textView, int id, KeyEvent event) {
        // Only the IME search action is handled, and empty text does nothing. startSearch must run
        // first because it assigns keyword, which saveHistory and recordSearchKeyword then read.
        if (id == EditorInfo.IME_ACTION_SEARCH) {
            if (TextUtils.isEmpty(searchEdit.getText().toString())) {
                return false;
            }
            startSearch();
            saveHistory(keyword);
            recordSearchKeyword(keyword);
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        if (view == backButton) {
            finish();
        } else if (view == historyDeleteLayout) {
            // Clearing writes an empty string, so the following loadHistory takes its empty branch
            // and hides the history section.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
            AppHelper.putString("forum_search_history", "");
            loadHistory();
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long l) {
        // Group 0 holds forums and group 1 posts, matching SearchResultAdapter.getChild. The
        // tapped post's title turns gray at once, without waiting for the adapter to rebind the
        // row.
        if (groupPosition == 0) {
            ForumModel forum = (ForumModel) adapter.getChild(
                    groupPosition, childPosition);
            Intent intent = new Intent(this, PostListActivity.class);
            intent.putExtra("forum", forum);
            startActivity(intent);
        } else if (groupPosition == 1) {
            PostModel post = (PostModel) adapter.getChild(groupPosition, childPosition);
            Intent aIntent = new Intent(this, PostDetailActivity.class);
            aIntent.putExtra("post", post);
            TextView titleTextView = (TextView) view.findViewById(R.id.title);
            titleTextView.setTextColor(expandableListView.getContext().getResources().getColor(R.color.main_text_color_gray));
            startActivity(aIntent);
        }
        return true;
    }

    @Override
    public boolean onGroupClick(ExpandableListView expandableListView, View view, int position, long l) {
        // Returning true consumes header taps, so the groups cannot be collapsed.
        return true;
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int state) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Fires whenever the last visible row reaches the total count, which happens on many
        // scroll callbacks in a row; the state check in loadNextPage drops the repeats while a
        // page loads or after paging ends.
        if (firstVisibleItem + visibleItemCount >= totalItemCount) {
            loadNextPage();
        }
    }

    private void loadNextPage() {
        if (loadState != STATE_IDLE && loadState != STATE_REFRESH) {
            return;
        }
        // Example: after page 2 finishes with 10 records the state is IDLE, so this call asks for
        // page 3; after startSearch the state is REFRESH and page goes back to 0.
        if (loadState == STATE_IDLE) {
            page++;
        } else {
            page = 0;
        }

        // Set before the request so further scroll callbacks are ignored until showResults or the
        // error branch changes the state.
        loadState = STATE_LOADING;
        // 10 is the page size that showResults compares against to decide whether paging has
        // ended.
        SearchQueries.searchPosts(keyword, page, 10, new FindCallback<AVObject>() {

            @Override
            public void done(List<AVObject> list, AVException e) {
                if (e == null) {
                    // Records are sorted by class name, and only the post records go on to
                    // showResults, which sets the next loadState.
                    if (list != null && list.size() != 0) {
                        findViewById(R.id.nodata).setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                        List<AVObject> posts = new ArrayList<AVObject>();
                        List<AVObject> forums = new ArrayList<AVObject>();
                        for (int i = 0; i < list.size(); i++) {
                            String className = list.get(i).getClassName();
                            if (className.equals("PostModel")) {
                                posts.add(list.get(i));
                            } else if (className.equals("ForumModel")) {
                                forums.add(list.get(i));
                            }
                        }
                        showResults(posts);
                    } else {
                        // An empty first page shows the no-data view; an empty later page keeps
                        // the rows already shown. Either way paging stops.
                        if (page == 0) {
                            findViewById(R.id.nodata).setVisibility(View.VISIBLE);
                            listView.setVisibility(View.GONE);
                        }
                        loadState = STATE_END;
                    }
                } else {
                    // A failed request ends paging for this keyword; only a new startSearch resets
                    // the state.
                    loadState = STATE_END;
                    ToastUtil.showShortToast("搜索失败：" + "code = " + e.getCode());
                }
            }
        });
    }

    /**
     * Runs on TaskExecutor because query.find() blocks. Each post with hasVote gets its own vote
     * query; if that query throws, the post keeps whatever votes it had and is still shown.
     */
    private void showResults(final List<AVObject> list) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final List<PostModel> posts = new ArrayList<PostModel>();
                for (int i = 0; i < list.size(); i++) {
                    PostModel post = ModelConverter.toPostModel(list.get(i));
                    if (post.hasVote) {
                        AVQuery<AVObject> query = new AVQuery<AVObject>(VoteModel.class.getSimpleName());
                        query.whereEqualTo("post", list.get(i));
                        try {
                            List<AVObject> voteAvObjectList = query.find();
                            ArrayList<VoteModel> voteModelList = new ArrayList<VoteModel>();
                            // Walks the query result from the end, so voteModelList holds the
                            // votes in reverse of the order the query returned them.
                            for (int j = voteAvObjectList.size() - 1; j >= 0; j--) {
                                VoteModel vm = ModelConverter.toVoteModel(voteAvObjectList.get(j));
                                voteModelList.add(vm);
                            }
                            post.votes = voteModelList;
                        } catch (AVException e) {
                            e.printStackTrace();
                        }
                    }
                    AVUser user = post.author;
                    // Posts without an author, by a forbidden user, or with a nonzero delete flag
                    // are dropped. A page can therefore add fewer than 10 rows, or none.
                    if (user != null && !user.getBoolean("forbidden") && post.delete == 0) {
                        posts.add(post);
                    }
                }
                // loadState and the adapter are changed only on the main thread, through this
                // posted Runnable.
                BaseApplication.post(new Runnable() {
                    @Override
                    public void run() {
                        loadState = STATE_IDLE;
                        // Compares the raw record count, before filtering, with the page size. For
                        // example, 10 records with 3 dropped add 7 rows and stay IDLE; 6 records
                        // end paging.
                        if (list.size() < 10) {
                            loadState = STATE_END;
                        }
                        if (page == 0) {
                            adapter.setPosts(posts);
                        } else {
                            adapter.appendPosts(posts);
                        }

                        adapter.notifyDataSetChanged();
                    }
                });

            }
        });
    }

    /**
     * Hides the history section and keyboard, fixes keyword from the box and forces REFRESH, so
     * loadNextPage restarts at page 0 whatever state it was in.
     */
    private void startSearch() {
        historyLayout.setVisibility(View.GONE);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
        keyword = searchEdit.getText().toString();
        loadState = STATE_REFRESH;
        loadNextPage();
    }

    /**
     * Saves the non-empty keyword remotely with the app tag and version name; the call's result is
     * not checked here.
     */
    private void recordSearchKeyword(String key) {
        if (!TextUtils.isEmpty(key)) {
            SearchKeyWordModel model = new SearchKeyWordModel();
            model.category = key;
            model.packageName = AppConfig.appTag;
            model.version = AppConfig.versionName;
            RemoteRepository.saveSearchKeyWord(model);
        }
    }

    /**
     * Rebuilds the chips from the stored string on every call, so removeAllViews must come first
     * or chips would repeat. A chip tap fills the box and runs startSearch but does not save or
     * record the keyword again.
     */
    private void loadHistory() {
        String mSearchHistory = AppHelper.getString("forum_search_history");
        historyContainer.removeAllViews();

        if (!TextUtils.isEmpty(mSearchHistory)) {
            final String[] list = mSearchHistory.split(",");
            historyDeleteLayout.setVisibility(View.VISIBLE);
            for (int i = 0; i < list.length; i++) {
                final String item = list[i];
                TextView view = (TextView) LayoutInflater.from(this).inflate(R.layout.view_search_item, null);
                view.setText(list[i]);
                historyContainer.addView(view);
                view.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        searchEdit.setText(item);
                        searchEdit.setSelection(item.length());
                        startSearch();
                    }
                });
            }
        } else {
            historyLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps history newest first without duplicates and capped at 10. For example, stored "a,b"
     * with key "c" becomes "c,a,b"; key "a" leaves it unchanged, so a repeated keyword is not
     * moved to the front.
     */
    private void saveHistory(String key) {
        if (TextUtils.isEmpty(key)) {
            return;
        }

        String mSearchHistory = AppHelper.getString("forum_search_history");
        if (TextUtils.isEmpty(mSearchHistory)) {
            AppHelper.putString("forum_search_history", key);
        } else {
            String[] list = mSearchHistory.split(",");
            // Below 10 entries the key is prepended after the duplicate check.
            if (list.length < 10) {
                for (int i = 0; i < list.length; i++) {
                    if (list[i].equals(key)) {
                        return;
                    }
                }
                String temp = "," + mSearchHistory;
                AppHelper.putString("forum_search_history", key + temp);
            } else {
                String temp = "";
                // At 10 or more entries, all entries are scanned for a duplicate, and only the
                // first 9 (newest side) are kept. For example, 10 stored entries plus one new key
                // still gives 10.
                for (int i = list.length - 1; i >= 0; i--) {
                    if (list[i].equals(key)) {
                        return;
                    }
                    // Builds ",list[0],…,list[8]" from back to front, keeping the newest 9 so the
                    // new key makes 10.
                    if (i < 9) {
                        temp = list[i] + temp;
                        temp = "," + temp;
                    }
                }
                AppHelper.putString("forum_search_history", key + temp);
            }
        }
    }
}
