/*
 * Shows the commerce items of one subclass in tabs: a leading "全部" tab plus one tab per child
 * class. Each tab is a page of ChildrenClassPagerAdapter with its own RecyclerView,
 * SwipeRefreshLayout and ChildrenClassPageState. onCreate reads the subclass from the intent and
 * fetches the child classes, and the pager and tabs are built when they arrive. Selecting a tab
 * points the activity's page fields at that tab, attaches scroll and refresh handling, and loads
 * the tab's first page if none has loaded yet. loadPage pages by update time, pairs items two per
 * row, and switches the empty or offline views of the selected tab.
 */
package com.beldenia.commerce.activity.childrenclass;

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
import com.quavatra.base.util.ToastUtil;
import com.beldenia.commerce.R;
import com.beldenia.commerce.activity.childrenclass.pager.ChildrenClassPageState;
import com.beldenia.commerce.activity.childrenclass.pager.ChildrenClassPagerAdapter;
import com.beldenia.commerce.callback.ListCallback;
import com.beldenia.commerce.common.CommerceSwipeBackActivity;
import com.beldenia.commerce.module.main.adapter.cards.CommercePair;
import com.beldenia.commerce.module.main.adapter.MainAdapter;
import com.beldenia.commerce.module.model.CommerceChildrenClassModel;
import com.beldenia.commerce.module.model.CommerceModel;
import com.beldenia.commerce.module.model.CommerceSubClassModel;
import com.beldenia.commerce.network.CommerceQueryService;
import com.beldenia.commerce.util.TabLayoutHelper;

import java.util.Date;
import java.util.List;

public class ChildrenClassifiedCommerceActivity extends CommerceSwipeBackActivity
        implements TabLayout.OnTabSelectedListener, SwipeRefreshLayout.OnRefreshListener {
    private TextView titleView;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Read from the "subclass" extra that start() puts in the intent. Its nameCn becomes the
     * title, and both it and its clazzModel filter the item queries.
     */
    private CommerceSubClassModel subClass;
    private ChildrenClassPagerAdapter pagerAdapter;
    private RecyclerView recyclerView;
    private MainAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    /**
     * These page fields are assigned only in onTabSelected and refer to the page of the most
     * recently selected tab; onRefresh and the scroll listeners act through them.
     */
    private ChildrenClassPageState classState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_classified_commerce);
        // Needs the extra set by start(); without any extras, getExtras() returns null.
        subClass = (CommerceSubClassModel) getIntent().getExtras().getSerializable("subclass");
        initViews();
        loadClasses();
        bindTabListener();
        setSwipeBackEnabled(false);
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.tvTitle);
        titleView.setText(subClass.nameCn);
        tabLayout = (TabLayout) findViewById(R.id.tablayout);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
    }

    private void loadClasses() {
        // The divider stays hidden while child classes load and is shown again with the reply.
        findViewById(R.id.divider).setVisibility(View.GONE);
        CommerceQueryService.queryChildrenClasses(subClass, getPackageName(), new ListCallback() {
            @Override
            public void onResult(List list, AVException e) {
                findViewById(R.id.divider).setVisibility(View.VISIBLE);
                findViewById(R.id.loading).setVisibility(View.GONE);
                findViewById(R.id.nowifi).setVisibility(View.GONE);
                if (e == null) {
                    // A null list with no error means there are no child classes, so only a toast
                    // is shown and no pager or tabs are built.
                    if (list == null) {
                        ToastUtil.showShortToast("该分类下还没有任何商品信息");
                        return;
                    }
                    pagerAdapter = new ChildrenClassPagerAdapter(ChildrenClassifiedCommerceActivity.this, list);
                    viewPager.setAdapter(pagerAdapter);
                    // TabLayout makes one tab per pager page. The labels treat page 0 as the
                    // all-items page and page i+1 as list item i, so the adapter must expose
                    // list.size()+1 pages.
                    tabLayout.setupWithViewPager(viewPager, true);
                    tabLayout.getTabAt(0).setText("全部");
                    for (int i = 0; i < list.size(); i++) {
                        CommerceChildrenClassModel classModel = (CommerceChildrenClassModel) list.get(i);
                        tabLayout.getTabAt(i + 1).setText(classModel.nameCn);
                    }
                    // Deferred with post so the helper runs on a later turn of the UI thread,
                    // after the labels above are set.
                    tabLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            TabLayoutHelper.adjustTabLayout(tabLayout);
                        }
                    });
                } else {
                    // Any query error shows the no-network view and leaves the tabs unbuilt.
                    findViewById(R.id.nowifi).setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Acts on whichever tab is selected now, and must run before new rows are added. With an empty
     * adapter and a null or empty list, the developing view shows; if rows already exist or data
     * arrived, it is hidden. On error only the nowifi view changes.
     */
    private void updateEmptyState(List list, AVException e) {
        if (e != null) {
            pagerAdapter.setNowifiVisibility(tabLayout.getSelectedTabPosition(), View.VISIBLE);
        } else {
            pagerAdapter.setNowifiVisibility(tabLayout.getSelectedTabPosition(), View.GONE);
            if (adapter.getItemCount() == 0 && (list == null || list.size() == 0)) {
                pagerAdapter.setDevelopingVisibility(tabLayout.getSelectedTabPosition(), View.VISIBLE);
            } else {
                pagerAdapter.setDevelopingVisibility(tabLayout.getSelectedTabPosition(), View.GONE);
            }
        }
    }

    /**
     * The subClass parameter hides the field, and callers pass the field. view is used to find the
     * loading view and the package name; callers pass the window's decor view.
     */
    private void loadPage(final MainAdapter adapter, final SwipeRefreshLayout refreshLayout, final View view,
                          final ChildrenClassPageState state, CommerceSubClassModel subClass) {
        // The state is per tab, so each tab pages on its own; exhausted is cleared only by
        // onRefresh.
        if (state.loading || state.exhausted) {
            return;
        }
        state.loading = true;
        if (state.lastUpdated != null) {
            view.findViewById(R.id.loading).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.loading).setVisibility(View.GONE);
        }

        // The cursor is copied so that if a refresh resets lastUpdated while this query is
        // pending, the reply for the old cursor is dropped.
        final Date cursor = state.lastUpdated;
        CommerceQueryService.queryCommercesByChildClass(state.pageSize, view.getContext().getPackageName(),
                subClass.clazzModel, subClass, state.model, state.lastUpdated, new ListCallback() {
                    @Override
                    public void onResult(List list, AVException e) {
                        if (cursor != state.lastUpdated) return;
                        updateEmptyState(list, e);
                        refreshLayout.setRefreshing(false);
                        state.loading = false;
                        // The tab is taken as exhausted unless a full page of state.pageSize items
                        // comes back.
                        state.exhausted = true;
                        view.findViewById(R.id.loading).setVisibility(View.GONE);
                        // Read before the first-page clear: if 6 old rows are replaced by 3 new
                        // ones, 3 is not greater than 6, so the whole list is rebound.
                        int beginIndex = adapter.getItemCount();
                        int groupCount = adapter.getItemCount();
                        if (state.lastUpdated == null) {
                            adapter.clear();
                        }
                        if (list != null) {
                            if (list.size() == state.pageSize) {
                                state.exhausted = false;
                            }
                            // Items are packed two per row, so 5 items give 3 rows and the last
                            // row's second slot is null.
                            for (int i = 0; i < (list.size() + 1) / 2; i++) {
                                CommerceModel firstModel = (CommerceModel) list.get(i * 2);
                                CommerceModel secondModel = null;
                                if (list.size() > i * 2 + 1) {
                                    secondModel = (CommerceModel) list.get(i * 2 + 1);
                                }
                                CommercePair pair =
                                        new CommercePair(firstModel, secondModel);
                                CommerceModel lastCommerce = (CommerceModel) list.get(list.size() - 1);
                                // The next query continues from the update time of the last item
                                // in this page.
                                state.lastUpdated = lastCommerce.updatedAt;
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

    private void bindTabListener() {
        tabLayout.addOnTabSelectedListener(this);
    }

    public static void start(Context context, CommerceSubClassModel subClass) {
        Intent intent = new Intent(context, ChildrenClassifiedCommerceActivity.class);
        intent.putExtra("subclass", subClass);
        context.startActivity(intent);
    }

    @Override
    public void onRefresh() {
        // Requires classState to have been set by onTabSelected; resetting loading lets the
        // refresh start even while a query is pending.
        classState.lastUpdated = null;
        classState.loading = false;
        classState.exhausted = false;
        loadPage(adapter, refreshLayout, getWindow().getDecorView(), classState, subClass);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Switches the activity's current-page fields to the selected tab.
        recyclerView = pagerAdapter.getRecyclerView(tab.getPosition());
        refreshLayout = pagerAdapter.getRefreshLayout(tab.getPosition());
        classState = pagerAdapter.getPageState(tab.getPosition());
        adapter = (MainAdapter) recyclerView.getAdapter();
        refreshLayout.setOnRefreshListener(this);
        // A new listener is added on each selection. Its loadPage call reads the activity fields
        // when it fires, so it loads into whichever tab is selected at that moment.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int lastVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition();
                if (lastVisibleItem == layoutManager.getItemCount() - 1) {
                    loadPage(adapter, refreshLayout, getWindow().getDecorView(), classState, subClass);
                }
            }
        });
        // A null cursor means this tab has no loaded page yet, even after a first reply that came
        // back empty, so selecting it starts a load with the spinner shown.
        if (classState.lastUpdated == null) {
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
}
