/*
 * Fills one review row: author avatar and nickname (or a fixed anonymous label with the default
 * icon), review text, relative time, spec description and a horizontal strip of the review's
 * images. Each bind builds a new layout manager and DetailImageRecyclerAdapter for the nested
 * list, so a recycled row never keeps the previous review's images.
 */
package com.beldenia.commerce.module.evaluate.holder;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.beldenia.commerce.R;
import com.beldenia.commerce.util.CommerceFormat;
import com.beldenia.commerce.module.detail.adapter.DetailImageRecyclerAdapter;
import com.beldenia.commerce.module.evaluate.model.EvaluateReviewModel;

public class ReviewHolder extends RecyclerView.ViewHolder {

    public ReviewHolder(View itemView) {
        super(itemView);
    }

    public void bind(EvaluateReviewModel model) {

        ImageView userIcon = (ImageView) itemView.findViewById(R.id.user_icon);
        TextView username = (TextView) itemView.findViewById(R.id.username);
        // user is read only when anonymous is false, so anonymous reviews never touch it.
        if(!model.anonymous){
            ImageLoader.getInstance().displayImage(CommerceFormat.getUserAvatarUrl(model.user), userIcon, CommerceFormat.buildDisplayImageOptions());
            username.setText(CommerceFormat.getUserNickname(model.user));
        } else{
            // Both branches set text and icon, so a recycled row never shows the previous author.
            username.setText("匿名用户");
            userIcon.setImageResource(R.drawable.commerce_default_user_icon);
        }

        TextView text = (TextView) itemView.findViewById(R.id.content);
        text.setText(model.content);

        TextView date = (TextView) itemView.findViewById(R.id.date);
        // Only the long time field is shown; the Date field is not read here.
        date.setText(CommerceFormat.formatRelativeTime(model.time));

        TextView specDes = (TextView) itemView.findViewById(R.id.des);
        specDes.setText(model.specDes);

        RecyclerView imgRecycler = (RecyclerView) itemView.findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(itemView.getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        imgRecycler.setLayoutManager(linearLayoutManager);
        // The adapter is given the RecyclerView it will be set on.
        DetailImageRecyclerAdapter adapter = new DetailImageRecyclerAdapter(imgRecycler);
        adapter.setImages(model.images);
        imgRecycler.setAdapter(adapter);
    }
}
