/*
 * Converts stored AVObject records into the app's model objects: delivery addresses, class,
 * subclass and children-class entries, product types, specifications and products. Each static
 * method reads named fields through the SDK getters and copies them onto a new model.
 * fillCommerceModel is the exception and writes onto an instance the caller passes in. No state is
 * kept between calls, so the methods can run in any order. toCommerceModel and fillCommerceModel
 * read the same field list.
 */
package com.beldenia.commerce.util;

import com.avos.avoscloud.AVObject;
import com.beldenia.commerce.module.model.BaseCommerceModel;
import com.beldenia.commerce.module.model.CommerceChildrenClassModel;
import com.beldenia.commerce.module.model.CommerceClassModel;
import com.beldenia.commerce.module.model.CommerceModel;
import com.beldenia.commerce.module.model.CommerceSubClassModel;
import com.beldenia.commerce.module.settle.delivery.model.DeliveryAddressModel;

/*
地址信息转换
 */
public class AddressConverter {
    /**
     * Maps the stored address fields one to one onto the model. No field is checked for null.
     */
    public static DeliveryAddressModel toDeliveryAddress(AVObject object) {
        // The objectId comes from the record itself, and every other field is read as a string
        // under the same key name the model uses.
        DeliveryAddressModel model = new DeliveryAddressModel();
        model.objectId = object.getObjectId();
        model.name = object.getString("name");
        model.province = object.getString("province");
        model.provinceId = object.getString("provinceId");
        model.city = object.getString("city");
        model.cityId = object.getString("cityId");
        model.country = object.getString("country");
        model.countryId = object.getString("countryId");
        model.phone = object.getString("phone");
        model.code = object.getString("code");
        model.street = object.getString("street");
        return model;
    }

    /*
   数据转换
    */
    public static CommerceClassModel toCommerceClass(AVObject object) {
        CommerceClassModel commerceClass = new CommerceClassModel();
        commerceClass.objectId = object.getObjectId();
        commerceClass.nameCn = object.getString("nameCn");
        // getUrl is called on the iconUrl file without a check, so the record must carry that file
        // for the conversion to finish.
        commerceClass.iconUrl = object.getAVFile("iconUrl").getUrl();
        commerceClass.discription = object.getString("discription");
        commerceClass.pkgName = object.getString("pkgName");
        return commerceClass;
    }

    /*
    数据转换
     */
    public static CommerceSubClassModel toCommerceSubClass(AVObject object) {
        CommerceSubClassModel commerceSubClass = new CommerceSubClassModel();
        commerceSubClass.objectId = object.getObjectId();
        commerceSubClass.nameCn = object.getString("nameCn");
        // Reads the same fields as toCommerceClass, and likewise needs the iconUrl file to be
        // present.
        commerceSubClass.iconUrl = object.getAVFile("iconUrl").getUrl();
        commerceSubClass.discription = object.getString("discription");
        commerceSubClass.pkgName = object.getString("pkgName");
        return commerceSubClass;
    }

    /*
    数据转换
     */
    public static CommerceChildrenClassModel toCommerceChildrenClass(AVObject object) {
        CommerceChildrenClassModel childrenClass = new CommerceChildrenClassModel();
        childrenClass.objectId = object.getObjectId();
        childrenClass.nameCn = object.getString("nameCn");
        // Unlike the class and subclass conversions, this stores the AVFile itself rather than its
        // URL string.
        childrenClass.iconUrl = object.getAVFile("iconUrl");
        childrenClass.discription = object.getString("discription");
        childrenClass.pkgName = object.getString("pkgName");
        return childrenClass;
    }

    /**
     * Both prices are read as Number and narrowed to float. The list fields are taken as returned.
     */
    public static BaseCommerceModel.CommerceType toCommerceType(AVObject object) {
        BaseCommerceModel.CommerceType commerceType = new BaseCommerceModel.CommerceType();
        commerceType.typeObjectId = object.getObjectId();
        // getList returns the stored array as an untyped list, so the element type of imgList is
        // whatever the record holds.
        commerceType.imgList = object.getList("imgList");
        commerceType.name = object.getString("name");
        commerceType.des = object.getString("des");
        commerceType.status = object.getInt("status");
        // floatValue is called on getNumber's result directly, so both price fields must be
        // present in the record.
        commerceType.originalPrice = object.getNumber("originalPrice").floatValue();
        commerceType.currentPrice = object.getNumber("currentPrice").floatValue();
        commerceType.message = object.getString("message");
        return commerceType;
    }

    /**
     * Copies the specification's id and name together with its two lists. valueList and rangeList
     * are taken as the stored arrays and are not checked against each other.
     */
    public static BaseCommerceModel.CommerceSpecification toCommerceSpecification(AVObject object) {
        BaseCommerceModel.CommerceSpecification commerceSpecification = new BaseCommerceModel.CommerceSpecification();
        commerceSpecification.specObjectId = object.getObjectId();
        commerceSpecification.name = object.getString("name");
        commerceSpecification.valueList = object.getList("valueList");
        commerceSpecification.rangeList = object.getList("rangeList");
        return commerceSpecification;
    }

    /**
     * updatedAt is copied because the product list uses it as its paging cursor.
     */
    public static CommerceModel toCommerceModel(AVObject object) {
        CommerceModel cm = new CommerceModel();
        cm.objectId = object.getObjectId();
        // Prices are narrowed from Number to float as in toCommerceType and must exist in the
        // record.
        cm.originalPrice = object.getNumber("originalPrice").floatValue();
        cm.currentPrice = object.getNumber("currentPrice").floatValue();
        cm.name = object.getString("name");
        cm.des = object.getString("des");
        // The display image URL is read from the preImg file, which must be present because getUrl
        // is called on it directly.
        cm.showImgUrl = object.getAVFile("preImg").getUrl();
        cm.status = object.getInt("status");
        cm.updatedAt = object.getUpdatedAt();
        cm.detailDes = object.getString("detailDes");
        cm.detailImgList = object.getList("detailImgList");
        return cm;
    }

    /**
     * Writes the same fields as toCommerceModel into an existing instance. Both must change
     * together when fields are added.
     */
    public static void fillCommerceModel(AVObject object, CommerceModel cm) {
        // objectId is overwritten too, so the target instance takes on the identity of the given
        // record even if it held another one.
        cm.objectId = object.getObjectId();
        cm.originalPrice = object.getNumber("originalPrice").floatValue();
        cm.currentPrice = object.getNumber("currentPrice").floatValue();
        cm.name = object.getString("name");
        cm.des = object.getString("des");
        cm.showImgUrl = object.getAVFile("preImg").getUrl();
        cm.status = object.getInt("status");
        cm.updatedAt = object.getUpdatedAt();
        cm.detailDes = object.getString("detailDes");
        cm.detailImgList = object.getList("detailImgList");
    }
}
