/*
 * Shows a class's commerce items in tabs: an "全部" tab plus one tab per sub-class, each backed by a
 * cached pager page. Selecting a tab rebinds the activity fields (recycler, refresh layout,
 * adapter, page state) to that page, so onRefresh and the scroll listeners act on whichever tab is
 * current. loadPage queries CommerceQueryService with the page's model and updatedAt cursor, then
 * packs the results two per row into the page's MainAdapter. A page loads from a null cursor the
 * first time it is selected, and scrolling to its last row fetches the next batch until a short
 * batch marks it exhausted.
 */
package com.beldenia.commerce.activity.subclass;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.beldenia.commerce.R;
import com.beldenia.commerce.activity.subclass.pager.SubClassPagerAdapter;
import com.beldenia.commerce.activity.subclass.pager.SubClassPageState;
import com.beldenia.commerce.common.CommerceSwipeBackActivity;
import com.beldenia.commerce.util.TabLayoutHelper;
import com.beldenia.commerce.module.main.adapter.cards.CommercePair;
import com.beldenia.commerce.module.main.adapter.MainAdapter;
import com.beldenia.commerce.module.model.CommerceClassModel;
import com.beldenia.commerce.module.model.CommerceModel;
import com.beldenia.commerce.module.model.CommerceSubClassModel;
import com.beldenia.commerce.network.CommerceQueryService;
import com.beldenia.commerce.callback.ListCallback;

import java.util.Date;
import java.util.List;

public class SubClassifiedCommerceActivity extends CommerceSwipeBackActivity implements TabLayout.OnTabSelectedListener, SwipeRefreshLayout.OnRefreshListener {

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private CommerceClassModel classModel;
    private SubClassPagerAdapter pagerAdapter;
    private RecyclerView recyclerView;
    private MainAdapter adapter;
    private TextView titleView;
    private SwipeRefreshLayout refreshLayout;
    private SubClassPageState pageState;
    /**
     * Static because start() cannot put the list in the intent; it must be set before onCreate.
     * After a process restart it is null and the screen closes.
     */
    private static List<CommerceSubClassModel> pendingSubClasses;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (pendingSubClasses == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_classified_commerce);
        // The key "clazz" must match the one start() writes.
        classModel = (CommerceClassModel) getIntent().getExtras().getSerializable("clazz");
        // initViews must run first because setupTabs uses tabLayout and viewPager.
        initViews();
        setupTabs();
        // The listener is added after setupTabs, which binds tab 0 by calling onTabSelected
        // directly.
        addTabListener();
        setSwipeBackEnabled(false);
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.tvTitle);
        titleView.setText(classModel.nameCn);
        tabLayout = (TabLayout) findViewById(R.id.tablayout);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
    }

    private void setupTabs() {
        findViewById(R.id.divider).setVisibility(View.VISIBLE);
        findViewById(R.id.loading).setVisibility(View.GONE);

        // Page count is pendingSubClasses.size() + 1, so tab i + 1 shows sub-class i.
        pagerAdapter = new SubClassPagerAdapter(this, pendingSubClasses);
        viewPager.setAdapter(pagerAdapter);

        tabLayout.setupWithViewPager(viewPager, true);
        tabLayout.getTabAt(0).setText("全部");
        for (int i = 0; i < pendingSubClasses.size(); i++) {
            CommerceSubClassModel m = pendingSubClasses.get(i);
            tabLayout.getTabAt(i + 1).setText(m.nameCn);
        }

        // Posted to the view's queue so it runs after this setup returns and the tab texts set
        // above are in place.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                TabLayoutHelper.adjustTabLayout(tabLayout);
            }
        });
        onTabSelected(tabLayout.getTabAt(0));
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // These fields now point at the selected page and are read by onRefresh and loadPage.
        recyclerView = pagerAdapter.getRecyclerView(tab.getPosition());
        refreshLayout = pagerAdapter.getRefreshLayout(tab.getPosition());
        pageState = pagerAdapter.getPageState(tab.getPosition());
        adapter = (MainAdapter) recyclerView.getAdapter();
        refreshLayout.setOnRefreshListener(this);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Fires when the last row is fully visible. loadPage's loading and exhausted
                // checks absorb the repeated calls made while scrolling there.
                if (manager.findLastCompletelyVisibleItemPosition() == manager.getItemCount() - 1) {
                    loadPage(
                            adapter,
                            refreshLayout,
                            SubClassifiedCommerceActivity.this.getWindow().getDecorView(),
                            pageState,
                            classModel
                    );
                }
            }
        });
        // A null cursor marks a page that has never loaded, so the first selection triggers a full
        // load with the spinner shown.
        if (pageState.lastUpdated == null) {
            refreshLayout.setRefreshing(true);
            onRefresh();
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    private void addTabListener() {
        tabLayout.addOnTabSelectedListener(this);
    }

    @Override
    public void onRefresh() {
        // Resetting the cursor and both flags makes loadPage start over from the first batch and
        // clear the list when the result arrives.
        pageState.lastUpdated = null;
        pageState.loading = false;
        pageState.exhausted = false;
        loadPage(adapter, refreshLayout, SubClassifiedCommerceActivity.this.getWindow().getDecorView(), pageState, classModel);
    }

    private void loadPage(final MainAdapter adapter, final SwipeRefreshLayout refreshLayout, final View pageView, final SubClassPageState pageState, CommerceClassModel classModel) {
        // Skips the call while a request for this page is in flight, or after a short batch showed
        // there is nothing more.
        if (pageState.loading || pageState.exhausted) {
            return;
        }
        pageState.loading = true;
        // The bottom loading view appears only for follow-up batches. A first load relies on the
        // swipe-refresh spinner instead.
        if (pageState.lastUpdated != null) {
            pageView.findViewById(R.id.loading).setVisibility(View.VISIBLE);
        } else {
            pageView.findViewById(R.id.loading).setVisibility(View.GONE);
        }
        // The cursor is captured so the callback can tell whether the page moved on while this
        // request was pending.
        final Date cursor = pageState.lastUpdated;
        CommerceQueryService.queryCommercesByClass(pageState.pageSize, pageView.getContext().getPackageName(), classModel, pageState.model, pageState.lastUpdated, new ListCallback() {
            @Override
            public void onResult(List list, AVException e) {
                // Drops the batch if a refresh or another result changed the cursor since this
                // request was sent. Dates are compared by reference.
                if (cursor != pageState.lastUpdated) return;
                if (e != null) {
                    // The overlays are applied to the currently selected tab's page.
                    pagerAdapter.setNowifiVisibility(tabLayout.getSelectedTabPosition(), View.VISIBLE);
                } else {
                    pagerAdapter.setNowifiVisibility(tabLayout.getSelectedTabPosition(), View.GONE);
                    // The empty overlay appears only when the list already had no rows and this
                    // batch brought none.
                    if (adapter.getItemCount() == 0 && (list == null || list.size() == 0)) {
                        pagerAdapter.setDevelopingVisibility(tabLayout.getSelectedTabPosition(), View.VISIBLE);
                    } else {
                        pagerAdapter.setDevelopingVisibility(tabLayout.getSelectedTabPosition(), View.GONE);
                    }
                }
                refreshLayout.setRefreshing(false);
                pageState.loading = false;
                // The page defaults to exhausted, so errors and null lists stop further paging
                // until a refresh. A full batch clears the flag below.
                pageState.exhausted = true;

                pageView.findViewById(R.id.loading).setVisibility(View.GONE);

                // Both counts are taken before any clear, so oldcount is the row count as it stood
                // before this result.
                int count = adapter.getItemCount();
                int oldcount = adapter.getItemCount();
                // A null cursor means this is a first load or a refresh, so the old rows are
                // replaced rather than appended to.
                if (pageState.lastUpdated == null) {
                    adapter.clear();
                }
                if (list != null) {
                    // Only a full batch leaves paging open. For example, 10 items keep it open,
                    // while 7 leave the page exhausted.
                    if (list.size() == pageState.pageSize) {
                        pageState.exhausted = false;
                    }
                    // two commerce items per row
                    for (int i = 0; i < (list.size() + 1) / 2; i++) {
                        // Items are taken in pairs, and an odd final item gets a null right side.
                        // For example, 5 items make (5+1)/2 = 3 rows: (0,1), (2,3) and (4,null).
                        CommerceModel commerceModelLeft = (CommerceModel) list.get(i * 2), commerceModelRight = null;
                        if (list.size() > i * 2 + 1) {
                            commerceModelRight = (CommerceModel) list.get(i * 2 + 1);
                        }
                        CommercePair pair = new CommercePair(commerceModelLeft, commerceModelRight);
                        // The next cursor is the updatedAt of the batch's last item, whatever row
                        // is being built.
                        CommerceModel commerceModel = (CommerceModel) list.get(list.size() - 1);
                        pageState.lastUpdated = commerceModel.updatedAt;
                        adapter.addItem(pair);
                    }
                    count = adapter.getItemCount();
                }
                // New rows are announced as an inserted range: for example, 5 rows growing to 10
                // notifies 5 inserted at position 5. Otherwise the whole list is redrawn.
                if (count > oldcount) {
                    adapter.notifyItemRangeInserted(oldcount, count - oldcount);
                } else {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    public static void start(Context ctx, CommerceClassModel commerceClassModel, List<CommerceSubClassModel> commerceModels) {
        Intent intent = new Intent(ctx, SubClassifiedCommerceActivity.class);
        intent.putExtra("clazz", commerceClassModel);
        // The list travels through the static field because only the class model is put in the
        // intent.
        pendingSubClasses = commerceModels;
        ctx.startActivity(intent);
    }
}
