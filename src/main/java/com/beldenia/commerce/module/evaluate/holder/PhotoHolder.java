/*
 * Binds one slot of a photo grid. An empty path shows the add placeholder with its hint text, and
 * a file path shows the local image with a delete button. Tapping an empty slot starts the Matisse
 * picker from the hosting activity. Tapping a filled slot opens the activity's shared imageViewer
 * at this slot, using the info object passed at bind time.
 */
package com.beldenia.commerce.module.evaluate.holder;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.hitomi.tilibrary.c.e;
import com.hitomi.tilibrary.c.h;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.beldenia.commerce.R;
import com.beldenia.commerce.util.ImageOptions;
import com.beldenia.commerce.common.CommerceSwipeBackActivity;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;

public class PhotoHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private e imageInfo;
    private int position;

    public PhotoHolder(View itemView) {
        super(itemView);
    }

    public void bindImage(String imgUrl, int position, View.OnClickListener deleteListener, e imageInfo){
        ImageView imgView = (ImageView) itemView.findViewById(R.id.img);
        TextView text = (TextView) itemView.findViewById(R.id.text);
        ImageView deleteView = (ImageView) itemView.findViewById(R.id.delete);

        // Kept in fields because onClick runs later and needs this slot's index and the shared
        // image info.
        this.imageInfo = imageInfo;
        this.position = position;

        if(TextUtils.isEmpty(imgUrl)){
            imgView.setImageResource(R.drawable.add_img_icon);
            text.setVisibility(View.VISIBLE);
            deleteView.setVisibility(View.GONE);
        } else{
            ImageLoader.getInstance().displayImage(toFileUri(imgUrl), imgView, ImageOptions.localImageOptions());
            // INVISIBLE, unlike GONE, keeps the hint's space, so filled and empty slots lay out
            // alike.
            text.setVisibility(View.INVISIBLE);
            deleteView.setVisibility(View.VISIBLE);
        }

        // an empty slot has a null tag and opens the picker on click
        itemView.setTag(toFileUri(imgUrl));
        itemView.setOnClickListener(this);

        // The position travels as the delete button's tag, so one listener can serve every slot.
        deleteView.setTag(position);
        deleteView.setOnClickListener(deleteListener);
    }

    protected String toFileUri(String filePath){
        if(TextUtils.isEmpty(filePath)) return null;
        return "file://" + filePath;
    }

    @Override
    public void onClick(View view) {
        if(view.getTag() == null){
            Matisse.from((Activity) view.getContext())
                    .choose(MimeType.allOf())  //选择 mimetype 的类型（这里是全部，会显示视频和图片）
                    .a(true)
                    .b(6)
                    .c(-1)
                    .thumbnailScale(0.85f)
                    .imageEngine(new com.zhihu.matisse.a.a.a())  //图片加载 engine
                    .a(R.style.Matisse_Zhihu)//样式
                    .d(10000);

        } else{
            ImageLoader.getInstance().clearMemoryCache();
            // The cast requires the grid to live in a CommerceSwipeBackActivity. Its imageViewer
            // field is filled on the first tap and reused on later taps, so one viewer serves all
            // slots.
            CommerceSwipeBackActivity activity = (CommerceSwipeBackActivity) itemView.getContext();

            if(activity.imageViewer == null){
                activity.imageViewer = h.a(activity);
            }
            imageInfo.a(position);
            activity.imageViewer.a(imageInfo).b();
        }
    }
}
