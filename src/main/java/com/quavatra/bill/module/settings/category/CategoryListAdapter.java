/*
 * Adapter for a DragSortListView that shows each CategoryModel's name and normal icon from a list
 * the caller sets. The list is shared by reference with CategoryActivity, which edits it through
 * removeModel and insertModel and reads it back to save it. In edit mode 0 each row shows a drag
 * handle; otherwise it shows a delete button tagged with its position, and a tap asks the list
 * view to remove that row, which then calls remove here.
 */
package com.quavatra.bill.module.settings.category;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavatra.base.BaseApplication;
import com.quavatra.bill.R;
import com.mobeta.android.dslv.DragSortListView;

import java.util.List;

public class CategoryListAdapter extends BaseAdapter  implements View.OnClickListener, DragSortListView.RemoveListener {

    private List<CategoryModel> models;
    private DragSortListView listView;
    private int editMode;

    /**
     * Registers itself as the list's remove listener, so removeItem calls end in remove.
     */
    public CategoryListAdapter(DragSortListView listView) {
        this.listView = listView;
        listView.setRemoveListener(this);
    }

    public void setModels(List<CategoryModel> models) {
        // Keeps the caller's list object, so changes made here show up in what getModels returns.
        this.models = models;
    }

    public List<CategoryModel> getModels() {
        return models;
    }

    @Override
    public int getCount() {
        // Zero rows until setModels is called.
        if (models == null) {
            return 0;
        }
        return models.size();
    }

    @Override
    public Object getItem(int position) {
        return getModel(position);
    }

    public CategoryModel getModel(int position) {
        return models.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Rows are reused, so every part of the view is set on each bind to keep a recycled
            // row showing the right data.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_category, null);
        }
        TextView textView = convertView.findViewById(R.id.name);
        CategoryModel model = getModel(position);
        textView.setText(model.name);

        ImageView img = (ImageView) convertView.findViewById(R.id.icon);
        int id;
        if (model.mode == 0) {
            // picIndex is one-based here, so picIndex 3 in mode 0 loads jz_3_normal.
            id = BaseApplication.instance.getResources().getIdentifier("jz_" + model.picIndex + "_normal", "drawable", BaseApplication.instance.getPackageName());
        } else {
            id = BaseApplication.instance.getResources().getIdentifier("sr_" + model.picIndex + "_normal", "drawable", BaseApplication.instance.getPackageName());
        }
        img.setImageResource(id);

        ImageView drag = (ImageView) convertView.findViewById(R.id.drag_handle);
        ImageView delete = (ImageView) convertView.findViewById(R.id.delete);
        if (editMode == 0) {
            delete.setVisibility(View.GONE);
            drag.setVisibility(View.VISIBLE);
        } else  {
            delete.setVisibility(View.VISIBLE);
            drag.setVisibility(View.GONE);
            delete.setOnClickListener(this);
            // The tag carries the row position that onClick reads back.
            delete.setTag(position);
        }
        return convertView;
    }

    public void removeModel(CategoryModel category) {
        models.remove(category);
    }

    public void insertModel(CategoryModel category, int location) {
        models.add(location, category);
    }

    public void setEditMode(int editMode) {
        this.editMode = editMode;
    }

    @Override
    public void onClick(View v) {
        int location = (Integer) v.getTag();
        // Asks the list view to remove the row; the data change happens in remove.
        listView.removeItem(location, 0.0F);
        notifyDataSetChanged();
    }

    @Override
    public void remove(int which) {
        // Positions past the end are ignored.
        if (which >= models.size()) {
            return;
        }
        models.remove(which);

        notifyDataSetChanged();
    }
}
