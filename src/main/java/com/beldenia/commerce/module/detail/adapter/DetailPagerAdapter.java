/*
 * Backs a ViewPager of large product images and adds a leading page when a detail JSON string
 * marks the item as a video. isVideo, getPreviewImg and getVideoUrl each reparse the JSON on every
 * call, so they agree as long as detailJson does not change. Tapping the video page opens a
 * full-screen dialog holding one video player, which is created on first use and reused after
 * that. Showing the dialog puts the activity window into full screen; dismissing it releases all
 * players and clears that flag. The adapter itself listens for the dialog's show, key and dismiss
 * events and for clicks on the video page.
 */
package com.beldenia.commerce.module.detail.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.quavatra.base.util.AppConfig;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.beldenia.commerce.R;
import com.beldenia.commerce.util.ImageOptions;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品详情页面大图
 */
public class DetailPagerAdapter extends PagerAdapter implements DialogInterface.OnDismissListener, DialogInterface.OnKeyListener, DialogInterface.OnShowListener, View.OnClickListener {

    private List<String> imageList;
    private JCVideoPlayerStandard videoPlayer;
    private String detailJson;
    private Activity activity;
    private Dialog dialog;

    public DetailPagerAdapter(Activity activity, String datailJson, List<String> imageList) {
        this.imageList = imageList;
        this.detailJson = datailJson;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        // A null list gives no pages even when the JSON marks a video.
        if (imageList == null) {
            return 0;
        }
        if (isVideo()) {
            // The video page goes first, so 3 images give 4 pages.
            return imageList.size() + 1;
        } else {
            return imageList.size();
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Each page is inflated fresh, and no views are reused between positions.
        View view = LayoutInflater.from(container.getContext()).inflate(R.layout.commerce_detail_pic_adapter, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.img);
        // A light grey placeholder fills the frame until the loader delivers the image.
        imageView.setImageDrawable(new ColorDrawable(0xffe0e0e0));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The page has to be added to the container here. The same view is also returned as the
        // page key, which isViewFromObject compares by identity.
        container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ImageView startView = (ImageView) view.findViewById(R.id.start);
        // Page 0 is the video cover only when isVideo holds; its play icon shows and a tap on the
        // page calls onClick.
        if (position == 0 && isVideo()) {
            startView.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(getPreviewImg(), imageView, ImageOptions.getPagerOptions());
            view.setOnClickListener(this);
        } else {
            if (isVideo()) {
                // With the video page at 0, image pages shift by one, so page 2 shows imageList
                // index 1.
                ImageLoader.getInstance().displayImage(imageList.get(position - 1), imageView, ImageOptions.getPagerOptions());
            } else {
                ImageLoader.getInstance().displayImage(imageList.get(position), imageView, ImageOptions.getPagerOptions());
            }
            startView.setVisibility(View.GONE);
            view.setOnClickListener(null);
        }
        return view;
    }

    private boolean isVideo() {
        // Empty or null JSON counts as no video, and no parse is attempted.
        if (TextUtils.isEmpty(detailJson)) {
            return false;
        }

        try {
            JSONObject jsonObject = new JSONObject(detailJson);
            // getString throws JSONException when "type" is absent, so a missing key lands in the
            // catch and returns false.
            String type = jsonObject.getString("type");
            if (type != null && type.equals("video")) {
                return true;
            } else {
                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Unlike isVideo, there is no emptiness check first. An empty string makes the JSONObject
     * constructor throw, and the catch then returns an empty string.
     */
    public String getPreviewImg() {
        try {
            JSONObject jsonObject = new JSONObject(detailJson);
            String type = jsonObject.getString("type");
            if (type != null && type.equals("video")) {
                return jsonObject.getString("preImg");
            } else {
                return "";
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Returns the "video" field under the same type check. If the type differs or parsing fails,
     * it returns an empty string.
     */
    public String getVideoUrl() {
        try {
            JSONObject jsonObject = new JSONObject(detailJson);
            String type = jsonObject.getString("type");
            if (type != null && type.equals("video")) {
                return jsonObject.getString("video");
            } else {
                return "";
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void onClick(View view) {
        play(view, getVideoUrl());
    }


    private void play(View view, String url) {
        // The player and dialog are built only once, so their listeners are registered a single
        // time and later taps reuse both.
        if (dialog == null) {
            videoPlayer = new JCVideoPlayerStandard(view.getContext());
            videoPlayer.backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Closing through the dialog means onDismiss runs its cleanup.
                    dialog.dismiss();
                }
            });

            // getDialogTheme picks the theme according to the API level.
            dialog = new android.support.v7.app.AlertDialog.Builder(videoPlayer.getContext(), getDialogTheme()).create();
            dialog.setOnShowListener(this);
            dialog.setOnKeyListener(this);
            dialog.setOnDismissListener(this);
        }

        // The cast requires the tapped view's context to be an Activity. That window gets
        // FLAG_FULLSCREEN here, and onDismiss later clears it on the activity given to the
        // constructor.
        dialog.show();
        ((Activity) (view.getContext())).getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        dialog.setContentView(videoPlayer);

        // The width fills the screen and the height is AppConfig's screen height.
        // onWindowAttributesChanged then applies the edited attributes to the dialog window.
        WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
        attributes.width = ViewGroup.LayoutParams.MATCH_PARENT; //设置宽度
        attributes.height = AppConfig.screenHeight; //设置高度
        dialog.onWindowAttributesChanged(attributes);

        // Playback starts right after setup and does not wait for the thumbnail to load.
        videoPlayer.setUp(url, 2, "");
        videoPlayer.startVideo();
        ImageLoader.getInstance().displayImage(getPreviewImg(), videoPlayer.thumbImageView, ImageOptions.getPagerOptions(), new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {

            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                // Picks the thumbnail scale by comparing aspect ratios. On a 1080x1920 screen
                // (0.5625), a 1280x720 image (1.78) is wider, so FIT_CENTER letterboxes it. A
                // 720x1280 image (0.5625) is not wider, so it is cropped to fill.
                int with = bitmap.getWidth();
                int height = bitmap.getHeight();
                float ratioWith = (float) AppConfig.screenWidth / AppConfig.screenHeight;
                float ratioHeight = (float) with / height;
                if (ratioWith < ratioHeight) {
                    videoPlayer.thumbImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                } else {
                    videoPlayer.thumbImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
            }

            @Override
            public void onLoadingCancelled(String s, View view) {

            }
        });
    }


    private int getDialogTheme() {
        // API levels above 19 get the translucent full-screen theme; older levels get the
        // translucent no-title theme without full screen.
        return Build.VERSION.SDK_INT > 19 ? android.R.style.Theme_Translucent_NoTitleBar_Fullscreen
                : android.R.style.Theme_Translucent_NoTitleBar;
    }

    @Override
    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
        // Dismisses only when an uncancelled back press is released, so the key-down event and
        // cancelled presses do not close the dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
            dialogInterface.dismiss();
        }
        // Returning true for every key means the dialog consumes all key events, so none reach
        // default handling.
        return true;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Releases every player, not just this adapter's, then removes full screen from the
        // activity passed to the constructor.
        JCVideoPlayer.releaseAllVideos();
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
    }
}
