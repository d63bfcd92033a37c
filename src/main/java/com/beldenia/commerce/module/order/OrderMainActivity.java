/*
 * Shows the user's orders in five tabs, where each page owns its own list, refresh layout, empty
 * view and paging state from OrderPagerAdapter. Selecting a tab repoints the activity's fields at
 * that page, so refresh, scrolling and the empty view act on the current tab. loadOrders fetches
 * pages through OrderApi.queryOrdersSince and uses the last item's update time as the cursor for
 * the next page.
 */
package com.beldenia.commerce.module.order;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.avos.avoscloud.AVException;
import com.beldenia.commerce.R;
import com.beldenia.commerce.common.CommerceSwipeBackActivity;
import com.beldenia.commerce.callback.ListCallback;
import com.beldenia.commerce.module.order.adapter.OrderPagerAdapter;
import com.beldenia.commerce.module.order.adapter.OrderRecyclerAdapter;
import com.beldenia.commerce.module.order.model.OrderListState;
import com.beldenia.commerce.module.order.model.OrderedModel;

import java.util.Date;
import java.util.List;

public class OrderMainActivity extends CommerceSwipeBackActivity implements TabLayout.OnTabSelectedListener,
        SwipeRefreshLayout.OnRefreshListener{

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private OrderPagerAdapter pagerAdapter;

    /**
     * These fields, together with emptyView, belong to the currently selected tab and are replaced
     * in onTabSelected.
     */
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private OrderRecyclerAdapter orderAdapter;
    private OrderListState listState;

    private View emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_main);

        initViews();
        initTabs();
        initTabListener();
    }

    private void initViews(){
        tabLayout = (TabLayout) findViewById(R.id.tablayout);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
    }

    private void initTabs(){
        viewPager.setAdapter(pagerAdapter = new OrderPagerAdapter(this));
        tabLayout.setupWithViewPager(viewPager,true);

        tabLayout.getTabAt(0).setText("全部");
        tabLayout.getTabAt(1).setText("待付款");
        tabLayout.getTabAt(2).setText("待发货");
        tabLayout.getTabAt(3).setText("待收货");
        tabLayout.getTabAt(4).setText("待评价");
    }

    /**
     * The listener is added before the start tab is selected so that select() triggers
     * onTabSelected. Tab 0 is already selected, and selecting it again does not fire
     * onTabSelected, so position 0 calls it directly. position must be 0 to 4.
     */
    private void initTabListener(){
        tabLayout.addOnTabSelectedListener(this);

        int position = getIntent().getIntExtra("position",0);
        tabLayout.getTabAt(position).select();

        pagerAdapter.resetPages();

        if (position == 0){
            onTabSelected(tabLayout.getTabAt(tabLayout.getSelectedTabPosition()));
        }
    }

    /**
     * Loads the next page for one tab. Nothing happens while a load is running or after the last
     * page. The footer loading view shows only for pages after the first, since date is null on
     * the first page.
     */
    private void loadOrders(final OrderRecyclerAdapter adapter, final SwipeRefreshLayout refreshLayout,
                            final View rootView, final OrderListState state) {

        if (state.loading) {
            return;
        }

        if (state.noMore) {
            return;
        }

        state.loading = true;
        if (state.date != null) {
            rootView.findViewById(R.id.loading).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.loading).setVisibility(View.GONE);
        }

        OrderApi.queryOrdersSince(state.keyword, state.date, state.pageSize, new ListCallback() {
            @Override
            public void onResult(List orders, AVException e) {
                refreshLayout.setRefreshing(false);
                state.loading = false;
                // noMore is assumed true and cleared only when a full page arrives. With pageSize
                // 10, 10 results mean more may follow, while 4 results mean the end.
                state.noMore = true;
                rootView.findViewById(R.id.loading).setVisibility(View.GONE);
                // A null date marks a first-page load, so old items are cleared before the new
                // ones are added.
                if (state.date == null) {
                    adapter.clear();
                }
                if (orders != null) {
                    if (orders.size() == state.pageSize) {
                        state.noMore = false;
                    }

                    if (orders.size() > 0) {
                        // Results are newest first, so the last item's updatedAt becomes the
                        // cursor for the next page and the first item's is saved as the
                        // last-request time.
                        state.date = ((OrderedModel) orders.get(orders.size() - 1)).updatedAt;
                        OrderApi.saveLastRequestTime(((OrderedModel) orders.get(0)).updatedAt);
                    } else {
                        // An empty result still sets date, so onTabSelected will not treat this
                        // tab as unloaded and refresh it again.
                        state.date = new Date();
                    }

                    adapter.addOrders(orders);
                }
                adapter.notifyDataSetChanged();
                updateEmptyView();
            }
        });
    }

    /**
     * Uses the current tab's adapter and empty view; updateTabEmptyView does the same for any page
     * by position.
     */
    public void updateEmptyView() {
        if (orderAdapter.getItemCount() == 0 ) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    public void updateTabEmptyView(int position){
        if (pagerAdapter.getRecyclerView(position).getAdapter().getItemCount() == 0 ) {
            pagerAdapter.getEmptyView(position).setVisibility(View.VISIBLE);
        } else {
            pagerAdapter.getEmptyView(position).setVisibility(View.GONE);
        }
    }

    /**
     * Resets the current tab's paging state, including the loading flag, so a pull-to-refresh
     * always starts a first-page load.
     */
    @Override
    public void onRefresh() {
        listState.date = null;
        listState.loading = false;
        listState.noMore = false;

        loadOrders(orderAdapter, refreshLayout, getWindow().getDecorView(), listState);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        recyclerView = pagerAdapter.getRecyclerView(tab.getPosition());
        // Pages the pager has not yet created have no RecyclerView, so the tab is skipped.
        if (recyclerView == null) return;

        refreshLayout = pagerAdapter.getRefreshLayout(tab.getPosition());
        listState = pagerAdapter.getPageModel(tab.getPosition());

        emptyView = pagerAdapter.getEmptyView(tab.getPosition());

        orderAdapter = (OrderRecyclerAdapter)recyclerView.getAdapter();

        refreshLayout.setOnRefreshListener(this);
        // Loads another page when the last item becomes fully visible, and the loading and noMore
        // checks in loadOrders stop repeat requests. It reads the activity's fields, so it acts on
        // whichever tab is selected.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int lastItem = layoutManager.findLastCompletelyVisibleItemPosition();
                int totalCount = layoutManager.getItemCount();
                if (lastItem == totalCount - 1) {
                    loadOrders(orderAdapter, refreshLayout, getWindow().getDecorView(),listState);
                }
            }
        });

        // Only a tab that has never loaded (date still null) is refreshed automatically; a tab
        // already loaded keeps its items when selected again.
        if (listState.date == null){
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

    /**
     * position picks the start tab, from 0 to 4, in the order set in initTabs.
     */
    public static void start(Context context,int position){
        Intent intent = new Intent(context,OrderMainActivity.class);
        intent.putExtra("position",position);
        context.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // When an activity started with request code 30000 returns RESULT_OK, this screen closes
        // too.
        if (requestCode == 30000 && resultCode == RESULT_OK){
            finish();
        }
    }
}
