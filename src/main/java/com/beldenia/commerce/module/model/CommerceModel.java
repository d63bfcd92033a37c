package com.beldenia.commerce.module.model;

import com.j256.ormlite.table.DatabaseTable;

/**
 * 商品模型
 */
@DatabaseTable(tableName = "CommerceModel")
public class CommerceModel extends BaseCommerceModel {

}
