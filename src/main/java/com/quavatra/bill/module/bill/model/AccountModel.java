/*
 * ORMLite table row for one account book: its display name, a selected flag, a delete column, and
 * a colour index that the drawer maps to one of eight tile backgrounds.
 */
package com.quavatra.bill.module.bill.model;

import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.field.DatabaseField;
import com.quavatra.base.db.BaseOrmModel;

@DatabaseTable(tableName = "AccountModel")
public class AccountModel extends BaseOrmModel{
    @DatabaseField(columnName = "name")
    public String name;

    @DatabaseField(columnName = "select")
    public boolean select;

    @DatabaseField(columnName = "delete")
    public int delete;

    @DatabaseField(columnName = "color")
    public int colorIndex = 1;
}
