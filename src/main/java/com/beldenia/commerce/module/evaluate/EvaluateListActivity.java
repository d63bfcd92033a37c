/*
 * Shows the reviews of one product in pages of ten, passing the date of the last loaded review as
 * a cursor for the next page. A pull to refresh resets the cursor and reloads from the start. The
 * loading flag blocks overlapping requests, and loadComplete stops paging once a page comes back
 * short. requestGeneration lets the reply from a superseded request be dropped. Scrolling until
 * the last row is fully visible asks for the next page.
 */
package com.beldenia.commerce.module.evaluate;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.avos.avoscloud.AVException;
import com.beldenia.commerce.R;
import com.beldenia.commerce.callback.ListCallback;
import com.beldenia.commerce.common.CommerceSwipeBackActivity;
import com.beldenia.commerce.module.evaluate.adapter.EvaluateListAdapter;
import com.beldenia.commerce.module.evaluate.model.EvaluateLevelModel;
import com.beldenia.commerce.module.evaluate.model.EvaluateReviewModel;
import com.beldenia.commerce.module.model.CommerceModel;

import java.util.Date;
import java.util.List;

/**
 * 查看具体的某一个分类的评论
 */
public class EvaluateListActivity extends CommerceSwipeBackActivity implements SwipeRefreshLayout.OnRefreshListener {

    private EvaluateLevelModel level;
    private CommerceModel commerce;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private EvaluateListAdapter adapter;
    private LinearLayoutManager layoutManager;
    private Date cursorDate;
    private int pageSize = 10;
    private boolean loadComplete = false;
    private boolean loading = false;
    /**
     * Goes up by one for each request; a callback whose captured value differs belongs to an older
     * request and is discarded.
     */
    private int requestGeneration = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_evaluate_list);
        // Both extras are read before initViews, which passes level to the adapter and starts the
        // first load that uses commerce.
        level = (EvaluateLevelModel) getIntent().getExtras().getSerializable("level");
        commerce = (CommerceModel) getIntent().getExtras().getSerializable("commerce");
        initViews();
        addScrollListener();

    }

    private void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new EvaluateListAdapter();
        recyclerView.setAdapter(adapter);
        adapter.setLevel(level);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.commerce_color));
        refreshLayout.setOnRefreshListener(this);

        // The first page loads from here with a null cursor, so the adapter is cleared when that
        // reply arrives.
        loadData();
    }

    private void addScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int visibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition();
                // Runs on every scroll event while the last item is fully visible, and loadData's
                // guards keep this from sending duplicate requests. With no items, both sides are
                // -1, so this also fires on an empty list.
                if (visibleItemPosition == layoutManager.getItemCount() - 1) {
                    loadData();
                }
            }
        });
    }

    private void loadData() {

        if (loading || loadComplete) {
            return;
        }
        loading = true;
        final int generation = ++requestGeneration;

        // The footer indicator appears only when a cursor exists, that is, for pages after the
        // first.
        if(cursorDate!=null) {
            findViewById(R.id.loading).setVisibility(View.VISIBLE);
        }
        EvaluateUploader.loadEvaluates(commerce, pageSize, cursorDate, new ListCallback<EvaluateReviewModel>() {
            @Override
            public void onResult(List<EvaluateReviewModel> evaluateReviewModels, AVException e) {
                // A refresh started while this request was in flight raised requestGeneration, so
                // a reply that arrives later is ignored.
                if (generation != requestGeneration) {
                    return;
                }
                refreshLayout.setRefreshing(false);
                loading = false;
                // Paging is assumed to be finished unless a full page arrives, so a null list also
                // stops paging until the next refresh. The exception is not inspected.
                loadComplete = true;
                findViewById(R.id.loading).setVisibility(View.GONE);
                // A null cursor means this reply is the first page, so it replaces the earlier
                // rows instead of being appended.
                if (cursorDate == null) {
                    adapter.clear();
                }
                if (evaluateReviewModels != null) {
                    // A full page means more may follow
                    if (evaluateReviewModels.size() == pageSize) {
                        loadComplete = false;
                    }
                    if (evaluateReviewModels.size() > 0) {
                        // Moves the cursor to the last item's date, so after a page of 10 the next
                        // request passes the date of item index 9.
                        cursorDate = evaluateReviewModels.get(evaluateReviewModels.size() - 1).date;
                    }
                    adapter.addEvaluates(evaluateReviewModels);
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    public static void start(Context context, EvaluateLevelModel level, CommerceModel commerce) {
        Intent intent = new Intent(context, EvaluateListActivity.class);
        intent.putExtra("commerce", commerce);
        intent.putExtra("level", level);
        context.startActivity(intent);
    }

    @Override
    public void onRefresh() {
        // Resets every guard so loadData runs even while a request is pending; the generation
        // check then drops that older request's reply.
        cursorDate = null;
        loading = false;
        loadComplete = false;
        loadData();
    }
}
