/*
 * Builds five order-list pages up front, each a SwipeRefreshLayout holding a vertical
 * RecyclerView, and hands the prebuilt views to a ViewPager as they are requested. Every page gets
 * its own OrderListState and its own OrderRecyclerAdapter. The keyword is empty for page 0 and
 * OrderStatus.buyerStatusLabels[i - 1] for page i. All five adapters receive the same pageAdapters
 * array, so a change made on one page can reach the others. Callers read a page's list, refresh
 * layout, empty view and state by position, and call resetPages to drop cached rows and paging
 * flags on every page at once.
 */
package com.beldenia.commerce.module.order.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.beldenia.commerce.R;
import com.beldenia.commerce.module.order.OrderMainActivity;
import com.beldenia.commerce.module.order.model.OrderListState;
import com.beldenia.commerce.status.OrderStatus;

public class OrderPagerAdapter extends PagerAdapter {

    /**
     * Indexed by page position 0–4. The three arrays stay parallel, and getCount returns the same
     * 5.
     */
    private View[] pageViews = new View[5];

    private OrderListState[] pageModels = new OrderListState[5];

    private OrderRecyclerAdapter[] pageAdapters = new OrderRecyclerAdapter[5];


    public OrderPagerAdapter(Context context) {


        for (int i = 0; i < pageViews.length; i++) {
            if (pageViews[i] == null) {

                // Inflated with a null parent, so the view is not attached here; instantiateItem
                // attaches it later.
                pageViews[i] = LayoutInflater.from(context).inflate(R.layout.order_pager_adapter_recyclerview, null);

                pageModels[i] = new OrderListState();

                if (i > 0) {
                    // Example: page 1 gets buyerStatusLabels[0] and page 4 gets
                    // buyerStatusLabels[3]. Labels 4 and 5 have no page of their own.
                    pageModels[i].keyword = OrderStatus.buyerStatusLabels[i - 1];
                } else {
                    pageModels[i].keyword = "";
                }

                RecyclerView recyclerView = (RecyclerView) pageViews[i].findViewById(R.id.recyclerView);
                SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) pageViews[i].findViewById(R.id.swipeRefreshLayout);
                swipeRefreshLayout.setColorSchemeColors(context.getResources().getColor(R.color.commerce_color));


                // Passing the shared array rather than a copy lets cancelAcrossTabs reach adapters
                // created later in this loop. The cast requires the context to be an
                // OrderMainActivity.
                pageAdapters[i] = new OrderRecyclerAdapter(i, pageAdapters, (OrderMainActivity) context);

                recyclerView.setAdapter(pageAdapters[i]);

                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
                linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                recyclerView.setLayoutManager(linearLayoutManager);
            }
        }
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only detaches the view. The page keeps its view, adapter and state, so instantiateItem
        // can add the same object again.
        container.removeView((View) object);
        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) pageViews[position].findViewById(R.id.swipeRefreshLayout);
        // Stops any running refresh spinner so the page does not come back still spinning.
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public int getCount() {
        return 5;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are their own keys, because instantiateItem returns the view itself.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (pageViews == null) {
            pageViews = new View[5];
            pageModels = new OrderListState[5];
        }

        // Reuses the prebuilt view. A position outside 0–4 throws ArrayIndexOutOfBoundsException.
        container.addView(pageViews[position], LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        return pageViews[position];
    }


    public RecyclerView getRecyclerView(int position) {
        // Null-checked here, unlike getRefreshLayout and getEmptyView, which dereference the page
        // view directly.
        if (pageViews[position] == null) {
            return null;
        } else {
            return (RecyclerView) pageViews[position].findViewById(R.id.recyclerView);
        }
    }


    public SwipeRefreshLayout getRefreshLayout(int position) {
        return (SwipeRefreshLayout) pageViews[position].findViewById(R.id.swipeRefreshLayout);
    }

    public OrderListState getPageModel(int position) {
        return pageModels[position];
    }


    public View getEmptyView(int position) {
        return pageViews[position].findViewById(R.id.empty_layout);
    }


    //数据更新清空原来缓存的数据
    public void resetPages() {
        for (int i = 0; i < pageAdapters.length; i++) {
            pageAdapters[i].clear();
            // Clearing date, loading and noMore resets each page's paging state. Notifying the
            // recycler adapters to redraw is left to the caller.
            pageModels[i].date = null;
            pageModels[i].loading = false;
            pageModels[i].noMore = false;
        }
    }


}
