/*
 * Holds filter and paging state for an order list: keyword, date, a page size of 10, and flags for
 * end-of-data and an in-flight load.
 */
package com.beldenia.commerce.module.order.model;

import java.util.Date;

public class OrderListState
{
    public String keyword;
    public Date   date;
    public int    pageSize = 10;
    public boolean noMore = false;
    public boolean loading = false;
}
