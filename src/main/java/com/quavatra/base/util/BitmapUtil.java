/*
 * Scales bitmaps down to fit within a square size limit and encodes bitmaps as PNG bytes.
 * resizeBitmap passes the source size through computeFitSize to get target dimensions, and
 * scaleBitmap then builds a scaled copy with a Matrix.
 */
package com.quavatra.base.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class BitmapUtil {
    /**
     * 将图片转为png字节数组
     * @param source
     * @param recycleSource 是否回收原始bitmap
     * @return  返回png格式的字节数组
     */
    public static byte[] compressToPng(Bitmap source, boolean recycleSource) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        source.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        // Recycling happens only after compress, because a recycled bitmap cannot be compressed.
        if(recycleSource){
            source.recycle();
        }
        byte[] bytes = byteArrayOutputStream.toByteArray();
        try {
            byteArrayOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bytes;
    }

    public static Bitmap resizeBitmap(Context con, Bitmap source, int limit, int samplePrecent) throws IOException {
        BitmapFactory.Options opts;
        int sampleSize = 1;

        opts = new BitmapFactory.Options();
        opts.inSampleSize = sampleSize;

        if (source == null)
            return null;

        // The limit caps the longer side; images already within it are returned at their own size,
        // never enlarged.
        int[] size = computeFitSize(new int[]{source.getWidth(), source.getHeight()}, limit);
        return scaleBitmap(source, size[0], size[1]);
    }

    // 缩放尺寸
    private static int[] computeFitSize(int[] size, int limit) {
        if (size[0] <= limit && size[1] <= limit) {
            return size;
        }
        // Scale comes from the longer side, keeping aspect ratio: 4000x3000 with limit 1000 gives
        // scale 0.25 and 1000x750, and the int casts truncate any fraction.
        double scale = (double) limit / Math.max(size[0], size[1]);
        return new int[]{(int) (size[0] * scale), (int) (size[1] * scale)};
    }

    // 缩放图像
    public static Bitmap scaleBitmap(Bitmap source, int width, int height) {
        Bitmap result = null;
        if (source != null) {
            int w = source.getWidth();
            int h = source.getHeight();
            Matrix matrix = new Matrix();
            // Separate x and y factors map the source exactly onto the requested size, and the
            // filter flag smooths the result.
            matrix.postScale(width / (float) w, height / (float) h);
            result = Bitmap.createBitmap(source, 0, 0, w, h, matrix, true);
        }

        return result;
    }
}
