/*
 * Feeds a ListView with every image URL in the stored list except the first, loading each into its
 * row and resizing the row so the image keeps its aspect ratio. setImages must run before rows are
 * requested, because it stores the list that getCount and getImageUrl read. It also builds the e
 * object from the same list and from the list view's R.id.img children. Each row position is
 * shifted up by one before indexing the stored list.
 */
package com.beldenia.commerce.module.detail.adapter;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.hitomi.tilibrary.c.e;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.beldenia.commerce.R;
import com.beldenia.commerce.util.ImageOptions;

import java.util.List;

public class DetailImageAdapter extends BaseAdapter implements View.OnClickListener {

    private List<String> imageList;
    private ListView listView;
    private e imageBrowser;

    @Override
    public Object getItem(int i) {
        return getImageUrl(i);
    }

    public DetailImageAdapter(ListView listView) {
        this.listView = listView;
    }

    /**
     * The list is kept by reference, and nothing here calls notifyDataSetChanged.
     */
    public void setImages(List<String> images) {
        this.imageList = images;
        imageBrowser = e.a()
                .b(images)
                .a(images)
                .a(new com.hitomi.tilibrary.b.b.a())
                .a(new com.hitomi.tilibrary.b.a.b())
                .a(true)
                .a(200L)
                .a(listView, R.id.img);
    }

    @Override
    public int getCount() {
        if (imageList == null || imageList.size() == 0) {
            return 0;
        }
        // Returns one less than the list size because index 0 is left out, so a list of 4 URLs
        // gives 3 rows at positions 0 to 2.
        return imageList.size() - 1;
    }

    // The first image is skipped; it is shown elsewhere
    public String getImageUrl(int i) {
        // Valid only for positions below getCount; position 2 reads list index 3.
        return imageList.get(i + 1);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.commerce_detail_adapter, null);
        }
        ImageView imgView = (ImageView) view.findViewById(R.id.img);
        ImageLoader.getInstance().displayImage(getImageUrl(i), imgView, ImageOptions.getListOptions(), new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {

            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                int with = loadedImage.getWidth();
                int height = loadedImage.getHeight();
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                // The height is the view's current width scaled by the bitmap's aspect ratio. A
                // 1000x500 bitmap in a view 360 pixels wide gives 360 * 500 / 1000 = 180. The math
                // is integer, so any remainder is dropped, and the cast expects the image to sit
                // in a RelativeLayout.
                layoutParams.height = view.getWidth() * height / with;
                view.setLayoutParams(layoutParams);
            }

            @Override
            public void onLoadingCancelled(String s, View view) {

            }
        });
        // The row's id becomes its position, so whatever handles the click can recover the tapped
        // index from view.getId().
        view.setId(i);
        view.setOnClickListener(this);
        return view;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public void onClick(View view) {
    }
}
