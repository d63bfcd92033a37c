/*
 * Holds a product's fields for ORMLite: name, description, prices, display image, status, update
 * time and a list of types. Each CommerceType has its own prices, images and status, and lists
 * CommerceSpecification entries. A specification's selectIndex picks one entry from both valueList
 * and rangeList, which is how an ordered item turns a choice into a label and an added price.
 */
package com.beldenia.commerce.module.model;

import com.j256.ormlite.field.DatabaseField;
import com.quavatra.base.db.BaseOrmModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BaseCommerceModel extends BaseOrmModel {

    @DatabaseField(columnName = "name")
    public String name;
    @DatabaseField(columnName = "des")
    public String des;

    //型号列表
    @DatabaseField(columnName = "typeList")
    public ArrayList<CommerceType> typeList;

    @DatabaseField(columnName = "currentPrice")
    public float currentPrice;
    @DatabaseField(columnName = "originPrice")
    public float originalPrice;

    @DatabaseField(columnName = "showImgUrl")
    public String showImgUrl;
    /**
     * Not annotated, so ORMLite stores neither this field nor detailImgList; they live only in
     * memory.
     */
    public String detailDes;
    public List<String> detailImgList;

    /**
     * Zero means no status; a non-zero value here takes priority over the type's status when an
     * ordered item reports its status.
     */
    @DatabaseField(columnName = "status")
    public int status = 0;

    @DatabaseField(columnName = "updatedAt")
    public Date updatedAt;

    public static class CommerceType implements Serializable {

        @DatabaseField(columnName = "type_name")
        public String name;
        @DatabaseField(columnName = "type_des")
        public String des;
        @DatabaseField(columnName = "type_imgList")
        public List<String> imgList = new ArrayList<>();

        @DatabaseField(columnName = "type_originalPrice")
        public float originalPrice;
        @DatabaseField(columnName = "type_currentPrice")
        public float currentPrice;

        @DatabaseField(columnName = "type_extra")
        public String message;
        @DatabaseField(columnName = "type_status")
        public int status = 0;

        //型号可配的规格列表
        @DatabaseField(columnName = "type_value_list")
        public ArrayList<CommerceSpecification> specificationList;

        @DatabaseField(columnName = "type_ObjectId")
        public String typeObjectId;
    }

    public static class CommerceSpecification implements Serializable {

        @DatabaseField(columnName = "spec_name")
        public String name;//规格名称

        //价格范围码表
        @DatabaseField(columnName = "spec_price_range")
        public List rangeList;

        /**
         * -1 means nothing is chosen. Ordered items index both valueList and rangeList with this
         * value, so it must be a valid index into both before their description or price is read.
         */
        @DatabaseField(columnName = "spec_select")
        public int selectIndex = -1;

        @DatabaseField(columnName = "spec_status")
        public List<Integer> status;

        @DatabaseField(columnName = "spec_value_list")
        public List<String> valueList;//值列表

        @DatabaseField(columnName = "spec_ObjectId")
        public String specObjectId;
    }

}
