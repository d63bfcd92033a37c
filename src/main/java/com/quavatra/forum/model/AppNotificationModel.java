/*
 * Adds one ORMLite string column, objectStr, to BaseOrmModel, with no table name annotation here.
 */
package com.quavatra.forum.model;

import com.j256.ormlite.field.DatabaseField;
import com.quavatra.base.db.BaseOrmModel;

public class AppNotificationModel extends BaseOrmModel {
    @DatabaseField(columnName = "objectStr")
    public String objectStr;
}
