/*
 * Represents one line of an order: a product, the chosen type with its specification choices, and
 * a quantity, stored by ORMLite with payment and status columns. The display and price methods all
 * read through commerceType, so the chosen type and each specification's selectIndex must be set
 * before they are called.
 */
package com.beldenia.commerce.module.model.order;

import android.text.TextUtils;

import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.quavatra.base.db.BaseOrmModel;
import com.beldenia.commerce.module.model.BaseCommerceModel;
import com.beldenia.commerce.module.model.CommerceModel;

/**
 * 订单中的单个商品，包含所选型号及数量
 */
@DatabaseTable(tableName ="CommerceOrderedModel")
public class CommerceOrderedModel extends BaseOrmModel {

    /**
     * Stored as a serialized blob, so the whole product object and type object travel inside the
     * row rather than as references.
     */
    @DatabaseField(columnName = "commerceModel",dataType = DataType.SERIALIZABLE)
    public CommerceModel commerceModel;
    @DatabaseField(columnName = "commerceType",dataType = DataType.SERIALIZABLE)
    public BaseCommerceModel.CommerceType commerceType;
    @DatabaseField(columnName = "order_count")
    public int count;

    @DatabaseField(columnName = "order_payMethod")
    public String payMethod; //支付方式
    @DatabaseField(columnName = "order_payId")
    public String payId; //订单支付号
    @DatabaseField(columnName = "order_status")
    public String status = "待付款"; //订单状态

    @DatabaseField(columnName = "order_select")
    private boolean select;

    /**
     * Takes its objectId from the product, so both model and model.objectId must be non-null.
     */
    public CommerceOrderedModel(CommerceModel model,BaseCommerceModel.CommerceType type,int count){
        this.commerceModel = model;
        this.commerceType = type;
        this.objectId = new String(model.objectId);
        this.count = count;
    }

    /**
     * The no-argument constructor lets reflection-based loaders create instances before filling in
     * the fields.
     */
    private CommerceOrderedModel(){

    }

    public String getName(){
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(commerceModel.name);

        // The type name is added only when the product has more than one type. For example, "Mug"
        // with two types and type "Blue" gives "Mug(Blue)"; a null typeList gives just the name.
        if (commerceModel.typeList != null &&
                commerceModel.typeList.size() > 1){
            stringBuffer.append("(" + commerceType.name + ")");
        }
        return stringBuffer.toString();
    }

    public String getOrderedSpecDes(){
        StringBuffer stringBuffer = new StringBuffer();
        // With no specifications, the text falls back to the product description, then the type
        // description, then the type name.
        if (commerceType.specificationList == null ||
                commerceType.specificationList.size() == 0){
            if (!TextUtils.isEmpty(commerceModel.des)){
                stringBuffer.append(commerceModel.des);
            }else if (!TextUtils.isEmpty(commerceType.des)){
                stringBuffer.append(commerceType.des);
            }else {
                stringBuffer.append(commerceType.name);
            }
            return stringBuffer.toString();
        }

        // Each spec adds "name:value" plus two spaces. For example, Size with values [S, M] and
        // selectIndex 1 gives "Size:M  ".
        for (int i = 0;i < commerceType.specificationList.size();i++){
            stringBuffer.append(commerceType.specificationList.get(i).name + ":" +
                    commerceType.specificationList.get(i)
                            .valueList.get(commerceType.specificationList.get(i).selectIndex));
            stringBuffer.append("  ");
        }
        return stringBuffer.toString();
    }

    public String getOrderedSpecDesExt(){
        StringBuffer stringBuffer = new StringBuffer();
        if (commerceType.specificationList == null ||
                commerceType.specificationList.size() == 0){

            // Unlike getOrderedSpecDes, this gives no fallback text: it returns an empty string
            // when there are no specifications.
            return stringBuffer.toString();
        }

        for (int i = 0;i < commerceType.specificationList.size();i++){
            stringBuffer.append(commerceType.specificationList.get(i).name + ":" +
                    commerceType.specificationList.get(i)
                            .valueList.get(commerceType.specificationList.get(i).selectIndex));
            stringBuffer.append("  ");
        }
        return stringBuffer.toString();
    }

    /**
     * Returns the unit price: the type's current price plus each specification's selected
     * rangeList entry parsed as a float; count is not applied. For example, 10.0 with selected
     * entries "2.5" and "0" gives 12.5.
     */
    public float getPrice(){
        float sum = commerceType.currentPrice;
        if (commerceType.specificationList != null){
            for (int i = 0;i < commerceType.specificationList.size();i++){
                sum += Float.parseFloat(commerceType.specificationList.get(i)
                        .rangeList.get(commerceType.specificationList.get(i).selectIndex).toString());
            }
        }

        return sum;
    }

    public CommerceModel getCommerceModel(){
        return commerceModel;
    }

    /**
     * The product's non-zero status wins, then the type's. For example, product 0 and type 3 gives
     * 3, and both 0 gives 0.
     */
    public int getStatus(){
        if (getCommerceModel().status != 0){
            return getCommerceModel().status;
        }else if (commerceType.status != 0){
            return commerceType.status;
        }else {
            return 0;
        }
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
