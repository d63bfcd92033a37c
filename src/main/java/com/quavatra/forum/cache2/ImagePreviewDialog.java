/*
 * Shows a network image full screen in a Dialog. A black MyScrollLayout holds a container with the
 * image, which Universal Image Loader loads asynchronously and fits to the view, and a 30dp back
 * icon sits over its top-left corner. Tapping the icon, the image container or outside the dialog
 * closes it. The window is sized to fill the screen only after show(), and the content view is set
 * last.
 */
package com.quavatra.forum.cache2;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quavatra.base.util.UiUtil;
import com.quavatra.forum.R;
import com.quavatra.forum.view.MyScrollLayout;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ImagePreviewDialog {

    public static void showImage(Context context, String url) {
        final Dialog dialog = new Dialog(context, R.style.FullHeightDialog);
        dialog.setCanceledOnTouchOutside(true);
        final RelativeLayout layoutShadow = new RelativeLayout(context);
        MyScrollLayout shadow = new MyScrollLayout(context);
        // A RelativeLayout draws its children in the order they are added, so the back icon added
        // next stays above the scroll layout.
        layoutShadow.addView(shadow);
        shadow.setBackgroundColor(Color.BLACK);

        // With 10dp here, the icon's left and top margins come to 20dp.
        int blockMargin = UiUtil.dpToPx(10.0F);
        ImageView backImage = new ImageView(context);
        backImage.setImageResource(R.drawable.back);
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(UiUtil.dpToPx(30.0F), UiUtil.dpToPx(30.0F));
        params1.setMargins(blockMargin * 2, blockMargin * 2, 0, 0);
        layoutShadow.addView(backImage, params1);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        ImageView imageView = new ImageView(context);
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(params2);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // displayImage returns at once, and the view stays empty until the load finishes.
        ImageLoader.getInstance().displayImage(url, imageView);
        RelativeLayout relativeLayout = new RelativeLayout(context);
        relativeLayout.addView(imageView);
        shadow.addView(relativeLayout);

        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
        // The window is read after show(), and MATCH_PARENT width and height with bottom gravity
        // make the dialog cover the whole window.
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.BOTTOM;
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wlp.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.onWindowAttributesChanged(wlp);
        dialog.setContentView(layoutShadow);
    }

}
