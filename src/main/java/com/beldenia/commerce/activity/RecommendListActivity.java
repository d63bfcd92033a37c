/*
 * Shows a vertical list of commerce items of the recommended type. Items load page by page from
 * CommerceQueryService and are shown two per row as CommercePair entries in a MainAdapter. The
 * fields cursorDate, loading and endReached hold the paging state. That state is shared by the
 * first load from onCreate, by the scroll listener that asks for the next page at the bottom, and
 * by pull-to-refresh, which resets the cursor so the next reply replaces the list instead of
 * extending it.
 */
package com.beldenia.commerce.activity;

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
import com.beldenia.commerce.module.main.adapter.cards.CommercePair;
import com.beldenia.commerce.module.main.adapter.MainAdapter;
import com.beldenia.commerce.module.model.CommerceModel;
import com.beldenia.commerce.network.CommerceQueryService;
import com.beldenia.commerce.status.OrderStatus;

import java.util.Date;
import java.util.List;

public class RecommendListActivity extends CommerceSwipeBackActivity implements SwipeRefreshLayout.OnRefreshListener {
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private SwipeRefreshLayout refreshLayout;
    private MainAdapter adapter;
    /** 上一页最后一个商品的更新时间，下一页从这个时间开始查询 */
    private Date cursorDate;
    /**
     * Page size also decides where the data ends: any page shorter than this sets endReached.
     */
    private int pageSize = 10;
    private boolean endReached = false;
    /**
     * Set while a query is in flight so repeated scroll events cannot start a second one.
     */
    private boolean loading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommend_list);
        initViews();
        initData();
        bindScrollListener();
    }

    private void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new MainAdapter();
        recyclerView.setAdapter(adapter);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.commerce_color));

    }

    private void initData() {
        loadNextPage();
    }

    private void loadNextPage() {
        // Every entry point passes this guard; once endReached is set, only onRefresh clears it.
        if (loading || endReached) {
            return;
        }
        loading = true;
        // The footer loading view is shown only for pages after the first; the first load and a
        // refresh hide it.
        if (cursorDate != null) {
            findViewById(R.id.loading).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.loading).setVisibility(View.GONE);
        }

        // The cursor is copied so the callback can tell whether a refresh reset cursorDate while
        // this query was pending; a reply for an outdated non-null cursor is dropped without
        // touching the list or the flags.
        final Date cursor = cursorDate;
        // Index 1 picks the "recommand" type key, and a null cursorDate asks for the first page.
        CommerceQueryService.queryCommerces(pageSize, getPackageName(), OrderStatus.commerceTypeKeys[1], cursorDate,
                new ListCallback() {
                    @Override
                    public void onResult(List list, AVException e) {
                        if (cursor != cursorDate) return;
                        refreshLayout.setRefreshing(false);
                        loading = false;
                        // The end of the data is assumed unless a full page arrives; a null list
                        // also stops paging until the next refresh.
                        endReached = true;
                        findViewById(R.id.loading).setVisibility(View.GONE);
                        // beginIndex is read before the clear. If a refresh replaces 8 old rows
                        // with 5 new ones, groupCount 5 is not greater than 8, so the whole list
                        // is rebound. Starting from an empty list, the 5 rows are announced as an
                        // insert at 0 of length 5.
                        int beginIndex = adapter.getItemCount();
                        int groupCount = adapter.getItemCount();
                        // A null cursor means the first page or a refresh, so the old rows are
                        // dropped.
                        if (cursorDate == null) {
                            adapter.clear();
                        }
                        if (list != null) {
                            if (list.size() == pageSize) {
                                endReached = false;
                            }

                            // Rows hold pairs: 7 items give (7+1)/2 = 4 rows, and the last row's
                            // second slot is null; 10 items give 5 full rows.
                            for (int i = 0; i < (list.size() + 1) / 2; i++) {
                                CommerceModel firstModel = (CommerceModel) list.get(i * 2);
                                CommerceModel secondModel = null;
                                if (list.size() > i * 2 + 1) {
                                    secondModel = (CommerceModel) list.get(i * 2 + 1);
                                }

                                CommercePair pair =
                                        new CommercePair(firstModel, secondModel);
                                CommerceModel lastCommerce = (CommerceModel) list.get(list.size() - 1);
                                // The next page starts from the update time of the last item in
                                // this page.
                                cursorDate = lastCommerce.updatedAt;
                                adapter.addItem(pair);
                            }
                            groupCount = adapter.getItemCount();
                        }
                        if (groupCount > beginIndex) {
                            adapter.notifyItemRangeInserted(beginIndex, groupCount - beginIndex);
                        } else {
                            adapter.notifyDataSetChanged();
                        }

                    }
                });
    }

    private void bindScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int lastVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition();
                // This fires whenever the last row is fully in view; repeated events are absorbed
                // by the loading and endReached checks.
                if (lastVisibleItem == layoutManager.getItemCount() - 1) {
                    loadNextPage();
                }
            }
        });
    }

    @Override
    public void onRefresh() {
        // Clearing loading lets a refresh start even while an older query is pending. If that
        // older query had a non-null cursor, its reply is then ignored by the cursor check.
        cursorDate = null;
        loading = false;
        endReached = false;
        loadNextPage();
    }

    public static void start(Context context) {
        context.startActivity(new Intent(context, RecommendListActivity.class));
    }
}
