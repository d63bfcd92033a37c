package com.quavatra.bill.module.settings.category;

import com.j256.ormlite.field.d;
import com.quavatra.base.db.BaseOrmModel;

/**
 * Stored category; position holds the default order.
 */
@com.j256.ormlite.d.a(a = "CategoryModel")
public class CategoryModel extends BaseOrmModel {

    /**
     * 0 为支出，1为收入
     */
    @d(a = "mode")
    public int mode;

    @d(a = "name")
    public String name;

    @d(a = "picIndex")
    public int picIndex;

    @d(a = "position")
    public int position;

    @d(a = "use")
    public boolean use;
}
