/*
 * Lets the user pick expense categories and an amount for one category budget, and writes the
 * result into the static editingBudget bean. A caller sets that bean through start, passing null
 * for a new budget. onCreate builds a two-group expandable list from the bean. Save rewrites the
 * bean in place and returns RESULT_OK with no intent data, so the caller must read editingBudget
 * afterwards; cancel finishes without setting a result.
 */
package com.quavatra.bill.module.settings.account.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.quavatra.base.util.ToastUtil;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.bill.R;
import com.quavatra.bill.module.settings.account.activity.budget.CategorySelectAdapter;
import com.quavatra.bill.module.settings.account.model.UserSettingModel;
import com.quavatra.bill.module.settings.category.CategoryModel;
import com.quavatra.bill.module.settings.category.CategoryRepository;

import java.util.ArrayList;
import java.util.List;

public class AddBudgetClassifyActivity extends BaseSwipeBackActivity implements View.OnClickListener, ExpandableListView.OnGroupClickListener {

    private TextView cancelButton;
    private TextView saveButton;
    private EditText moneyEdit;
    private ExpandableListView listView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_budget_classify);

        initViews();
        setupList();
        setListeners();
    }

    private void initViews() {
        cancelButton = (TextView) findViewById(R.id.cancel);
        saveButton = (TextView) findViewById(R.id.save);
        moneyEdit = (EditText) findViewById(R.id.money_edit);

        listView = (ExpandableListView) findViewById(R.id.list);



    }

    private void setupList() {
        // In edit mode, classify and picList are parallel lists: index i gives one selected
        // category's name and picture index, which are rebuilt into a CategoryModel. Any available
        // category with the same name is taken out of the available list so it isn't offered
        // twice.
        if (editingBudget != null) {//编辑状态
            moneyEdit.setText(editingBudget.budget);
            availableList = CategoryRepository.loadCategories(0);
            selectedList = new ArrayList<>();
            for (int i = 0; i < editingBudget.classify.size(); i++) {
                CategoryModel item = new CategoryModel();
                item.picIndex = editingBudget.picList.get(i);
                item.name = editingBudget.classify.get(i);
                selectedList.add(item);
                for (int j = 0; j < availableList.size(); j++) {
                    if (availableList.get(j).name.equals(item.name)) {
                        availableList.remove(j);
                    }
                }
            }
        } else {
            // A new budget gets a fresh bean here, so save always has a non-null target to write
            // into.
            editingBudget = new UserSettingModel.BudgetClassifyBean();
            availableList = CategoryRepository.loadCategories(0);
            selectedList = new ArrayList<>();
        }
        // The adapter gets the selected list and the remaining categories; both groups, 0 and 1,
        // are expanded up front.
        listView.setAdapter(new CategorySelectAdapter(selectedList, availableList));
        listView.setGroupIndicator(null);
        listView.expandGroup(0);
        listView.expandGroup(1);
        listView.setOnGroupClickListener(this);

    }

    private void setListeners() {
        cancelButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
    }

    //正在编辑的预算
    public static UserSettingModel.BudgetClassifyBean editingBudget;
    private List<CategoryModel> availableList;
    private List<CategoryModel> selectedList;

    /**
     * The bean is handed over through a static field rather than the intent, so it must be set
     * before the activity is created. 10005 is the request code the caller receives in
     * onActivityResult.
     */
    public static void start(Activity activity, UserSettingModel.BudgetClassifyBean editBudget) {
        Intent intent = new Intent(activity, AddBudgetClassifyActivity.class);
        editingBudget = editBudget;
        activity.startActivityForResult(intent, 10005);
    }

    @Override
    public void onClick(View v) {
        if (v == cancelButton) {
            finish();
        } else if (v == saveButton) {
            // Save needs at least one category and an amount that parses as a float; each failure
            // shows a toast and keeps the screen open. The amount is then stored exactly as typed,
            // so "12.50" stays "12.50".
            if (selectedList.size() == 0) {
                ToastUtil.showShortToast("请选择预算类别");
                return;
            }
            String moneyStr = moneyEdit.getText().toString();
            if (TextUtils.isEmpty(moneyStr)) {
                ToastUtil.showShortToast("请输入预算金额");
                return;
            }
            try {
                Float.parseFloat(moneyStr);
            } catch (NumberFormatException ex) {
                ToastUtil.showShortToast("金额格式有误");
                return;
            }
            // Clearing first makes the bean's lists match the current selection. Because
            // editingBudget is the caller's own object when editing, the caller sees the change in
            // place.
            editingBudget.classify.clear();
            editingBudget.picList.clear();
            editingBudget.budget = moneyStr;
            // The display name joins the selected names with "、" and adds no separator after the
            // last one; for example, food, rent and bus give "food、rent、bus".
            StringBuffer name = new StringBuffer();
            for (int i = 0; i < selectedList.size(); i++) {
                editingBudget.classify.add(selectedList.get(i).name);
                editingBudget.picList.add(selectedList.get(i).picIndex);
                name.append(selectedList.get(i).name);
                if (i != selectedList.size() - 1) {
                    name.append("、");
                }
            }
            editingBudget.name = name.toString();
            setResult(RESULT_OK, null);
            finish();
        }
    }


    /**
     * Returning true consumes group clicks, so the two groups can't be collapsed and stay
     * expanded.
     */
    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        return true;
    }
}
