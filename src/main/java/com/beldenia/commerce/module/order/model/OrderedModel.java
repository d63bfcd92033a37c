/*
 * An order record built on BaseOrmModel. It holds the order's status, payment method, trade
 * number, timestamps, progress and reminder text, express details, delivery address and the
 * CommerceOrderedModel items it contains.
 */
package com.beldenia.commerce.module.order.model;

import com.quavatra.base.db.BaseOrmModel;
import com.beldenia.commerce.module.model.order.CommerceOrderedModel;
import com.beldenia.commerce.module.settle.delivery.model.DeliveryAddressModel;

import java.util.Date;
import java.util.List;

public class OrderedModel extends BaseOrmModel
{
    public int                         identification;
    public String expressId;
    public String                      status;
    public String                      payMethod;
    public long                        time;
    public Date                        updatedAt;
    public String                      tradeNo;
    public List<CommerceOrderedModel>  list;
    public String                      progress;
    public String                      remind;
    public String                      expressCompany;
    public String                      express;
    public DeliveryAddressModel        deliveryAddress;


    /**
     * Unlike the other fields, fold has an explicit default of false, so every new instance starts
     * unfolded.
     */
    public boolean                      fold = false;
}
