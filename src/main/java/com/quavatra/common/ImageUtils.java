/*
 * Gathers image helpers around one picture folder. They start camera, gallery and crop requests
 * whose results come back to the calling activity's onActivityResult, save bitmaps as JPEG files,
 * turn URIs into file paths, and render text with img src tags either with inline images or with
 * the tags removed. Camera and crop results are written to fixed files whose URIs are kept in
 * static fields for the caller to read back; request codes are 0 for gallery, 1 for camera and 2
 * for crop. picDir is built from AppConfig.deviceId when the class is first used, so that use must
 * come after AppContext.onCreate has set deviceId.
 */
package com.quavatra.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.provider.MediaStore;

import android.text.style.ImageSpan;
import android.widget.TextView;

import com.quavatra.base.listener.DownloadCallback;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.ImageDownloader;
import com.quavatra.base.util.ToastUtil;
import com.quavatra.forum.cache2.ImageSpanBuilder;
import com.quavatra.forum.data.ModelConverter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * 图片选择、保存
 */
public class ImageUtils {
    // Pictures of the app, ending with "/".
    public static String picDir = AppConfig.deviceId + "diary/pic/";
    // Camera output (request 1) and crop output (request 2).
    public static Uri cameraUri;
    public static Uri cropUri;

    // Request 0: gallery, 1: camera.
    public static void showImagePicker(final Activity activity) {
        new AlertDialog.Builder(activity).setItems(new String[]{"拍照", "从相册选择"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Item 0 is the camera, which writes to camera.jpg in picDir; any other item opens
                // the gallery picker with request 0.
                if (which == 0) {
                    // The folder is created first because the camera app writes straight into it.
                    new File(picDir).mkdirs();
                    // The camera app writes to a file: URI.
                    StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                    // Each capture overwrites the same file, and cameraUri is what the caller
                    // reads back once request 1 returns.
                    cameraUri = Uri.fromFile(new File(picDir, "camera.jpg"));
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                    activity.startActivityForResult(intent, 1);
                } else {
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    activity.startActivityForResult(intent, 0);
                }
            }
        }).show();
    }

    /**
     * 保存图片，返回文件路径；失败时返回null
     */
    public static String saveBitmap(Bitmap bitmap) {
        // A null bitmap returns null at once, without creating the folder.
        if (bitmap == null) {
            return null;
        }
        File dir = new File(picDir);
        dir.mkdirs();
        // Named by the current time in milliseconds, so saves in different milliseconds get
        // different files.
        File file = new File(dir, System.currentTimeMillis() + ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            return file.getAbsolutePath();
        } catch (IOException e) {
            // Any write failure is logged and the method returns null, the same result as for a
            // null bitmap.
            e.printStackTrace();
            return null;
        }
    }

    public static String getFilePathFromUri(Context context, Uri uri) {
        // File URIs already hold the path, so no query is needed.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Content URIs are asked for the DATA column; a null cursor or an empty result falls back
        // to the URI's own path.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor == null) {
            return uri.getPath();
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : uri.getPath();
        } finally {
            // Closed in finally so the cursor is released on every return path.
            cursor.close();
        }
    }


    // 以下供论坛、问答使用

    /**
     * 裁剪图片，结果写入 cropUri，请求码 2
     */
    public static void cropImage(Activity activity, final Uri uri) {
        if (uri == null) {
            ToastUtil.showShortToast("错误的图片地址");
            return;
        }
        // The crop output goes into picDir, so the folder must exist before the crop app writes to
        // it.
        final File file = new File(ImageUtils.picDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        final Intent intent = new Intent("com.android.camera.action.CROP");

        // From N onward the content URI is passed as is with read permission; from 19 up to N it
        // is turned into a file path where one is known, which older crop apps expect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setDataAndType(uri, "image/*");
        } else if (Build.VERSION.SDK_INT >= 19) {
            // The path is wrapped in a file URI; a null result keeps the original content URI.
            String filePath = ImageUtils.getFilePathFromUri(activity, uri);
            if (filePath != null) {
                final Uri fileUri = Uri.fromFile(new File(filePath));
                intent.setDataAndType(fileUri, "image/*");
            } else {
                intent.setDataAndType(uri, "image/*");
            }
        } else {
            intent.setDataAndType(uri, "image/*");
        }

        // Asks for a square 200x200 JPEG written to a file rather than returned in the intent,
        // since return-data is false.
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 200);
        intent.putExtra("outputY", 200);
        intent.putExtra("return-data", false);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        // The fixed output name means each crop overwrites the previous temporary file;
        // onActivityResult reads it back through cropUri.
        ImageUtils.cropUri = Uri.fromFile(new File(ImageUtils.picDir + "outTemp.jpg"));
        intent.putExtra("output", ImageUtils.cropUri);
        // Request code 2 routes the result to the upload branch in onActivityResult.
        activity.startActivityForResult(intent, 2);
    }

    public static ImageSpan loadScaledSpan(Context context, String path) {
        // Scales the image to the screen width recorded in AppConfig at startup.
        return ImageSpanBuilder.loadScaledDrawable(context, AppConfig.screenWidth, path);
    }

    /**
     * 把带 &lt;img src="..."/&gt; 的内容显示到 textView：showImages 为 true 时图片内嵌显示，否则去掉图片只留文字。
     * 返回第一张本地图片的路径，没有时返回null
     */
    public static String renderImages(TextView textView, String html, boolean showImages, DownloadCallback callback) {
        return renderImagesWithWidth(textView, AppConfig.screenWidth, html, showImages, callback);
    }

    public static String renderImagesWithWidth(TextView textView, int width, String html, boolean showImages, DownloadCallback callback) {
        if (html == null) {
            textView.setText("");
            return null;
        }
        // Every local: in the text, not only those in image tags, becomes file:, so local image
        // references are read as file URLs below.
        html = html.replaceAll("local:", "file:");
        if (showImages) {
            textView.setText(ImageSpanBuilder.buildSpannable(textView, width, html, null, callback));
            List<String> urls = ModelConverter.extractImageUrls(html);
            return urls.size() > 0 && urls.get(0).startsWith("file://") ? urls.get(0).substring("file://".length()) : null;
        }
        textView.setText(stripImages(html));
        // With images hidden, the first image is still resolved, and a remote one starts
        // downloading.
        return cacheRemoteImages(html, callback);
    }

    public static String stripImages(String html) {
        // Removes only img tags written exactly as img src with a double-quoted value and a
        // closing slash with no space before it; null gives an empty string.
        return html == null ? "" : html.replaceAll("<img src=\"[^\"]*\"/>", "");
    }

    /**
     * 返回第一张图片的本地路径；还未缓存的网络图片先开始下载，返回null
     */
    public static String cacheRemoteImages(String html, DownloadCallback callback) {
        if (html == null) {
            return null;
        }
        List<String> urls = ModelConverter.extractImageUrls(html);
        if (urls.size() == 0) {
            return null;
        }
        String url = urls.get(0);
        // A local first image returns its path at once, with no download.
        if (url.startsWith("file://")) {
            return url.substring("file://".length());
        }
        // A remote first image starts a download that reports to the callback, and this method
        // returns null for it.
        ImageDownloader downloader = new ImageDownloader();
        downloader.setCallback(callback);
        downloader.download(url);
        return null;
    }
}
