/*
 * Builds Universal Image Loader display options. Each public getter except localImageOptions
 * returns a fresh, identical object from cached(), and localImageOptions leaves out the disk
 * cache. getPath turns a picked image's Uri into a file path.
 */
package com.beldenia.commerce.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

/*
图片加载选项
 */
public class ImageOptions {

    private static DisplayImageOptions.Builder cached() {
        // Caches in memory and on disk, honors EXIF orientation, and decodes to RGB_565, which
        // uses two bytes per pixel instead of four and so halves bitmap memory but drops alpha.
        return new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true);
    }

    public static DisplayImageOptions commodityOptions() {
        return cached().build();
    }

    public static DisplayImageOptions iconOptions() {
        return cached().build();
    }

    public static DisplayImageOptions getListOptions() {
        return cached().build();
    }

    public static DisplayImageOptions getPagerOptions() {
        return cached().build();
    }

    public static DisplayImageOptions displayOptions() {
        return cached().build();
    }

    public static DisplayImageOptions getDetailOptions() {
        return cached().build();
    }

    public static DisplayImageOptions getThumbnailOptions() {
        return cached().build();
    }

    // 本地图片不写磁盘缓存
    public static DisplayImageOptions localImageOptions() {
        return new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true).build();
    }

    /**
     * 选中图片的文件路径
     */
    public static String getPath(Context context, Uri uri) {
        // A file Uri already holds the path, so no query is needed; any other scheme is resolved
        // through the content resolver's DATA column.
        if ("file".equals(uri.getScheme())) return uri.getPath();
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor == null) return null;
        try {
            // An empty cursor yields null, and the finally block closes the cursor on every path,
            // including when getString throws.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
