package com.quavatra.base.db;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * 用于数据库创建的基类
 */
public class BaseOrmModel implements Serializable {
    /**
     * Generated id column used as the row key; DbUtils copies it onto a model to update an
     * existing row.
     */
    @DatabaseField(columnName = "_id", generatedId = true)
    public int _id;

    @DatabaseField(columnName = "objectId")
    public String objectId;

    @DatabaseField(columnName = "hasUpLoaded")
    public boolean hasUpLoaded = false;

}
