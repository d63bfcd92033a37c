/*
 * Supplies a RecyclerView with timeline entries, one ExpressViewHolder per entry. The constructor
 * parses the first and last entries' timestamps, and if the list runs oldest-first it builds a
 * reversed copy so the newest entry sits at position 0. onBindViewHolder passes each holder its
 * position and whether to draw the connecting line.
 */
package com.beldenia.commerce.module.order.express.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldenia.commerce.R;
import com.beldenia.commerce.network.express.ExpressModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ExpressTimelineAdapter extends RecyclerView.Adapter
{
    private List<ExpressModel.ExpressItem> items;
    /**
     * Pattern that the entries' dateTime strings must follow for the ordering check in the
     * constructor to succeed.
     */
    private SimpleDateFormat               dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private SimpleDateFormat               timeFormat     = new SimpleDateFormat("HH:mm");
    private SimpleDateFormat               dayFormat      = new SimpleDateFormat("yyyy-MM-dd");

    public ExpressTimelineAdapter(List<ExpressModel.ExpressItem> items)
    {
        this.items = items;
        // With zero or one entry there is nothing to order, so the list is used as given.
        if (items.size() > 1)
        {
            ExpressModel.ExpressItem first = items.get(0);
            ExpressModel.ExpressItem last = items.get(items.size() - 1);
            try
            {
                Date firstDate = dateTimeFormat.parse(first.dateTime);
                Date lastDate = dateTimeFormat.parse(last.dateTime);
                // Show the newest entry first
                if (lastDate.getTime() > firstDate.getTime())
                {
                    this.items = new ArrayList<>();
                    for(int i=0;i < items.size();i++)
                    {
                        // Inserting each entry at index 0 reverses the order, so [a,b,c] becomes
                        // [c,b,a]. The caller's list itself is not reordered.
                        this.items.add(0,items.get(i));
                    }
                }
            }
            catch (ParseException e)
            {
                // If either timestamp fails to parse, the list keeps its original order.
                e.printStackTrace();
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.express_view_holder, parent, false);
        return new ExpressViewHolder(view);
    }

    /**
     * The third argument is false only for the last position, so no timeline line is drawn below
     * the final entry.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        ((ExpressViewHolder) holder).bind(items.get(position), position,position != items.size() - 1);
    }

    @Override
    public int getItemCount()
    {
        if (items == null) return 0;
        return items.size();
    }
}
