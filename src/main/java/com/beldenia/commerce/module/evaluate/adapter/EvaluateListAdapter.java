/*
 * Feeds a review screen: an optional rating header from StarLevelHolder at position 0 when a level
 * model is set, then one ReviewHolder row per loaded review. addEvaluates and clear only change
 * the list, so callers must notify the adapter themselves.
 */
package com.beldenia.commerce.module.evaluate.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldenia.commerce.R;
import com.beldenia.commerce.module.evaluate.holder.ReviewHolder;
import com.beldenia.commerce.module.evaluate.holder.StarLevelHolder;
import com.beldenia.commerce.module.evaluate.model.EvaluateLevelModel;
import com.beldenia.commerce.module.evaluate.model.EvaluateReviewModel;

import java.util.ArrayList;
import java.util.List;

public class EvaluateListAdapter extends RecyclerView.Adapter {
    private EvaluateLevelModel levelModel;
    private List<EvaluateReviewModel> evaluateList = new ArrayList<>();

    public void setLevel(EvaluateLevelModel levelModel) {
        this.levelModel = levelModel;
    }

    public void addEvaluates(List<EvaluateReviewModel> evaluateReviews) {
        evaluateList.addAll(evaluateReviews);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.evaluate_level_viewholder, parent,
                    false);
            return new StarLevelHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.evaluate_content_item, parent,
                    false);
            return new ReviewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == 0) {
            ((StarLevelHolder) holder).bind(levelModel);
        } else {
            ((ReviewHolder) holder).bind(evaluateList.get(levelModel == null ? position : position - 1));
        }
    }

    @Override
    public int getItemCount() {
        // Example: a level model and 3 reviews give 4 items; without the level model, 3.
        int level = levelModel == null ? 0 : 1;
        return evaluateList == null ? level : level + evaluateList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // View type 0 is the header and is used only at position 0 when a level model exists.
        return levelModel != null && position == 0 ? 0 : 1;
    }

    public void clear() {
        evaluateList.clear();
    }
}
