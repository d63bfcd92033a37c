/*
 * Shows a paged list of questions fetched with AnswerRemote.loadQuestions (its flag set to true),
 * with pull-to-refresh, load-more at the list end, an empty placeholder and an ask button.
 * loadData requests pageSize items at pageIndex, and its callback replaces or appends rows and
 * decides from the page size whether more pages exist. reload resets paging and bumps
 * loadGeneration so any request still in flight is ignored when it returns. Asking goes through
 * LoginGuard with this activity as the StatusCallback. A successful login opens AskActivity, and a
 * RESULT_OK return from it reloads the list.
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

import java.util.List;

public class MyQuestionListActivity extends BaseSwipeBackActivity implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, StatusCallback {

    private ImageView backButton;
    private TextView askButton;
    private ListView listView;
    private View emptyView;
    private QuestionAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    /**
     * loading blocks overlapping requests. noMoreDate is set once a page comes back short or
     * empty, and it stops further loads until reload clears it.
     */
    private boolean loading, noMoreDate;
    private int pageSize = 10, pageIndex = 0;
    /**
     * Bumped by reload. Each request captures the value it started with, and its callback ignores
     * results when the two differ.
     */
    private int loadGeneration;

    /**
     * Shared by the ask button and the empty placeholder. It opens AskActivity directly only when
     * requireLogin returns false; otherwise the login prompt takes over and onStatus continues
     * after login.
     */
    private DebouncedClickListener askClickListener = new DebouncedClickListener() {

        @Override
        public void onSafeClick(View v) {
            if (v == askButton || v == emptyView) {
                if (!LoginGuard.requireLogin(MyQuestionListActivity.this,MyQuestionListActivity.this)) {
                    Intent intent = new Intent(v.getContext(), AskActivity.class);
                    MyQuestionListActivity.this.startActivityForResult(intent,30001);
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
        // The refresh spinner covers the first page, and the load callback turns it off.
        refreshLayout.setRefreshing(true);
        loadData();
    }

    public void reload() {
        // Clearing loading lets the new request start even while an older one is in flight; the
        // generation check discards the older one. With pageIndex back at 0, the next result
        // replaces the adapter contents.
        loadGeneration++;
        loading = false;
        pageIndex = 0;
        noMoreDate = false;
        loadData();
    }

    public void showEmptyView() {
        // The placeholder appears only when nothing is listed, so an empty later page leaves
        // existing rows visible.
        if (adapter.getCount() == 0) {
            // Width minus 40 dp, scaled by 268/680. For example, 1080 px width and 40 dp = 120 px
            // gives (1080 - 120) * 268 / 680 = 378 px.
            emptyView.getLayoutParams().height = (AppConfig.screenWidth - UiUtil.dpToPx(40.0F)) * 268 / 680;
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setOnClickListener(askClickListener);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            onBackPressed();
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
        // 30001 is the request code both ask paths use for AskActivity. Only a successful return
        // refreshes the list.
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
        // Fires on every scroll callback while the last row is visible, including for empty or
        // short lists. loadData's flags turn repeated calls into no-ops.
        if (firstVisibleItem + visibleItemCount >= totalItemCount) {
            loadData();
        }
    }

    public void loadData() {
        if (loading || noMoreDate)
            return;

        loading = true;
        final int generation = loadGeneration;

        // The footer indicator is for later pages only; the first page uses the refresh spinner.
        if (pageIndex > 0)
            findViewById(R.id.loading).setVisibility(View.VISIBLE);

       AnswerRemote.loadQuestions(pageSize, pageIndex, true, new AnswerRemote.ListCallback() {
            @Override
            public void onResult(List<BaseModel> items) {
                if (generation != loadGeneration)
                    return;
                refreshLayout.setRefreshing(false);
                loading = false;
                findViewById(R.id.loading).setVisibility(View.GONE);
                // pageIndex advances even for an empty page. noMoreDate stays true unless exactly
                // pageSize items arrived: 10 items keeps paging on, 7 stops it.
                pageIndex++;
                noMoreDate = true;
                if (items != null && items.size() > 0) {
                    if (items.size() == pageSize)
                        noMoreDate = false;
                    // After the increment, 1 means this was the first page, so rows from before a
                    // refresh are replaced rather than appended to.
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
        // A result of 0 from the login flow continues to the ask screen; any other result does
        // nothing.
        if (result == 0) {
            Intent intent = new Intent(this, AskActivity.class);
            startActivityForResult(intent,30001);
        }
    }

}
