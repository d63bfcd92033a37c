package com.quavatra.share;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.view.View;
import android.widget.Toast;

import com.quavatra.base.BaseApplication;
import com.quavatra.base.util.ToastUtil;
import com.quavatra.base.util.BitmapUtil;
import com.quavatra.forum.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.File;

public class ImageShareHelper {

    public static void shareBitmapToWx(View view, int scene, Bitmap bitmap) {
        if (!BaseApplication.wxApi.isWXAppInstalled()) {
            ToastUtil.showToast("请先安装微信！", Toast.LENGTH_SHORT);
            return;
        }
        try {
            WXImageObject localImage = new WXImageObject(bitmap);
            WXMediaMessage mediaMessage = new WXMediaMessage();
            mediaMessage.mediaObject = localImage;
            // The 32x50 thumbnail is scaled from the full bitmap and PNG-compressed into
            // thumbData; an OutOfMemoryError from any bitmap step shows a toast and sends nothing.
            Bitmap thumbnail = Bitmap.createScaledBitmap(bitmap, 32, 50, true);
            mediaMessage.thumbData = BitmapUtil.compressToPng(thumbnail, true);
            SendMessageToWX.Req request = new SendMessageToWX.Req();
            request.transaction = createTransactionId("img");
            request.message = mediaMessage;
            // scene is copied into the request unchanged and selects the WeChat destination.
            request.scene = scene;
            BaseApplication.wxApi.sendReq(request);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            ToastUtil.showShortToast("内存溢出");
        }
    }


    /**
     * 打开 FileUriExposure 重置虚拟机的策略
     */
    private static void enableFileUriExposure() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            builder.detectFileUriExposure();
        }
    }

    public static void shareFileToApp(Context context, File file, String packageName, String actionName) {
        enableFileUriExposure();
        if (file != null) {
            try {
                Intent intent = new Intent();
                // An explicit component is set only when both names are given; otherwise the
                // chooser offers any app that accepts ACTION_SEND for images.
                if (packageName != null && actionName != null) {
                    ComponentName componentName = new ComponentName(packageName, actionName);
                    intent.setComponent(componentName);
                }
                intent.setAction(Intent.ACTION_SEND);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                intent.setType("image/*");
                context.startActivity(Intent.createChooser(intent, "分享"));
            } catch (Exception e) {
                ToastUtil.showShortToast("分享失败，未知错误");
            }
        }
    }

    public static void shareFileToTimeline(View view, File... file) {
        if (!BaseApplication.wxApi.isWXAppInstalled()) {
            ToastUtil.showToast("请先安装微信！", Toast.LENGTH_SHORT);
            return;
        }
        // Only the first of the varargs is shared, so at least one file must be passed; the
        // component points at WeChat's timeline share screen.
        shareFileToApp(view.getContext(), file[0], "com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
    }

    public static void shareWebpageToWx(final Context context, final int scene, String clickUrl, String couponTitle, String commonMsg, String imgUrl) {
        if (!BaseApplication.wxApi.isWXAppInstalled()) {
            ToastUtil.showToast("请先安装微信！", Toast.LENGTH_SHORT);
            return;
        }
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = clickUrl;
        final WXMediaMessage message = new WXMediaMessage(webpage);
        String changedTitle = couponTitle;
        // Title and description keep only their first 100 characters, so a 130-character title
        // keeps characters 0..99; a null couponTitle or commonMsg throws NullPointerException.
        if (changedTitle.length() > 100) {
            changedTitle = changedTitle.substring(0, 100);
        }
        String changedCommonMsg = commonMsg;
        if (changedCommonMsg.length() > 100) {
            changedCommonMsg = changedCommonMsg.substring(0, 100);
        }
        message.title = changedTitle;
        message.description = changedCommonMsg;

        // The request is sent from this listener, so the method returns before sharing; a
        // cancelled load sends nothing.
        ImageLoader.getInstance().loadImage(imgUrl, new ImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                try {
                    // Any exception while resizing or compressing falls back to the app logo as
                    // thumbnail and still sends the page.
                    Bitmap bm = BitmapUtil.resizeBitmap(context, loadedImage, 108, 90);
                    message.thumbData = BitmapUtil.compressToPng(bm, true);
                    SendMessageToWX.Req request = new SendMessageToWX.Req();
                    request.transaction = createTransactionId("webpage");
                    request.message = message;
                    request.scene = scene;
                    BaseApplication.wxApi.sendReq(request);
                } catch (Exception e) {
                    e.printStackTrace();
                    Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_logo);
                    message.thumbData = BitmapUtil.compressToPng(bm, true);
                    SendMessageToWX.Req request = new SendMessageToWX.Req();
                    request.transaction = createTransactionId("webpage");
                    request.message = message;
                    request.scene = scene;
                    BaseApplication.wxApi.sendReq(request);
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }

            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // A failed image load shares with the app logo thumbnail, same as the exception
                // path above.
                Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_logo);
                message.thumbData = BitmapUtil.compressToPng(bm, true);
                SendMessageToWX.Req request = new SendMessageToWX.Req();
                request.transaction = createTransactionId("webpage");
                request.message = message;
                request.scene = scene;
                BaseApplication.wxApi.sendReq(request);
            }
        });
    }

    /**
     * The ID is the type prefix followed by the current epoch milliseconds, such as "img" plus the
     * millis; a null type gives the millis alone.
     */
    private static String createTransactionId(String type) {
        return type == null ? String.valueOf(System.currentTimeMillis()) : (type + System.currentTimeMillis());
    }
}
