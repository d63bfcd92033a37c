/*
 * Turns text holding <img src="..."/> tags into a SpannableString whose tag ranges are covered by
 * image spans, so a TextView shows pictures in place of the markup. buildSpannable walks the tags
 * from left to right and picks a source by the scheme before "://". Local files and already-cached
 * web images go through loadScaledDrawable and become clickable spans. Uncached web images get an
 * empty placeholder while ImageDownloader fetches them for the supplied callback, and any other
 * scheme is looked up as a drawable resource by name.
 */
package com.quavatra.forum.cache2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import com.quavatra.base.listener.DownloadCallback;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.ImageDownloader;
import com.quavatra.base.util.UiUtil;
import com.quavatra.common.ImageUtils;
import com.quavatra.forum.R;
import com.quavatra.forum.span.ClickableImageSpan;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

public class ImageSpanBuilder {
    /**
     * Built once, when the class is first loaded, from the value of AppConfig.deviceId at that
     * moment.
     */
    public static String diarySavePath = AppConfig.deviceId + "diary/save/";

    /**
     * imgIndex increases for every tag handled in any branch, so the index given to a click
     * listener is the tag's position among all recognised tags, counting placeholders and
     * drawables. Each span runs from the '<' to just past the three-character "\"/>", covering the
     * whole tag while the underlying text stays unchanged.
     */
    public static SpannableString buildSpannable(TextView textView, int windowWidth, String spanStr, final ClickableImageSpan.OnSpanClickListener listener, DownloadCallback downloadCallback) {
        final SpannableString spannableString = new SpannableString(spanStr);
        int imgIndex = 0;
        String coverUrl = null;
        for (int st = 0, ed; spanStr.indexOf("<img src=", st) != -1; ) {
            int startIndex = spanStr.indexOf("<img src=", st);
            int endIndex = spanStr.indexOf("://", startIndex);
            // 没有协议头时跳过该标签
            if (endIndex < startIndex) {
                if (st == startIndex) {
                    st = startIndex + "<img src=".length();
                } else {
                    st = startIndex;
                }
                continue;
            }
            String protocol = spanStr.substring(startIndex + "<img src=\"".length(), endIndex);
            if (protocol.equals("file")) {
                ed = spanStr.indexOf("\"/>", startIndex);
                if (ed == -1) {
                    break;
                }
                String imgPath = spanStr.substring(startIndex + "<img src=\"file://".length(), ed);
                ClickableImageSpan imageSpan;
                if (new File(imgPath).exists()) {
                    imageSpan = loadScaledDrawable(textView.getContext(), windowWidth, imgPath);
                } else {
                    imageSpan = new ClickableImageSpan(textView.getContext().getResources().getDrawable(R.drawable.ic_logo));
                }
                imageSpan.setClickListener(imgIndex, listener);
                spannableString.setSpan(imageSpan, startIndex, ed + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (coverUrl == null) {
                    coverUrl = imgPath;
                }
            } else if (protocol.equals("http") || protocol.equals("https")) {
                ed = spanStr.indexOf("\"/>", startIndex + "<img src=\"".length());
                String imgUrl = spanStr.substring(startIndex + "<img src=\"".length(), ed);

                // The cached copy is looked up by the URL's String.hashCode under
                // ImageUtils.picDir.
                String cachePath = ImageUtils.picDir + imgUrl.hashCode();
                File file = new File(cachePath);
                if (file.exists()) {
                    ClickableImageSpan imageSpan;
                    if (file.exists()) {
                        imageSpan = loadScaledDrawable(textView.getContext(), windowWidth, cachePath);
                    } else {
                        imageSpan = new ClickableImageSpan(textView.getContext().getResources().getDrawable(R.drawable.ic_logo)) {
                            @Override
                            public void onSpanClick(View view) {
                                ;
                            }
                        };
                    }
                    imageSpan.setClickListener(imgIndex, listener);
                    spannableString.setSpan(imageSpan, startIndex, ed + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if (coverUrl == null) {
                        coverUrl = cachePath;
                    }
                } else {
                    //如果不存在，就先用空的drawable占位，并后台下载图片
                    ImageDownloader downloader = new ImageDownloader();
                    downloader.setCallback(downloadCallback);
                    downloader.download(imgUrl);
                    // This placeholder has no click listener. Rebuilding after a file appears at
                    // cachePath yields the scaled, clickable span instead.
                    ImageSpan imageSpan = new ImageSpan(new ColorDrawable());
                    spannableString.setSpan(imageSpan, startIndex, ed + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } else {
                ed = spanStr.indexOf("\"/>", startIndex);
                String imgUrl = spanStr.substring(startIndex + "<img src=\"drawable://".length(), ed);
                int resId = textView.getContext().getResources().getIdentifier(imgUrl, "drawable", textView.getContext().getPackageName());
                Drawable drawable = textView.getContext().getResources().getDrawable(resId);
                drawable.setBounds(0, 0, UiUtil.dpToPx(25.0F), UiUtil.dpToPx(25.0F));
                ImageSpan imageSpan = new ImageSpan(drawable);
                spannableString.setSpan(imageSpan, startIndex, ed + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            imgIndex++;
            st = ed;
        }

        return spannableString;
    }

    /**
     * Decodes the file synchronously, blocking the caller, and then sizes the drawable. If its
     * width exceeds a quarter of windowWidth minus 5dp, it is scaled to windowWidth minus 20dp
     * wide, keeping the aspect ratio. Otherwise it keeps its natural size. Example at 3 px per dp
     * with windowWidth 1080: the threshold is 270 - 15 = 255, so 600x400 becomes 1020x680, 300x100
     * grows to 1020x340, and 200x100 stays 200x100. Any exception yields a span with an empty
     * drawable.
     */
    public static ClickableImageSpan loadScaledDrawable(Context context, int windowWidth, String path) {
        try {
            Bitmap bitmap = ImageLoader.getInstance().loadImageSync("file:///" + path);
            Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
            if (drawable.getIntrinsicWidth() > windowWidth / 4 - UiUtil.dpToPx(5.0F)) {
                float scale = (windowWidth - UiUtil.dpToPx(20.0F)) / (float) drawable.getIntrinsicWidth();
                drawable.setBounds(0, 0, windowWidth - UiUtil.dpToPx(20.0F), (int) (drawable.getIntrinsicHeight() * scale));
            } else {
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            }
            return new ClickableImageSpan(drawable);
        } catch (Exception e) {
            e.printStackTrace();
            return new ClickableImageSpan(new ColorDrawable());
        }
    }
}
