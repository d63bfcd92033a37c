/*
 * Holds one delivery address as public fields, mapped by ORMLite annotations to the
 * DeliveryAddressModel table; the repository copies the same fields to and from cloud records.
 * Each region name sits beside its id, and the list row shows province, city, country and street
 * joined together.
 */
package com.beldenia.commerce.module.settle.delivery.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.quavatra.base.db.BaseOrmModel;

/**
 * 收货地址model，用于存放用户收货地址信息
 */
@DatabaseTable(tableName = "DeliveryAddressModel")
public class DeliveryAddressModel extends BaseOrmModel {

    @DatabaseField(columnName = "name")
    public String name;     // 收货人姓名

    @DatabaseField(columnName = "phone")
    public String phone;    // 收货人电话

    @DatabaseField(columnName = "code")
    public String code;     // 收货人邮编

    @DatabaseField(columnName = "province")
    public String province; // 省

    @DatabaseField(columnName = "provinceId")
    public String provinceId;  // 省 id

    @DatabaseField(columnName = "city")
    public String city;     // 市

    @DatabaseField(columnName = "cityId")
    public String cityId;   // 市 id

    @DatabaseField(columnName = "country")
    public String country;  // 区

    @DatabaseField(columnName = "countryId")
    public String countryId;    // 区 id

    /**
     * A raw long whose unit is not fixed here; it is stored and sent to the cloud unchanged.
     */
    @DatabaseField(columnName = "updateTime")
    public long updateTime;

    @DatabaseField(columnName = "street")
    public String street;   // 具体的街道地址

}
