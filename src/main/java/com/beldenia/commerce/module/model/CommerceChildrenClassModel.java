/*
 * Holds a category's names, icon file, creator, ids and package name, and links up to both a
 * CommerceClassModel and a CommerceSubClassModel.
 */
package com.beldenia.commerce.module.model;

import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVUser;
import com.quavatra.base.db.BaseOrmModel;

public class CommerceChildrenClassModel extends BaseOrmModel {

    public String discription;
    public AVUser creator;
    public String nameCn;
    public String nameEng;
    public AVFile iconUrl;
    public CommerceClassModel clazzModel;
    public CommerceSubClassModel subClazzModel;
    public String objectId;
    public String pkgName;
}
