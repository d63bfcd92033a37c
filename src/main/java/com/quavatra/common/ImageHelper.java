/*
 * Supplies Universal Image Loader display settings and a tinting helper. avatarOptions uses
 * RoundedDisplayer, which wraps each loaded bitmap in a RoundedDrawable. That drawable's shader
 * maps the bitmap, minus a margin on every edge, onto the drawable bounds. It then paints a
 * rounded rectangle whose radii are half the width and height, so the image appears as a circle or
 * ellipse. roundedOptions instead uses the library's own RoundedBitmapDisplayer with a 5 dp corner
 * radius, and tintDrawable applies a ColorStateList tint through the support library.
 */
package com.quavatra.common;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;

import com.quavatra.base.util.UiUtil;
import com.quavatra.forum.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

/**
 * 图片显示工具
 */
public class ImageHelper {
    // 圆形图片显示
    public static class RoundedDisplayer extends RoundedBitmapDisplayer {
        public RoundedDisplayer(int i) {
            super(i);
        }
        @Override
        public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom from) {
            // Field margin is inherited from RoundedBitmapDisplayer and is trimmed off each bitmap
            // edge.
            imageAware.setImageDrawable(new RoundedDrawable(bitmap, margin));
        }
        /**
         * Paints the bitmap through a shader instead of copying it, so re-scaling on each bounds
         * change only replaces the shader matrix.
         */
        public class RoundedDrawable extends Drawable {
            /**
             * Source region of the bitmap that gets stretched over the bounds, for example a
             * 100×100 bitmap with margin 5 gives (5, 5, 95, 95).
             */
            private RectF bitmapRect;
            private final BitmapShader shader;
            private final RectF drawRect = new RectF();
            private final Paint paint;
            /**
             * Fixed at 0, so drawRect always covers the full bounds.
             */
            private final int inset;
            public RoundedDrawable(Bitmap bitmap, int margin) {
                inset = 0;
                this.shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                this.bitmapRect = new RectF(margin, margin, bitmap.getWidth() - margin, bitmap.getHeight() - margin);
                this.paint = new Paint();
                this.paint.setAntiAlias(true);
                this.paint.setShader(this.shader);
            }
            @Override
            protected void onBoundsChange(Rect bounds) {
                super.onBoundsChange(bounds);
                // Only width and height are read, so drawRect starts at (inset, inset) whatever
                // bounds.left and bounds.top are.
                this.drawRect.set(inset, inset, bounds.width() - inset, bounds.height() - inset);
                // Resize the original bitmap to fit the new bound
                Matrix shaderMatrix = new Matrix();
                // FILL scales each axis separately, so a 200×100 source mapped onto 100×100 bounds
                // scales x by 0.5 and y by 1 and does not keep the aspect ratio.
                shaderMatrix.setRectToRect(this.bitmapRect, this.drawRect, Matrix.ScaleToFit.FILL);
                this.shader.setLocalMatrix(shaderMatrix);
            }
            @Override
            public void draw(Canvas canvas) {
                // Radii of half the width and half the height turn the rectangle into an oval, for
                // example 80×80 bounds give a circle of radius 40.
                canvas.drawRoundRect(this.drawRect, this.drawRect.width()/2, this.drawRect.height()/2, this.paint);
            }
            @Override
            public int getOpacity() {
                // Reported as translucent because the pixels outside the oval are left unpainted.
                return PixelFormat.TRANSLUCENT;
            }
            @Override
            public void setAlpha(int alpha) {
                // Alpha and the color filter both live on the shared paint and take effect on the
                // next draw.
                this.paint.setAlpha(alpha);
            }
            @Override
            public void setColorFilter(ColorFilter cf) {
                this.paint.setColorFilter(cf);
            }
        }
    }

    // Drawable 着色, ColorStateList 颜色资源
    public static Drawable tintDrawable (Drawable drawable, ColorStateList colorStateList) {
        // The tint is set on the wrapper, so callers must use the returned drawable rather than
        // the one they passed in.
        Drawable wrapDrawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTintList(wrapDrawable, colorStateList);
        return wrapDrawable;
    }

    // 头像页面的显示要求
    public static DisplayImageOptions avatarOptions() {
        // The default user icon covers loading, an empty URI and a failed load. Results are cached
        // in memory and on disk, and the EXIF orientation is honoured.
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_user_icon)
                .showImageForEmptyUri(R.drawable.default_user_icon)
                .showImageOnFail(R.drawable.default_user_icon)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.ARGB_4444)
                .displayer(new RoundedDisplayer(0))
                .considerExifParams(true)
                .build();
    }

    // 圆角图片显示要求
    public static DisplayImageOptions roundedOptions() {
        // No placeholder images are set here, unlike avatarOptions, and the 5 dp radius is
        // converted to pixels before use.
        return new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.ARGB_4444)
                .displayer(new RoundedBitmapDisplayer(UiUtil.dpToPx(5.0f)))
                .considerExifParams(true)
                .build();
    }
}
