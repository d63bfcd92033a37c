package com.quavatra.bill.module.bill.model;

import com.j256.ormlite.d.a;
import com.j256.ormlite.field.d;
import com.quavatra.base.db.BaseOrmModel;

/**
 * ORMLite table named "AccountModel"; the column names below are what stored rows use.
 */
@a(a = "AccountModel")
public class AccountModel extends BaseOrmModel{
    @d(a = "name")
    public String name;

    @d(a = "select")
    public boolean select;

    @d(a = "delete")
    public int delete;

    @d(a = "color")
    public int colorIndex = 1;
}
