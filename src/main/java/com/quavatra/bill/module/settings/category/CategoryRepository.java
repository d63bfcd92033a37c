/*
 * Static helpers that load one mode's categories from the database, falling back to built-in
 * defaults, and that resolve a bill's display name and icon. Both bill helpers branch on
 * PagedBillAdapter.isDefaultIcon: default bills use their nameIndex with the built-in type names
 * and icons, and other bills use their own stored name and picIndex.
 */
package com.quavatra.bill.module.settings.category;

import com.quavatra.base.db.DbUtils;
import com.quavatra.bill.AppContext;
import com.quavatra.bill.module.bill.adapter.PagedBillAdapter;
import com.quavatra.bill.module.bill.model.BillModel;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class CategoryRepository {
    public static List<CategoryModel> loadCategories(int mode) {
        try {
            List models = DbUtils.queryBuilder(CategoryModel.class).where().eq("mode", Integer.valueOf(mode)).query();
            // No stored rows and a query error both give the default list, which is not saved
            // here.
            if (models == null || models.size() <= 0) {
                return createDefaultCategories(mode);
            }
            return models;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return createDefaultCategories(mode);
    }

    private static List<CategoryModel> createDefaultCategories(int mode) {
        List<CategoryModel> models = new ArrayList<>();
        // Gives 18 expense or 5 income defaults; any mode other than 0 gets the income set.
        int count = mode == 0 ? 18 : 5;
        CategoryModel model;
        for (int i = 0; i < count; i++) {
            model = new CategoryModel();
            model.mode=mode;
            model.name = PagedBillAdapter.getTypeName(mode, i);
            // picIndex is one-based and position is zero-based, so default i = 0 gets picIndex 1
            // and position 0.
            model.picIndex = i + 1;
            model.position = i;
            model.use = true;
            models.add(model);
        }
        return models;
    }

    public static String getBillName(BillModel model) {

        if (PagedBillAdapter.isDefaultIcon(model)) {
            return PagedBillAdapter.getTypeName(model.type, model.nameIndex);
        }

        return model.name;
    }

    public static int getBillIcon(BillModel model) {

        if (PagedBillAdapter.isDefaultIcon(model)) {
            // Default bills hold a zero-based nameIndex, so 1 is added; e.g. nameIndex 4 with type
            // 0 gives jz_5_click. Custom bills already store a one-based picIndex.
            return model.type==0 ? AppContext.getApp().getResources().getIdentifier("jz_" + (model.nameIndex + 1) + "_click", "drawable", AppContext.getApp().getPackageName())
                    : AppContext.getApp().getResources().getIdentifier("sr_" + (model.nameIndex + 1) + "_click", "drawable", AppContext.getApp().getPackageName());
        }
        return model.type==0 ? AppContext.getApp().getResources().getIdentifier("jz_" + model.picIndex + "_click", "drawable", AppContext.getApp().getPackageName())
                : AppContext.getApp().getResources().getIdentifier("sr_" + model.picIndex + "_click", "drawable", AppContext.getApp().getPackageName());
    }
}
