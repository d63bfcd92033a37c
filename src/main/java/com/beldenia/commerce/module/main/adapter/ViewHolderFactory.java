/*
 * Maps a view type from MainAdapter to an inflated layout and its holder: 1 advertise, 2 class
 * list, 3 recommend, 4 commodity, 6 sub class and 100 the footer space. Each case inflates a
 * different layout, but every holder is an AdapterViewHolder, so MainAdapter can bind any of them
 * the same way.
 */
package com.beldenia.commerce.module.main.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldenia.commerce.R;
import com.beldenia.commerce.module.main.adapter.section.AdvertiseHolder;
import com.beldenia.commerce.module.main.adapter.section.ClassListHolder;
import com.beldenia.commerce.module.main.adapter.section.CommodityHolder;
import com.beldenia.commerce.module.main.adapter.section.RecommendHolder;
import com.beldenia.commerce.module.main.adapter.section.SpaceHolder;
import com.beldenia.commerce.module.main.adapter.section.SubClassHolder;

public class ViewHolderFactory {

    public static AdapterViewHolder create(ViewGroup parent, int viewType){
        View itemView;
        AdapterViewHolder viewHolder = null;

        // Any other type, such as 5, matches no case and returns null.
        switch (viewType){
            case 1:
                // Passing the parent gives the view its layout params, while false leaves
                // attaching to RecyclerView.
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_advertise, parent, false);
                viewHolder = new AdvertiseHolder(itemView);
                break;

            case 2:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_commdity_class, parent, false);
                viewHolder = new ClassListHolder(itemView);
                break;

            case 3:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_pintuan, parent, false);
                viewHolder = new RecommendHolder(itemView);
                break;

            case 4:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_commodity, parent, false);
                viewHolder = new CommodityHolder(itemView);
                break;

            // 100 matches the type MainAdapter gives the footer slot after the last item.
            case 100:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_footer, parent, false);
                viewHolder = new SpaceHolder(itemView);
                break;

            case 6:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_sub_class, parent, false);
                viewHolder = new SubClassHolder(itemView);
                break;
        }

        return viewHolder;
    }
}
