/*
 * Lists all questions page by page through AnswerRemote.loadQuestions with its flag set to false,
 * and records a "forum_question" analytics event on creation. Paging state (pageIndex, loading,
 * noMoreDate) is advanced only in the load callback. loadGeneration lets reload start fresh while
 * stale responses are dropped. The ask button and empty placeholder share one debounced listener
 * gated by LoginGuard. This activity receives the login outcome through onStatus and reloads after
 * AskActivity returns RESULT_OK for request code 30001.
 */
package com.quavatra.answer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavatra.answer.adapter.QuestionAdapter;
import com.quavatra.answer.data.AnswerRemote;
import com.quavatra.answer.model.BaseModel;
import com.quavatra.base.listener.DebouncedClickListener;
import com.quavatra.base.listener.StatusCallback;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.UiUtil;
import com.quavatra.forum.R;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class QuestionListActivity extends BaseSwipeBackActivity implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener,StatusCallback {

    private ImageView backButton;
    private TextView askButton;
    private ListView listView;
    private View emptyView;
    private QuestionAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    /**
     * loading prevents a second request while one is pending. noMoreDate, once true, makes
     * loadData return at once until reload resets it.
     */
    private boolean loading, noMoreDate;
    private int pageSize = 10, pageIndex = 0;
    /**
     * Incremented by reload. A callback whose captured value no longer matches returns without
     * touching the list or the flags.
     */
    private int loadGeneration;

    /**
     * Used by both the ask button and the empty placeholder. AskActivity starts here only if
     * requireLogin returns false; otherwise onStatus starts it after a successful login.
     */
    private DebouncedClickListener askClickListener = new DebouncedClickListener() {

        @Override
        public void onSafeClick(View v) {
            if (v == askButton || v == emptyView) {
                if (!LoginGuard.requireLogin(QuestionListActivity.this,QuestionListActivity.this)) {
                    Intent intent = new Intent(v.getContext(), AskActivity.class);
                    QuestionListActivity.this.startActivityForResult(intent,30001);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_list);

        emptyView = findViewById(R.id.empty_bg);
        backButton = (ImageView) findViewById(R.id.imgBack);
        listView = (ListView) findViewById(R.id.list);
        adapter = new QuestionAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);
        backButton.setOnClickListener(this);
        askButton = (TextView) findViewById(R.id.tvAsk);
        askButton.setOnClickListener(askClickListener);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.title_bg_color));
        refreshLayout.setOnRefreshListener(this);
        // The spinner shows during the first load and is cleared by the load callback.
        refreshLayout.setRefreshing(true);
        loadData();
        MobclickAgent.onEvent(this, "forum_question");
    }

    public void reload() {
        // Resetting loading allows an immediate request even if one is pending, and that pending
        // one is then ignored. pageIndex 0 makes the coming result replace, not extend, the rows.
        loadGeneration++;
        loading = false;
        pageIndex = 0;
        noMoreDate = false;
        loadData();
    }

    public void showEmptyView() {
        // Only an entirely empty adapter shows the placeholder, so an empty later page keeps the
        // rows already shown.
        if (adapter.getCount() == 0) {
            // Sized from screen width minus 40 dp at a 268:680 ratio. For example, 720 px width
            // with 40 dp = 80 px gives (720 - 80) * 268 / 680 = 252 px.
            emptyView.getLayoutParams().height = (AppConfig.screenWidth - UiUtil.dpToPx(40.0F)) * 268 / 680;
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setOnClickListener(askClickListener);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, AnswerListActivity.class);
        intent.putExtra("question", adapter.getModel(position));
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Refreshes only after AskActivity, started with 30001, returns RESULT_OK.
        if (requestCode == 30001 && resultCode == RESULT_OK) {
            refreshLayout.setRefreshing(true);
            reload();
        }
    }

    @Override
    public void onRefresh() {
        reload();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // True on every scroll event while the last row is visible, even for a list shorter than
        // the screen. The loading and noMoreDate checks in loadData stop extra requests.
        if (firstVisibleItem + visibleItemCount >= totalItemCount) {
            loadData();
        }
    }

    public void loadData() {
        if (loading || noMoreDate)
            return;

        loading = true;
        final int generation = loadGeneration;

        // Later pages show the footer indicator; the first page relies on the refresh spinner.
        if (pageIndex > 0)
            findViewById(R.id.loading).setVisibility(View.VISIBLE);

       AnswerRemote.loadQuestions(pageSize, pageIndex, false, new AnswerRemote.ListCallback() {
            @Override
            public void onResult(List<BaseModel> items) {
                if (generation != loadGeneration)
                    return;
                refreshLayout.setRefreshing(false);
                loading = false;
                findViewById(R.id.loading).setVisibility(View.GONE);
                // The page counter advances even on an empty result. Only a full page keeps
                // noMoreDate false: with pageSize 10, 10 items allow another load and 4 do not.
                pageIndex++;
                noMoreDate = true;
                if (items != null && items.size() > 0) {
                    if (items.size() == pageSize)
                        noMoreDate = false;
                    // A value of 1 after the increment marks the first page, so old rows are
                    // cleared before the new ones are added.
                    if (pageIndex == 1) {
                        adapter.clearItems();
                    }
                    emptyView.setVisibility(View.GONE);
                    adapter.addItems(items);
                    adapter.notifyDataSetChanged();
                } else {
                    showEmptyView();
                }
            }
        });
    }

    @Override
    public void onStatus(String loginType, int result) {
        // Only result 0 from the login flow opens the ask screen.
        if (result == 0) {
            Intent intent = new Intent(this, AskActivity.class);
            startActivityForResult(intent,30001);
        }
    }

}
