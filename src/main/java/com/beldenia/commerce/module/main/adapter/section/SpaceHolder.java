/*
 * Renders a blank spacer row whose height comes from the FooterItem it is bound to.
 */
package com.beldenia.commerce.module.main.adapter.section;

import android.view.View;

import com.beldenia.commerce.R;
import com.beldenia.commerce.module.main.adapter.AdapterItem;
import com.beldenia.commerce.module.main.adapter.AdapterViewHolder;
import com.beldenia.commerce.module.main.adapter.cards.FooterItem;

public class SpaceHolder extends AdapterViewHolder{

    public SpaceHolder(View view) {
        super(view);
    }

    @Override
    protected void bindItem(AdapterItem item, int position) {
        View space = itemView.findViewById(R.id.space);

        FooterItem items = (FooterItem) item;

        // The item's height in pixels goes straight into the space view's layout params, so each
        // bind can give a reused spacer a new height.
        space.getLayoutParams().height = items.height();
    }
}
