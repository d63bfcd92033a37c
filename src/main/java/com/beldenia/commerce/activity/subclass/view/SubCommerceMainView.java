/*
 * Shows one commerce class as a pull-to-refresh list. loadCommerceClass binds the views and
 * fetches the class's subclasses; on success it starts paging commerces into MainAdapter. The
 * first row is a SubClassItem holding the subclasses, and each later row is a CommercePair with
 * two commerces. Paging is cursor based: lastUpdatedAt holds the updatedAt of the last loaded
 * commerce, and null means the first page. The loading and noMore flags gate each request started
 * by scrolling, and a refresh clears that state and reruns the whole load.
 */
package com.beldenia.commerce.activity.subclass.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.beldenia.commerce.R;
import com.beldenia.commerce.callback.ListCallback;
import com.beldenia.commerce.module.main.adapter.cards.CommercePair;
import com.beldenia.commerce.module.main.adapter.cards.SubClassItem;
import com.beldenia.commerce.module.main.adapter.MainAdapter;
import com.beldenia.commerce.module.model.CommerceClassModel;
import com.beldenia.commerce.module.model.CommerceModel;
import com.beldenia.commerce.module.model.CommerceSubClassModel;
import com.beldenia.commerce.network.CommerceQueryService;

import java.util.Date;
import java.util.List;

public class SubCommerceMainView extends LinearLayout implements SwipeRefreshLayout.OnRefreshListener {

    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private MainAdapter adapter;
    /**
     * Requested page size. A response of exactly this many items is taken to mean more may follow.
     */
    private int pageSize = 10;
    /**
     * Paging cursor passed to the query. Null asks for the first page and makes the response
     * rebuild the list.
     */
    private Date lastUpdatedAt;
    private boolean noMore = false;
    private boolean loading = false;
    private CommerceClassModel classModel;
    /**
     * Subclasses from the last successful query. They are set before the first page loads, which
     * puts them in the header row.
     */
    private List<CommerceSubClassModel> subClassList;

    public SubCommerceMainView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.activity_sub_commerce_main,
                this);
    }

    public void loadCommerceClass(CommerceClassModel model) {
        this.classModel = model;
        // initViews reads classModel for the title, so the model must be stored first.
        initViews();
        initScrollListener();
        classModel = model;
        CommerceQueryService.querySubClasses(model, getContext().getPackageName(), new ListCallback<CommerceSubClassModel>() {
            @Override
            public void onResult(List<CommerceSubClassModel> result, AVException e) {
                refreshLayout.setRefreshing(false);
                setDevelopingVisibility(View.GONE);
                setNoWifiVisibility(View.GONE);
                // An error shows the no-network view. An empty or null list shows the developing
                // view and loads no commerces.
                if (e == null) {
                    if (result != null && result.size() != 0) {
                        // Stored before loadNextPage, whose first-page response wraps this list in
                        // the header row.
                        subClassList = result;
                        loadNextPage();
                    } else {
                        setDevelopingVisibility(View.VISIBLE);
                    }
                } else {
                    setNoWifiVisibility(View.VISIBLE);
                    findViewById(R.id.loading).setVisibility(GONE);
                }
            }
        });
    }

    private void setNoWifiVisibility(int visibility) {
        findViewById(R.id.nowifi).setVisibility(visibility);
    }

    private void setDevelopingVisibility(int visibility) {
        findViewById(R.id.developing_layout).setVisibility(visibility);
    }

    /**
     * Skips the call while a request is in flight or once noMore is set. noMore is cleared again
     * only when a full page arrives.
     */
    private void loadNextPage() {
        if (loading || noMore) {
            return;
        }
        loading = true;
        // The footer spinner is shown only for later pages; the first page shows none.
        if (lastUpdatedAt != null) {
            findViewById(R.id.loading).setVisibility(VISIBLE);
        } else {
            findViewById(R.id.loading).setVisibility(GONE);
        }
        // Captures the cursor this request used, so its response can be matched against the
        // current cursor.
        final Date cursor = lastUpdatedAt;
        CommerceQueryService.queryCommercesByChildClass(pageSize, getContext().getPackageName(), classModel, null, null, lastUpdatedAt, new ListCallback<CommerceModel>() {
            @Override
            public void onResult(List<CommerceModel> result, AVException e) {
                // Drops a response whose cursor no longer matches by reference, for example after
                // onRefresh reset lastUpdatedAt to null while an older page request was still
                // pending.
                if (cursor != lastUpdatedAt) return;
                refreshLayout.setRefreshing(false);
                loading = false;
                if (e != null) {
                    findViewById(R.id.loading).setVisibility(GONE);
                    setNoWifiVisibility(View.VISIBLE);
                    return;
                }
                // Set on every successful response. The check below clears it only for a page of exactly pageSize
                // items, so a short or null page stops further paging.
                noMore = true;
                findViewById(R.id.loading).setVisibility(GONE);
                // Adapter size before this page, used as the insert position. count is raised to
                // the new size only when a result arrives.
                int position = adapter.getItemCount();
                int count = adapter.getItemCount();
                // A null cursor means the first page, so existing rows are replaced by the
                // subclass header.
                if (lastUpdatedAt == null) {
                    adapter.clear();
                    adapter.addItem(new SubClassItem(subClassList));
                }
                if (result != null) {
                    if (result.size() == pageSize) {
                        noMore = false;
                    }

                    // Pairs items two per row, rounding up: 5 items give 3 rows, (0,1), (2,3) and
                    // (4, null).
                    for (int i = 0; i < (result.size() + 1 ) / 2; i ++) {
                        int leftIndex = i * 2;
                        int rightIndex = i * 2 + 1;
                        CommerceModel leftModel = result.get(leftIndex);
                        CommerceModel rightModel = null;
                        if (result.size() > rightIndex) {
                            rightModel = result.get(rightIndex);
                        }
                        CommercePair pair = new CommercePair(leftModel, rightModel);
                        CommerceModel lastModel = result.get(result.size() - 1);
                        // Advances the cursor to the last item's updatedAt, so the next request
                        // continues after it.
                        lastUpdatedAt = lastModel.updatedAt;
                        adapter.addItem(pair);
                    }
                    count = adapter.getItemCount();
                }
                // Appended rows get a range insert. When the list did not grow, such as a rebuilt
                // first page no longer than the old list, the whole adapter is redrawn.
                if (count > position) {
                    adapter.notifyItemRangeInserted(position, count - position);
                } else {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    private void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // The adapter and layout manager are made once, so a refresh keeps the same adapter and
        // only refills it.
        if (adapter == null) {
            adapter = new MainAdapter();
            recyclerView.setAdapter(adapter);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(layoutManager);
        }
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(classModel.nameCn);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.commerce_color));
    }

    private void initScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Fires whenever the last row is fully visible. Repeated scroll events are
                // absorbed by the loading and noMore checks in loadNextPage.
                if (layoutManager.findLastCompletelyVisibleItemPosition() == layoutManager.getItemCount() - 1) {
                    loadNextPage();
                }
            }
        });
    }

    @Override
    public void onRefresh() {
        // Clearing loading lets the reload start even if a page request is still pending.
        lastUpdatedAt = null;
        loading = false;
        noMore = false;
        loadCommerceClass(classModel);
    }
}
