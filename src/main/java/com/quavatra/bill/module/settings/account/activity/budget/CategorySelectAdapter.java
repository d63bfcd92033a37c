/*
 * Shows two fixed groups backed by caller-owned lists: the selected categories in group 0 and the
 * available ones in group 1. Tapping a category removes it from its own list, appends it to the
 * other and redraws, so the caller reads the final choice straight from the lists it passed in.
 * Group headers show the group title and how many categories the group holds.
 */
package com.quavatra.bill.module.settings.account.activity.budget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavatra.bill.R;
import com.quavatra.bill.module.settings.category.CategoryModel;

import java.util.List;

/**
 * 预算类别选择：第0组为已选，第1组为可选，点击类别在两组间移动
 */
public class CategorySelectAdapter extends BaseExpandableListAdapter {

    private List<CategoryModel> selected;
    private List<CategoryModel> available;

    public CategorySelectAdapter(List<CategoryModel> selected, List<CategoryModel> available) {
        this.selected = selected;
        this.available = available;
    }

    private List<CategoryModel> getList(int group) {
        // Any group other than 0 maps to the available list, which is how 1 - group in the click
        // handler reaches the other list.
        return group == 0 ? selected : available;
    }

    @Override
    public int getGroupCount() {
        return 2;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return getList(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return getList(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getList(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are child positions, and children move between groups, so ids are not stable.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_budget_item, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.name)).setText(groupPosition == 0 ? "已选类别" : "可选类别");
        ((TextView) convertView.findViewById(R.id.budget)).setText("" + getChildrenCount(groupPosition));
        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_category_select, parent, false);
        }
        final CategoryModel model = getList(groupPosition).get(childPosition);
        ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
        // The icon is looked up by name from the category's picIndex, so it needs a drawable named
        // jz_ plus picIndex plus _click in the app package.
        icon.setImageResource(parent.getResources().getIdentifier("jz_" + model.picIndex + "_click", "drawable",
                parent.getContext().getPackageName()));
        ((TextView) convertView.findViewById(R.id.name)).setText(model.name);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // remove works by equals on the model captured at bind time, and the model then
                // goes to the end of the other list; notifyDataSetChanged also updates both header
                // counts.
                getList(groupPosition).remove(model);
                getList(1 - groupPosition).add(model);
                notifyDataSetChanged();
            }
        });
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
