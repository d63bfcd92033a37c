/*
 * Formats prices as text with two or one decimal places, building a new DecimalFormat on each
 * call, with the default locale's separator.
 */
package com.beldenia.commerce.util;

import java.text.DecimalFormat;

/*
价钱格式转换
 */
public class PriceFormatter {
    public static String formatPriceTwoDecimals(float price) {
        // "#0.00" keeps the leading zero, so 12.5 gives "12.50" and 0.5 gives "0.50".
        if (price == 0) return "0.00";
        DecimalFormat df = new DecimalFormat("#0.00");
        return df.format(price);
    }

    public static String formatPriceOneDecimal(float price) {
        if (price == 0) return "0.0";
        // 12.34 gives 12.3, and 7 gives 7.0.
        DecimalFormat df = new DecimalFormat("#0.0");
        return df.format(price);
    }
}
