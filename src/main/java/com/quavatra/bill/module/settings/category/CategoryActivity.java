/*
 * Lets the user reorder, delete and add bill categories for the expense (0) and income (1) sets,
 * and writes each set back to the database. switchMode saves the set on screen, then loads the
 * other set through CategoryRepository into the shared CategoryListAdapter, whose list is edited
 * in place by drag drops, row deletes and categories returned from AddCategoryActivity.
 * saveCategories drops repeated names, then replaces every stored row of the current mode with the
 * list. It runs on each mode switch and on finish.
 */
package com.quavatra.bill.module.settings.category;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.quavatra.base.db.BaseOrmModel;
import com.quavatra.base.db.DbUtils;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.DrawableUtils;
import com.quavatra.base.util.ToastUtil;
import com.quavatra.bill.AppContext;
import com.quavatra.bill.R;
import com.mobeta.android.dslv.DragSortListView;
import com.zhy.changeskin.SkinManager;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

public class CategoryActivity extends BaseSwipeBackActivity implements View.OnClickListener {

    private ImageView backView;
    private DragSortListView listView;
    private CategoryListAdapter adapter;
    private TextView zhichuView;
    private TextView shouruView;
    private TextView rightTextView;
    /**
     * 0 means drag sorting is on; 1 means delete buttons show and dragging is off.
     */
    private int editMode = 0;
    private TextView addCategoryView;
    /**
     * Stays -1 until the first switchMode, so that first call with 0 or 1 is never skipped;
     * saveCategories uses it to choose which rows to replace.
     */
    private int currentMode = -1;
    /**
     * Scratch map used to spot repeated names while walking the list; it is cleared before each
     * pass.
     */
    private HashMap<String, CategoryModel> nameMap = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);

        initViews();

        bindListeners();
    }

    private void initViews() {
        backView = (ImageView) findViewById(R.id.imgBack);
        listView = findViewById(R.id.list);
        listView.setAdapter(adapter = new CategoryListAdapter(listView));
        listView.setDropListener(dropListener);

        zhichuView = (TextView) findViewById(R.id.zhichu);
        shouruView = (TextView) findViewById(R.id.shouru);
        rightTextView = (TextView) findViewById(R.id.rightText);
        addCategoryView = (TextView) findViewById(R.id.addCategory);
        addCategoryView.setBackgroundDrawable(DrawableUtils.createColorSelector(0xfff0f0f0, 0xffe0e0e0));
        // The first mode is applied after a 100 ms post, and it defaults to expense when the
        // intent carries no mode.
        AppContext.postDelayed(new Runnable() {
            @Override
            public void run() {
                switchMode(getIntent().getIntExtra("mode", 0));
            }
        },100);
    }

    private void bindListeners() {
        backView.setOnClickListener(this);
        zhichuView.setOnClickListener(this);
        shouruView.setOnClickListener(this);
        addCategoryView.setOnClickListener(this);
        rightTextView.setOnClickListener(this);
    }

    private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {

        @Override
        public void drop(int from, int to) {
            // Moves the dragged model within the adapter's own list by removing it and inserting
            // it at the drop position, so the list order is what saveCategories writes.
            CategoryModel category = adapter.getModel(from);
            adapter.removeModel(category);
            adapter.insertModel(category, to);
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onClick(View v) {
        if (v == backView) {
            finish();
        } else if (v == zhichuView) {
            switchMode(0);
        } else if (v == shouruView) {
            switchMode(1);
        } else if (v == addCategoryView) {
            Intent intent = new Intent(this, AddCategoryActivity.class);
            intent.putExtra("mode", currentMode);
            // Passes the current mode so the new category gets the matching icon set; the result
            // comes back in onActivityResult.
            startActivityForResult(intent, 10000);
        } else if (v == rightTextView) {
            // The label is set to name the mode the next tap will enter, so entering delete mode
            // shows the sort label.
            if (editMode == 0) {
                editMode = 1;
                rightTextView.setText("排序");
                listView.setDragEnabled(false);
            } else {
                editMode = 0;
                rightTextView.setText("删除");
                listView.setDragEnabled(true);
            }
            adapter.setEditMode(editMode);
            adapter.notifyDataSetChanged();
        }
    }

    private void switchMode(int mode) {
        // A tap on the tab already shown does nothing, so no extra save happens.
        if (currentMode == mode)
            return;
        // Must run before currentMode changes, because saveCategories deletes rows by currentMode.
        saveCategories();
        currentMode = mode;

        // The chosen tab gets the skin's choose background and title color; the other tab gets the
        // normal background with white text.
        if (currentMode == 1) {
            shouruView.setBackgroundDrawable(SkinManager.getInstance().getResourceManager().getDrawable("right_category_choose"));
            shouruView.setTextColor(SkinManager.getInstance().getResourceManager().getColor("title_bg_color"));
            zhichuView.setBackgroundDrawable(SkinManager.getInstance().getResourceManager().getDrawable("left_category_normal"));
            zhichuView.setTextColor(getResources().getColor(R.color.white));
        } else {
            shouruView.setBackgroundDrawable(SkinManager.getInstance().getResourceManager().getDrawable("right_category_normal"));
            shouruView.setTextColor(getResources().getColor(R.color.white));
            zhichuView.setBackgroundDrawable(SkinManager.getInstance().getResourceManager().getDrawable("left_category_choose"));
            zhichuView.setTextColor(SkinManager.getInstance().getResourceManager().getColor("title_bg_color"));
        }

        // Falls back to the default categories when this mode has no stored rows.
        List<CategoryModel> models = CategoryRepository.loadCategories(currentMode);
        adapter.setModels(models);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void finish() {
        super.finish();
        // Saves whichever set is on screen when leaving.
        saveCategories();
    }

    private void saveCategories() {
        // Null before the first load, so nothing is saved then.
        List models = adapter.getModels();
        if (models == null) {
            return;
        }
        nameMap.clear();
        for (int i = 0; i < models.size(); i++) {
            CategoryModel model = (CategoryModel) models.get(i);
            // A later repeat of a name is removed from the adapter's list itself, keeping the
            // first; e.g. names A, B, A are saved as A, B.
            if (nameMap.get(model.name) != null) {
                models.remove(i);
                continue;
            }
            nameMap.put(model.name, model);
        }
        // An empty set is never written: the user gets a toast and the old rows stay in the
        // database.
        if (models.size() == 0) {
            ToastUtil.showShortToast("至少需要一个类别");
            return;
        }

        try {
            // Deletes every row of this mode, then writes the list back, so rows removed on screen
            // disappear from the table. SQL errors are only printed.
            DeleteBuilder<BaseOrmModel, Integer> deleteBuilder = DbUtils.deleteBuilder(CategoryModel.class);
            deleteBuilder.where().eq("mode", Integer.valueOf(currentMode));
            deleteBuilder.delete();
            DbUtils.createOrUpdateAll(models, new HashMap<String, Object>());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only resultCode is checked; a RESULT_OK result carries the new model in the "model"
        // extra.
        if (resultCode == RESULT_OK) {
            CategoryModel model = (CategoryModel) data.getSerializableExtra("model");
            List<CategoryModel> models = adapter.getModels();
            // Runs the same duplicate pass as saveCategories, so the name check below sees each
            // listed name once.
            nameMap.clear();
            for (int i = 0; i < models.size(); i++) {
                CategoryModel cmodel = models.get(i);
                if (nameMap.get(cmodel.name) != null) {
                    models.remove(i);
                    continue;
                }
                nameMap.put(cmodel.name, cmodel);
            }

            // A name already in the list is rejected with a toast, and the new model is dropped.
            if (nameMap.get(model.name) != null) {
                ToastUtil.showShortToast("类别已存在，请重新设置");
                return;
            }

            // Appends at the end; it reaches the database on the next save.
            adapter.insertModel(model, adapter.getCount());
            adapter.notifyDataSetChanged();
        }
    }
}
