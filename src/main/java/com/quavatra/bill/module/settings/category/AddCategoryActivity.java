/*
 * Screen for creating one new bill category. The caller passes a mode (0 for expense, anything
 * else for income), the user picks an icon from a grid and types a name, and Save returns a new
 * CategoryModel as the "model" extra with RESULT_OK. The grid adapter and the click handler share
 * selectedIndex, so the chosen icon drives the highlight and becomes the stored picture index.
 * Cancel returns RESULT_CANCELED.
 */
package com.quavatra.bill.module.settings.category;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.DrawableUtils;
import com.quavatra.base.util.KeyboardHeightHelper;
import com.quavatra.base.util.ToastUtil;
import com.quavatra.bill.R;

public class AddCategoryActivity extends BaseSwipeBackActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private TextView cancelView;
    private TextView titleView;
    private TextView saveView;
    private GridView gridView;
    private IconAdapter iconAdapter;
    /**
     * Read from the intent in onCreate; it selects the title, the icon count and the drawable name
     * prefix.
     */
    private int mode = -1;
    private EditText editText;
    private RelativeLayout addEditLayout;
    /**
     * Zero-based grid position of the chosen icon; it starts at the first icon, so Save always has
     * one.
     */
    private int selectedIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra falls back to 0, the expense set.
        mode = getIntent().getIntExtra("mode", 0);
        setContentView(R.layout.activity_add_category);
        gridView = findViewById(R.id.gridview);
        gridView.setOnItemClickListener(this);
        gridView.setAdapter(iconAdapter = new IconAdapter());
        titleView = findViewById(R.id.title);
        if (mode == 0) {
            titleView.setText("新增支出类别");
        } else {
            titleView.setText("新增收入类别");
        }

        cancelView = findViewById(R.id.cancel);
        saveView = findViewById(R.id.save);
        cancelView.setOnClickListener(this);
        saveView.setOnClickListener(this);
        editText = findViewById(R.id.edit);
        addEditLayout = findViewById(R.id.addedit_layout);
        addEditLayout.setOnClickListener(this);

        // Needs the layout set first, since the space view is looked up from it.
        KeyboardHeightHelper helper = new KeyboardHeightHelper(this, findViewById(R.id.space));
        helper.register();

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Redrawing the whole grid moves the highlight from the old cell to the tapped one.
        selectedIndex = position;
        iconAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        if (view == cancelView) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (view == saveView) {
            String name = editText.getText().toString();
            // An empty name stops the save with a toast, and the activity stays open.
            if (TextUtils.isEmpty(name)) {
                ToastUtil.showShortToast("请输入类别名称");
                return;
            }
            Intent data = new Intent();
            CategoryModel model = new CategoryModel();
            model.mode = mode;
            model.name = name;
            // Drawable names are one-based, so grid position 0 is stored as picIndex 1 and maps to
            // jz_1 or sr_1.
            model.picIndex = selectedIndex + 1;
            model.use = true;
            data.putExtra("model", model);
            setResult(RESULT_OK,data);
            finish();
        } else if (view == addEditLayout) {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(editText,0);
        }
    }

    private class IconAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // 18 expense icons or 5 income icons, the same counts CategoryRepository uses for its
            // default categories.
            return mode == 0 ? 18 : 5;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a fresh view on each call without reusing convertView; the shared item
            // layout's text label is hidden so only the icon shows.
            View view = getLayoutInflater().inflate(R.layout.weather_item, null);
            ImageView image = view.findViewById(R.id.img);

            TextView text = view.findViewById(R.id.text);
            text.setVisibility(View.GONE);
            int idNormal;
            int idSelected;
            if (mode == 0) {
                // Drawable ids are looked up at runtime from the prefix and a one-based index,
                // e.g. position 2 in expense mode gives jz_3_normal and jz_3_click.
                idNormal = parent.getResources().getIdentifier("jz_" + (position + 1) + "_normal", "drawable", parent.getContext().getPackageName());
                idSelected = parent.getResources().getIdentifier("jz_" + (position + 1) + "_click", "drawable", parent.getContext().getPackageName());
            } else {
                idNormal = parent.getResources().getIdentifier("sr_" + (position + 1) + "_normal", "drawable", parent.getContext().getPackageName());
                idSelected = parent.getResources().getIdentifier("sr_" + (position + 1) + "_click", "drawable", parent.getContext().getPackageName());
            }
            Drawable drawable;
            // The selected cell passes the click image in both slots so it always shows it; the
            // other cells pass normal then click.
            if (selectedIndex == position) {
                drawable = DrawableUtils.createSelector(AddCategoryActivity.this, idSelected,  idSelected);
            } else {
                drawable = DrawableUtils.createSelector(AddCategoryActivity.this, idNormal, idSelected);
            }

            image.setImageDrawable(drawable);

            return view;
        }
    }
}
