/*
 * Maps the ORMLite table VoteRecord, adding a uuid string column and an int column named index to
 * BaseOrmModel.
 */
package com.quavatra.forum.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.quavatra.base.db.BaseOrmModel;

@DatabaseTable(tableName = "VoteRecord")
public class VoteRecord extends BaseOrmModel {
    @DatabaseField(columnName = "uuid")
    public String uuid;
    @DatabaseField(columnName = "index")
    public int index;
}
