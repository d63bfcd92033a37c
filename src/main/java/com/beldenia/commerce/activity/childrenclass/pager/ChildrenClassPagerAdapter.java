/*
 * Builds a tab pager with one "all" page followed by one page per model, creating every page up
 * front. Each page inflates the same layout, which holds a swipe-refresh wrapper around a vertical
 * RecyclerView with its own MainAdapter, and gets a matching page-state object. The page views are
 * cached for the adapter's lifetime, so paging away only detaches them and keeps their list
 * contents and state. Callers reach a page's recycler, refresh layout, state and overlay views by
 * position, which must lie in 0..getCount()-1.
 */
package com.beldenia.commerce.activity.childrenclass.pager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldenia.commerce.R;
import com.beldenia.commerce.module.main.adapter.MainAdapter;
import com.beldenia.commerce.module.model.CommerceChildrenClassModel;

import java.util.List;

public class ChildrenClassPagerAdapter extends PagerAdapter {

    private List<CommerceChildrenClassModel> models;
    private View[] pageViews;
    private ChildrenClassPageState[] pageStates;

    /**
     * Assigns models first because getCount() reads it when sizing the arrays. With null models
     * both arrays have length 0 and no page is built.
     */
    public ChildrenClassPagerAdapter(Context context, List<CommerceChildrenClassModel> models) {
        this.models = models;
        if (pageViews == null) {
            pageViews = new View[getCount()];
            pageStates = new ChildrenClassPageState[getCount()];
        }
        for (int i = 0; i < pageViews.length; i++) {
            if (pageViews[i] == null) {
                pageViews[i] = LayoutInflater.from(context).inflate(R.layout.order_pager_adapter_recyclerview, null);
                pageStates[i] = new ChildrenClassPageState();
                // Page 0 keeps a null model, and page i maps to models.get(i - 1). For example,
                // three models give four pages, and page 2 is bound to models.get(1).
                if (i > 0) {
                    pageStates[i].model = models.get(i - 1);
                }
                RecyclerView recyclerView = (RecyclerView) pageViews[i].findViewById(R.id.recyclerView);
                SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) pageViews[i].findViewById(R.id.swipeRefreshLayout);
                swipeRefreshLayout.setColorSchemeColors(context.getResources().getColor(R.color.commerce_color));
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
                // Each page gets its own MainAdapter instance, so lists on different tabs never
                // share items.
                recyclerView.setAdapter(new MainAdapter());
                linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                recyclerView.setLayoutManager(linearLayoutManager);
            }
        }
    }

    @Override
    public int getCount() {
        if (models == null) return 0;
        // The extra page is the leading "all" page. For example, five models give six pages.
        return models.size() + 1;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // The page key returned by instantiateItem is the page view itself, so identity comparison
        // is enough.
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Reattaches the cached view rather than inflating a new one, so the page keeps whatever
        // it had loaded.
        container.addView(pageViews[position], ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return pageViews[position];
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object view) {
        // Only detaches the view. The cached view and its state stay in pageViews for later reuse.
        container.removeView((View) view);
    }

    public RecyclerView getRecyclerView(int position) {
        return (RecyclerView) pageViews[position].findViewById(R.id.recyclerView);
    }

    public SwipeRefreshLayout getRefreshLayout(int position) {
        return (SwipeRefreshLayout) pageViews[position].findViewById(R.id.swipeRefreshLayout);
    }

    public ChildrenClassPageState getPageState(int position) {
        return pageStates[position];
    }

    public void setNowifiVisibility(int position, int visibility) {
        // Shows or hides the page's error overlay.
        pageViews[position].findViewById(R.id.nowifi).setVisibility(visibility);
    }

    public void setDevelopingVisibility(int position, int visibility) {
        // Shows or hides the page's empty-content overlay.
        pageViews[position].findViewById(R.id.developing_layout).setVisibility(visibility);
    }
}
