/*
 * An EditText that stops its parent from taking over touches while its own text can scroll, so
 * drags scroll the text rather than the surrounding container.
 */
package com.quavatra.forum.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * 可在内容过长时自行滚动的输入框：滚动时不让父布局抢走触摸事件。
 */
public class ScrollEditText extends EditText {

    public ScrollEditText(Context context) {
        super(context);
    }

    public ScrollEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (canScrollVertically(1) || canScrollVertically(-1)) {
            // The request is released on lift, so the parent handles the next gesture normally.
            getParent().requestDisallowInterceptTouchEvent(event.getAction() != MotionEvent.ACTION_UP);
        }
        return super.onTouchEvent(event);
    }
}
