package com.quavatra.bill.module.bill.model;

import com.j256.ormlite.d.a;
import com.j256.ormlite.field.d;
import com.quavatra.base.db.BaseOrmModel;

/**
 * ORMLite table named "BillModel". Renaming the column strings breaks existing rows.
 */
@a(a = "BillModel")
public class BillModel extends BaseOrmModel{
    @d(a = "name")
    public String name;

    //值
    @d(a = "value")
    public float value;

    //时间
    @d(a = "time")
    public long time;

    @d(a = "nameIndex")
    public int nameIndex;

    @d(a = "picIndex")
    public int picIndex;

    @d(a = "payLevel")
    public String payLevel;

    //1-收入,其他-支出
    @d(a = "type")
    public int type;

    @d(a = "extra")
    public String extra;

    /**
     * Bills of the default account are found by querying this column without an account argument.
     */
    @d(a = "account", e = true, u = true, i = true)
    public AccountModel account;

    @d(a = "address")
    public String address;
}
