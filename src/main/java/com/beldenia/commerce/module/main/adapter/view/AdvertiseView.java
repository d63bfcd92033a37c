/*
 * Shows the banner goods as pages of a LoopViewPager that fills this layout. setAdvertiseList
 * stores the list and installs a fresh PagerAdapter that builds each page on demand. Each page is
 * a center-cropped ImageView that loads its good's image, opens that good's detail on tap, and is
 * removed from the pager when destroyed.
 */
package com.beldenia.commerce.module.main.adapter.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.beldenia.commerce.module.detail.CommerceDetailActivity;
import com.beldenia.commerce.module.main.adapter.view.advertise.LoopViewPager;
import com.beldenia.commerce.module.model.CommerceModel;
import com.beldenia.commerce.util.ImageOptions;

import java.util.List;

/**
 * Banner of the mall: one page per good, a tap opens its detail.
 */
public class AdvertiseView extends RelativeLayout {

    private LoopViewPager viewPager;
    private List<CommerceModel> advertiseList;

    public AdvertiseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewPager = new LoopViewPager(context);
        addView(viewPager, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setAdvertiseList(List<CommerceModel> list) {
        advertiseList = list;
        // A new adapter is set on every call instead of notifying the old one, which makes the
        // pager rebuild its pages for the new list.
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // The field is read at call time, so a null list gives zero pages.
                return advertiseList == null ? 0 : advertiseList.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object o) {
                // instantiateItem returns the ImageView itself as the page key, so an identity
                // comparison is enough.
                return view == o;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The final local lets the click listener keep this page's good, even if the field
                // is later replaced.
                final CommerceModel model = advertiseList.get(position);
                ImageView imageView = new ImageView(container.getContext());
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                ImageLoader.getInstance().displayImage(model.showImgUrl, imageView, ImageOptions.commodityOptions());
                imageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CommerceDetailActivity.start(v.getContext(), model);
                    }
                });
                container.addView(imageView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // This removes exactly the view that instantiateItem added, so the pager does not
                // keep pages it has released.
                container.removeView((View) object);
            }
        });
    }
}
