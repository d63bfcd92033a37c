/*
 * Image span that reports a tap as the position passed to setClickListener; SpanClickMovement
 * calls onSpanClick when a touch lifts over it.
 */
package com.quavatra.forum.span;

import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;
import android.view.View;

/**
 * 可点击图片
 */
public class ClickableImageSpan extends ImageSpan {
    private int position;
    private OnSpanClickListener listener;

    public ClickableImageSpan(Drawable drawable) {
        super(drawable);
    }

    @Override
    public String getSource() {
        return super.getSource();
    }

    /**
     * Does nothing until setClickListener has set a listener.
     */
    public void onSpanClick(View widget) {
        if (listener != null) {
            listener.onClick(position);
        }
    }

    public void setClickListener(int position, OnSpanClickListener listener) {
        this.position = position;
        this.listener = listener;
    }

    public interface OnSpanClickListener {
        public void onClick(int position);
    }

}
