/*
 * Sends local images and web links to QQ and Qzone through one lazily created Tencent instance.
 * Each method fills a Bundle with the SDK's keys and the app_name resource. It then calls
 * shareToQQ or shareToQzone with an empty IUiListener, so completion, errors and cancels are all
 * ignored. createThumbnail builds a downsampled, center-cropped copy of an image for
 * shareSiteToQq.
 */
package com.quavatra.share;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;

import com.quavatra.base.BaseApplication;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.UiUtil;
import com.quavatra.forum.R;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

public class ShareIntentHelper {
    /**
     * Created on the first getTencent call and reused by every share method.
     */
    private static Tencent tencent;

    public static void shareImageToQq(Activity activity, String imagePath) {
        Bundle bundle = new Bundle();
        bundle.putInt("req_type", 5);
        // imagePath is sent as imageLocalUrl, so it must name a file on the device.
        bundle.putString("imageLocalUrl", imagePath);
        bundle.putString("appName", activity.getResources().getString(R.string.app_name));
        bundle.putInt("cflag", 2);
        getTencent().shareToQQ(activity, bundle, new IUiListener() {
            @Override
            public void onComplete(Object response) {
            }

            @Override
            public void onError(UiError uiError) {
            }

            @Override
            public void onCancel() {
            }
        });
    }

    public static void shareSiteToQq(Activity activity, String imagePath) {
        // The thumbnail built from imagePath is handed to UiUtil.saveBitmap under
        // share_img/share_img_thum.png. The bundle below names that saved path, not imagePath.
        // Nothing is shared when the thumbnail comes back null.
        if (createThumbnail(imagePath, 32, 32) != null) {
            Bundle bundle = new Bundle();
            // Share type, target, title and summary are fixed here; only the thumbnail depends on
            // imagePath.
            bundle.putInt("req_type", 1);
            bundle.putString("targetUrl", "https://www.baidu.com/");
            ArrayList arrayList = new ArrayList();
            // This must match the directory and file name createThumbnail saves to, so both change
            // together.
            arrayList.add(AppConfig.filePath + "share_img/share_img_thum.png");
            bundle.putString("title", "安全期日历");
            bundle.putString("summary", "安全期日历");
            bundle.putStringArrayList("imageUrl", arrayList);
            bundle.putString("appName", activity.getResources().getString(R.string.app_name));
            getTencent().shareToQzone(activity, bundle, new IUiListener() {
                @Override
                public void onComplete(Object response) {
                }

                @Override
                public void onError(UiError uiError) {
                }

                @Override
                public void onCancel() {
                }
            });
        }
    }

    public static void shareLinkToQq(Activity activity, String targetUrl, String title, String summary, String imageUrl) {
        Bundle bundle = new Bundle();
        bundle.putInt("req_type", 1);
        bundle.putString("title", title);
        bundle.putString("summary", summary);
        bundle.putString("targetUrl", targetUrl);
        bundle.putString("imageUrl", imageUrl);
        bundle.putString("appName", activity.getResources().getString(R.string.app_name));
        getTencent().shareToQQ(activity, bundle, new IUiListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onComplete(Object response) {
            }

            @Override
            public void onError(UiError uiError) {
            }
        });
    }

    public static void shareLinkToQzone(Activity activity, String targetUrl, String title, String summary, String imageUrl) {
        Bundle bundle = new Bundle();
        bundle.putInt("req_type", 1);
        bundle.putString("targetUrl", targetUrl);
        // Qzone takes image URLs as a list, where shareLinkToQq passes a single string. Only
        // imageUrl is added.
        ArrayList<String> arrayList = new ArrayList<>();
        bundle.putString("title", title);
        bundle.putString("summary", summary);
        arrayList.add(imageUrl);
        bundle.putStringArrayList("imageUrl", arrayList);
        bundle.putString("appName", activity.getResources().getString(R.string.app_name));
        getTencent().shareToQzone(activity, bundle, new IUiListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onComplete(Object response) {
            }

            @Override
            public void onError(UiError uiError) {
            }
        });
    }

    /**
     * Two-pass decode: the first pass reads only the bounds, and the second decodes with
     * inSampleSize set to the smaller of the width and height ratios. A 1080x1920 image with 32x32
     * gives min(33, 60) = 33, which the decoder rounds down to a power of two. An undecodable file
     * leaves outWidth negative, so the ratio is 0 and is clamped to 1.
     */
    private static Bitmap createThumbnail(String imagePath, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        options.inJustDecodeBounds = false;
        int min = Math.min(options.outWidth / width, options.outHeight / height);
        if (min <= 0) {
            min = 1;
        }
        options.inSampleSize = min;
        // extractThumbnail center-crops the decoded bitmap to exactly width x height and recycles
        // the decoded input; the result is saved to the fixed share path before being returned.
        Bitmap extractThumbnail = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(imagePath, options), width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        UiUtil.saveBitmap(AppConfig.filePath, "share_img/share_img_thum.png", extractThumbnail);
        return extractThumbnail;
    }

    /**
     * Built from BaseApplication's app key, with the Application instance serving as the SDK's
     * context.
     */
    public static Tencent getTencent() {
        if (tencent == null) {
            tencent = Tencent.createInstance(BaseApplication.instance.getAppKey(), BaseApplication.instance);
        }
        return tencent;
    }
}
