/*
 * Shows a horizontally scrolling strip of recommendations inside one main-list row, with a title
 * bar whose tap opens the full recommendation list. The cell size is computed once in the
 * constructor and given to RecommendAdapter. Each bind hands that adapter the RecommendItem's list
 * and refreshes it.
 */
package com.beldenia.commerce.module.main.adapter.section;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;

import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.UiUtil;
import com.beldenia.commerce.R;
import com.beldenia.commerce.activity.RecommendListActivity;
import com.beldenia.commerce.module.main.adapter.AdapterItem;
import com.beldenia.commerce.module.main.adapter.AdapterViewHolder;
import com.beldenia.commerce.module.main.adapter.cards.RecommendItem;
import com.beldenia.commerce.module.main.adapter.section.recommend.RecommendAdapter;

import java.util.List;

public class RecommendHolder extends AdapterViewHolder implements View.OnClickListener {

    private RecyclerView recyclerView;
    private RecommendAdapter adapter;

    public RecommendHolder(View view) {
        super(view);
        recyclerView = (RecyclerView)view.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager =  new LinearLayoutManager(view.getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        // Each cell is half the screen width minus 35 dp wide, and its height is 1.2 times that
        // width less 20 dp. If those come to 105 and 60 px on a 1080 px screen, the width is 435
        // and the height is (435 - 60) * 1.2 = 450.
        int width = AppConfig.screenWidth / 2 - UiUtil.dpToPx(35.0f);
        int height = (int) ((width - UiUtil.dpToPx(20.0f)) * 1.2f);
        adapter = new RecommendAdapter(width, height);
        recyclerView.setAdapter(adapter);

        RelativeLayout titleLayout = (RelativeLayout) view.findViewById(R.id.title);
        titleLayout.setOnClickListener(this);
    }

    @Override
    protected void bindItem(AdapterItem item, int position) {
        RecommendItem items = (RecommendItem) item;
        List recommendList = items.recommendations();
        adapter.setItems(recommendList);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        RecommendListActivity.start(v.getContext());
    }
}
