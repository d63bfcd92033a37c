/*
 * Holds a root category's names, icon URL, creator, ids and package name; it links to no parent
 * model.
 */
package com.beldenia.commerce.module.model;

import com.avos.avoscloud.AVUser;
import com.quavatra.base.db.BaseOrmModel;

public class CommerceClassModel extends BaseOrmModel {

    public String discription;
    public String iconUrl;
    public AVUser creator;
    public String nameCn;
    public String nameEng;
    public String objectId;
    public String pkgName;

}
