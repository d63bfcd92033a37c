/*
 * Builds the sub-class tab pager: page 0 shows the whole class and each following page shows one
 * sub-class. All pages are created in the constructor and cached, so paging away only detaches
 * views and keeps loaded lists and their paging state. Each page pairs an inflated swipe-refresh
 * plus vertical RecyclerView layout, with its own MainAdapter, and a SubClassPageState whose model
 * filters its queries. Accessors return a page's recycler, refresh layout, state or overlays by
 * position, which must lie in 0..getCount()-1.
 */
package com.beldenia.commerce.activity.subclass.pager;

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
import com.beldenia.commerce.module.model.CommerceSubClassModel;

import java.util.List;

public class SubClassPagerAdapter extends PagerAdapter {

    private List<CommerceSubClassModel> models;
    private View[] pageViews;
    private SubClassPageState[] pageStates;

    /**
     * models must be assigned before getCount() is used to size the arrays. With a null list both
     * arrays are empty and no page is built.
     */
    public SubClassPagerAdapter(Context context, List<CommerceSubClassModel> models) {
        this.models = models;
        if (pageViews == null) {
            pageViews = new View[getCount()];
            pageStates = new SubClassPageState[getCount()];
        }
        for (int i = 0; i < pageViews.length; i++) {
            if (pageViews[i] == null) {
                pageViews[i] = LayoutInflater.from(context).inflate(R.layout.order_pager_adapter_recyclerview, null);
                pageStates[i] = new SubClassPageState();
                // Page 0 has a null model and page i uses models.get(i - 1). For example, two
                // sub-classes give pages 0, 1 and 2, with page 2 bound to models.get(1).
                if (i > 0) {
                    pageStates[i].model = models.get(i - 1);
                }
                RecyclerView recyclerView = (RecyclerView) pageViews[i].findViewById(R.id.recyclerView);
                SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) pageViews[i].findViewById(R.id.swipeRefreshLayout);
                swipeRefreshLayout.setColorSchemeColors(context.getResources().getColor(R.color.commerce_color));
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
                // A separate MainAdapter per page keeps each tab's rows apart.
                recyclerView.setAdapter(new MainAdapter());
                linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                recyclerView.setLayoutManager(linearLayoutManager);
            }
        }
    }

    @Override
    public int getCount() {
        if (models == null) return 0;
        // The added page is the leading page for the whole class. For example, four sub-classes
        // give five pages.
        return models.size() + 1;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // The object instantiateItem returns is the page view itself, so identity comparison is
        // enough.
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Reuses the cached view, so returning to a tab shows its earlier rows without reloading.
        container.addView(pageViews[position], ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return pageViews[position];
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object view) {
        // Only detaches the view. The cached view keeps its adapter contents for when the tab
        // returns.
        container.removeView((View) view);
    }

    public RecyclerView getRecyclerView(int position) {
        return (RecyclerView) pageViews[position].findViewById(R.id.recyclerView);
    }

    public SwipeRefreshLayout getRefreshLayout(int position) {
        return (SwipeRefreshLayout) pageViews[position].findViewById(R.id.swipeRefreshLayout);
    }

    public SubClassPageState getPageState(int position) {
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
