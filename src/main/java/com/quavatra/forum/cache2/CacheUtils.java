/*
 * Measures and empties a cache directory tree. getDirSize adds up file lengths recursively, and
 * formatSize turns that byte count into a label. clearCache deletes depth-first, so each
 * sub-directory is already empty when it is removed.
 */
package com.quavatra.forum.cache2;

import java.io.File;
import java.text.DecimalFormat;

/**
 * 图片缓存目录的大小统计与清理。
 */
public class CacheUtils {

    public static long getDirSize(File dir) {
        // A null or missing path counts as zero, so an entry that vanishes mid-walk adds nothing
        // instead of failing.
        if (dir == null || !dir.exists()) {
            return 0;
        }
        if (dir.isFile()) {
            return dir.length();
        }
        long size = 0;
        // listFiles gives null for a directory that can't be read, and that directory is then
        // counted as empty.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                size += getDirSize(f);
            }
        }
        return size;
    }

    public static String formatSize(long size) {
        DecimalFormat df = new DecimalFormat("0.00");
        // The first bound the size falls under picks the unit: 1023 prints 1023B, 1536 prints
        // 1.50KB and 1048576 prints 1.00MB.
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return df.format(size / 1024.0) + "KB";
        } else if (size < 1024L * 1024 * 1024) {
            return df.format(size / (1024.0 * 1024)) + "MB";
        }
        return df.format(size / (1024.0 * 1024 * 1024)) + "GB";
    }

    /**
     * 删除目录下的文件；deleteSelf 为 true 时连目录本身一起删除。
     */
    public static void clearCache(String dir, boolean deleteSelf) {
        File file = new File(dir);
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    // Sub-directories are always removed along with their contents; deleteSelf
                    // only decides the top directory.
                    clearCache(f.getAbsolutePath(), true);
                } else {
                    f.delete();
                }
            }
        }
        if (deleteSelf) {
            file.delete();
        }
    }
}
