package com.quavatra.base.db;

import com.j256.ormlite.field.d;

import java.io.Serializable;

/**
 * 用于数据库创建的基类
 */
public class BaseOrmModel implements Serializable {
    /**
     * Generated id column used as the row key; DbUtils copies it onto a model to update an
     * existing row.
     */
    @d(a = "_id", g = true)
    public int _id;

    @d(a = "objectId")
    public String objectId;

    @d(a = "hasUpLoaded")
    public boolean hasUpLoaded = false;

}
