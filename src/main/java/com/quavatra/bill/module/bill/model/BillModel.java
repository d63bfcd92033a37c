/*
 * ORMLite table row for one bill: an amount, a time, a type flag that splits income from expense,
 * picture and name indexes, free text fields, and an optional link to the account book it belongs
 * to.
 */
package com.quavatra.bill.module.bill.model;

import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.field.DatabaseField;
import com.quavatra.base.db.BaseOrmModel;

@DatabaseTable(tableName = "BillModel")
public class BillModel extends BaseOrmModel{
    @DatabaseField(columnName = "name")
    public String name;

    //值
    @DatabaseField(columnName = "value")
    public float value;

    //时间
    @DatabaseField(columnName = "time")
    public long time;

    @DatabaseField(columnName = "nameIndex")
    public int nameIndex;

    @DatabaseField(columnName = "picIndex")
    public int picIndex;

    @DatabaseField(columnName = "payLevel")
    public String payLevel;

    //1-收入,其他-支出
    @DatabaseField(columnName = "type")
    public int type;

    @DatabaseField(columnName = "extra")
    public String extra;

    /**
     * A null account means the bill belongs to the default book, which the drawer queries with
     * isNull. With foreignAutoRefresh, the linked account row is loaded along with the bill.
     */
    @DatabaseField(columnName = "account", canBeNull = true, foreignAutoRefresh = true, foreign = true)
    public AccountModel account;

    @DatabaseField(columnName = "address")
    public String address;
}
