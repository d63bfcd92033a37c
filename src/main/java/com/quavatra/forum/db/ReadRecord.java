/*
 * Maps the ORMLite table ReadRecord and adds a single uuid string column to BaseOrmModel.
 */
package com.quavatra.forum.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.quavatra.base.db.BaseOrmModel;

@DatabaseTable(tableName = "ReadRecord")
public class ReadRecord extends BaseOrmModel {
    @DatabaseField(columnName = "uuid")
    public String uuid;
}
