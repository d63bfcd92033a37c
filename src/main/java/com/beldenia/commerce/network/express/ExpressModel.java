/*
 * Serializable holder filled by fastjson in ExpressApi: company name, tracking id, and a list of
 * timestamped remark entries.
 */
package com.beldenia.commerce.network.express;

import java.io.Serializable;
import java.util.List;

/**
 * 物流信息
 */
public class ExpressModel implements Serializable {
    public String comNameCn;
    public String expressId;
    public List<ExpressItem> itemList;

    public static class ExpressItem implements Serializable {
        /** yyyy-MM-dd HH:mm:ss */
        public String dateTime;
        public String remark;
    }
}
