/*
 * Shows a horizontally scrolling strip of product classes inside one row of the main list. The
 * constructor sets up the RecyclerView with an empty inner adapter, and each bindItem hands that
 * adapter the CategorySection's class list and refreshes it. Each cell shows the class icon and
 * nameCn text and keeps its model as the view tag. Tapping a cell opens the sub-class screen for
 * that model.
 */
package com.beldenia.commerce.module.main.adapter.section;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.beldenia.commerce.R;
import com.beldenia.commerce.activity.subclass.SubClassCommerceMainActivity;
import com.beldenia.commerce.module.main.adapter.AdapterItem;
import com.beldenia.commerce.module.main.adapter.AdapterViewHolder;
import com.beldenia.commerce.module.main.adapter.cards.CategorySection;
import com.beldenia.commerce.module.model.CommerceClassModel;

import java.util.List;

public class ClassListHolder extends AdapterViewHolder {
    private RecyclerView recyclerView;
    private ClassListAdapter adapter;

    public ClassListHolder(View view) {
        super(view);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager =  new LinearLayoutManager(view.getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        // Starts with a null list, which getItemCount reports as zero items, so the strip is empty
        // until the first bind.
        adapter = new ClassListAdapter(null);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void bindItem(AdapterItem item, int position) {
        CategorySection items = (CategorySection) item;
        // Only the list reference is replaced. notifyDataSetChanged is needed because swapping the
        // reference alone does not redraw the cells already on screen.
        adapter.setClasses(items.classes());
        adapter.notifyDataSetChanged();
    }

    /**
     * Holder for one cell. Its views are looked up on every bind, and the model stored as the tag
     * is what onClick reads back.
     */
    private class ClassItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ClassItemHolder(View itemView) {
            super(itemView);
        }

        public void bindModel(CommerceClassModel model) {
            ImageView iconImage = (ImageView) itemView.findViewById(R.id.img);
            TextView text = (TextView) itemView.findViewById(R.id.text);

            ImageLoader.getInstance().displayImage(model.iconUrl, iconImage);
            text.setText(model.nameCn);

            itemView.setTag(model);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            CommerceClassModel model = (CommerceClassModel) v.getTag();
            SubClassCommerceMainActivity.start(v.getContext(), model);
        }
    }

    public class ClassListAdapter extends RecyclerView.Adapter {

        private List<CommerceClassModel> classes;

        public ClassListAdapter(List<CommerceClassModel> classes) {
            this.classes = classes;
        }

        public void setClasses(List<CommerceClassModel> classes) {
            this.classes = classes;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.commodity_class_item, parent, false);
            return new ClassItemHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ClassItemHolder partHolder = (ClassItemHolder) holder;
            // The cast always holds because onCreateViewHolder only creates ClassItemHolder. The
            // position stays within classes because getItemCount reports that list's size.
            partHolder.bindModel(classes.get(position));
        }

        @Override
        public int getItemCount() {
            if (classes == null) {
                return 0;
            }
            return classes.size();
        }
    }
}
