/*
 * Holds one pager page's paging state: its filter model, the batch size, the date cursor, and the
 * loading and exhausted flags.
 */
package com.beldenia.commerce.activity.childrenclass.pager;

import com.beldenia.commerce.module.model.CommerceChildrenClassModel;

import java.util.Date;

public class ChildrenClassPageState {
    public CommerceChildrenClassModel model;
    /**
     * Number of items requested per query; a batch of exactly this size means more may follow.
     */
    public int pageSize = 10;
    /**
     * Cursor for the next query: the updatedAt of the last item received, or null to load from the
     * start.
     */
    public Date lastUpdated;
    public boolean exhausted = false;
    public boolean loading = false;
}
