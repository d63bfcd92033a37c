/*
 * ORMLite row for one bill category, stored in the CategoryModel table, holding its mode, display
 * name, one-based icon index, list position and a use flag.
 */
package com.quavatra.bill.module.settings.category;

import com.j256.ormlite.field.DatabaseField;
import com.quavatra.base.db.BaseOrmModel;

@com.j256.ormlite.table.DatabaseTable(tableName = "CategoryModel")
public class CategoryModel extends BaseOrmModel {

    /**
     * 0 为支出，1为收入
     */
    @DatabaseField(columnName = "mode")
    public int mode;

    @DatabaseField(columnName = "name")
    public String name;

    @DatabaseField(columnName = "picIndex")
    public int picIndex;

    @DatabaseField(columnName = "position")
    public int position;

    @DatabaseField(columnName = "use")
    public boolean use;
}
