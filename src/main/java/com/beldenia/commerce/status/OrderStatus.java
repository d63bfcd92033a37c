/*
 * Holds constant type keys and label tables for commerce items and orders, plus a lookup from
 * buyer-side to seller-side order status labels.
 */
package com.beldenia.commerce.status;

public class OrderStatus {
    public static String customerServicePhone = "";
    public static String customerServiceQq = "YOUR_CHANNEL_ID";

    /**
     * Index 1 is the key RecommendListActivity queries by.
     */
    public static final String[] commerceTypeKeys = {"normal", "recommand", "advertisement"};

    public static final String[] actionLabels = {"立即购买", "缺货", "已下架"};

    public static final String[] buyerStatusLabels = {"待付款", "待发货", "待收货", "待评价", "交易成功", "交易关闭"};
    public static final String[] sellerStatusLabels = {"等待买家付款", "买家已付款", "卖家已发货", "待评价", "交易成功", "交易关闭"};

    public static final String[] payTypeLabels = {"支付宝", "微信"};

    /**
     * Matches by position in the parallel arrays, so "待付款" at 0 gives "等待买家付款". Unmatched input
     * returns "", and a null argument throws NullPointerException.
     */
    public static String toSellerStatus(String buyerStatus) {
        for (int i = 0, len = buyerStatusLabels.length; i < len; i++) {
            if (buyerStatus.equals(buyerStatusLabels[i])) {
                return sellerStatusLabels[i];
            }
        }
        return "";
    }
}
