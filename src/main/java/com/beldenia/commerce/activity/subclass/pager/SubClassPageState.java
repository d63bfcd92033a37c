/*
 * Holds one sub-class pager page's paging state: its filter model, the batch size, the date
 * cursor, and the loading and exhausted flags.
 */
package com.beldenia.commerce.activity.subclass.pager;

import com.beldenia.commerce.module.model.CommerceSubClassModel;

import java.util.Date;

public class SubClassPageState {
    public CommerceSubClassModel model;
    /**
     * Number of items requested per query. A batch of exactly this size keeps paging open.
     */
    public int pageSize = 10;
    /**
     * Cursor passed to the next query: the updatedAt of the last received item, or null to start
     * from the beginning.
     */
    public Date lastUpdated;
    public boolean exhausted = false;
    public boolean loading = false;
}
