/*
 * Binds one cell of an image strip. After PhotoHolder's own binding runs, an empty path shows the
 * add icon with its caption, and any other path loads that image. The delete control is always
 * hidden here, though it still receives the position tag and the supplied listener.
 */
package com.beldenia.commerce.module.detail.holder;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.hitomi.tilibrary.c.e;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.beldenia.commerce.R;
import com.beldenia.commerce.util.ImageOptions;
import com.beldenia.commerce.module.evaluate.holder.PhotoHolder;

public class DetailImageViewHolder extends PhotoHolder {
    public DetailImageViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bindImage(String data, final int position, View.OnClickListener listener, e imageBrowser) {
        // The superclass runs first, so the view settings below win over any it made to the same
        // views.
        super.bindImage(data, position, listener, imageBrowser);
        ImageView imageView = (ImageView) itemView.findViewById(R.id.img);
        TextView text = (TextView) itemView.findViewById(R.id.text);
        ImageView deleteView = (ImageView) itemView.findViewById(R.id.delete);
        if (TextUtils.isEmpty(data)) {
            imageView.setImageResource(R.drawable.add_img_icon);
            text.setVisibility(View.VISIBLE);
        } else {
            ImageLoader.getInstance().displayImage(data, imageView, ImageOptions.getListOptions());
            text.setVisibility(View.GONE);
        }
        deleteView.setVisibility(View.GONE);
        // The item view is tagged with the path and its clicks go to this holder; the delete view
        // is tagged with the adapter position instead.
        itemView.setTag(data);
        itemView.setOnClickListener(this);
        deleteView.setTag(position);
        deleteView.setOnClickListener(listener);
    }
}
