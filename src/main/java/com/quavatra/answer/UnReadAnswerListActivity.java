/*
 * Lists, page by page, the answers that AnswerRemote.loadRepliesToMyQuestions returns, reusing the
 * question-list layout with its ask button hidden. loadData and its callback share pageIndex,
 * loading and noMoreDate. reload resets them and bumps loadGeneration so an older response is
 * ignored. Tapping a row opens AnswerDetailActivity with the answer and its question. A RESULT_OK
 * for request code 30002 triggers a reload.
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

import com.quavatra.answer.adapter.AnswerAdapter;
import com.quavatra.answer.data.AnswerRemote;
import com.quavatra.answer.model.AnswerModel;
import com.quavatra.answer.model.BaseModel;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.UiUtil;
import com.quavatra.forum.R;

import java.util.List;

public class UnReadAnswerListActivity extends BaseSwipeBackActivity implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    private ImageView backButton;
    private ListView listView;
    private View emptyView;
    private AnswerAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    /**
     * loading blocks overlapping requests. noMoreDate stops paging after a short or empty page
     * until reload clears it.
     */
    private boolean loading, noMoreDate;
    private int pageSize = 10, pageIndex = 0;
    /**
     * Captured by each request; a callback whose captured value differs from the current one,
     * after a reload, returns without effect.
     */
    private int loadGeneration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_list);

        emptyView = findViewById(R.id.empty_bg);
        backButton = (ImageView) findViewById(R.id.imgBack);
        listView = (ListView) findViewById(R.id.list);
        adapter = new AnswerAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);
        backButton.setOnClickListener(this);
        emptyView.setOnClickListener(this);
        // The shared layout's ask button is hidden on this screen.
        findViewById(R.id.tvAsk).setVisibility(View.GONE);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.title_bg_color));
        refreshLayout.setOnRefreshListener(this);
        // Spinner for the first page; the load callback switches it off.
        refreshLayout.setRefreshing(true);
        loadData();
    }

    public void reload() {
        // Clearing loading lets this request start even if an older one is still pending, and that
        // older one is then discarded. pageIndex 0 makes the next result replace the rows.
        loadGeneration++;
        loading = false;
        pageIndex = 0;
        noMoreDate = false;
        loadData();
    }

    public void showEmptyView() {
        // Shown only when no rows exist at all, so an empty later page leaves earlier rows in
        // place.
        if (adapter.getCount() == 0) {
            // Height is (screen width - 40 dp) * 268 / 680. For example, 1440 px width with 40 dp
            // = 160 px gives 1280 * 268 / 680 = 504 px.
            emptyView.getLayoutParams().height = (AppConfig.screenWidth - UiUtil.dpToPx(40.0F)) * 268 / 680;
            emptyView.setVisibility(View.VISIBLE);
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
        Intent intent = new Intent(this, AnswerDetailActivity.class);
        // The cast needs the item at this position to be an AnswerModel. Its question field goes
        // along as a separate extra.
        AnswerModel model = (AnswerModel) adapter.getModel(position);
        intent.putExtra("answer", model);
        intent.putExtra("question", model.question);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK result for request code 30002 reloads the list.
        if (requestCode == 30002 && resultCode == RESULT_OK) {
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
        // Runs on every scroll event while the last row is visible, even for a short list.
        // loadData's flags make extra calls no-ops.
        if (firstVisibleItem + visibleItemCount >= totalItemCount) {
            loadData();
        }
    }

    public void loadData() {
        if (loading || noMoreDate)
            return;

        loading = true;
        final int generation = loadGeneration;

        // The footer indicator is for pages after the first; the first page uses the refresh
        // spinner.
        if (pageIndex > 0)
            findViewById(R.id.loading).setVisibility(View.VISIBLE);

        AnswerRemote.loadRepliesToMyQuestions(pageSize, pageIndex, new AnswerRemote.ListCallback() {
            @Override
            public void onResult(List<BaseModel> items) {
                if (generation != loadGeneration)
                    return;
                refreshLayout.setRefreshing(false);
                loading = false;
                findViewById(R.id.loading).setVisibility(View.GONE);
                // pageIndex grows even on an empty page. noMoreDate remains true unless exactly
                // pageSize items came back, so 10 items continue paging and 3 end it.
                pageIndex++;
                noMoreDate = true;
                if (items != null && items.size() > 0) {
                    if (items.size() == pageSize)
                        noMoreDate = false;
                    // 1 after the increment means first page, so earlier rows are cleared before
                    // adding.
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

}
