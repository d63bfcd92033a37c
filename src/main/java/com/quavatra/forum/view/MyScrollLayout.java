/*
 * Lays its children side by side, one full width each, and pages between them by moving the
 * container's scroll offset. Touches are taken from the children only once a drag passes the
 * platform touch slop. The drag then moves the offset with the finger. On release the offset snaps
 * to the next, previous or same page, and every snap reports the page index to the listener.
 */
package com.quavatra.forum.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.quavatra.base.listener.ProgressCallback2;

/**
 * 横向分页容器：每个子控件占满一屏，左右滑动翻页。
 */
public class MyScrollLayout extends ViewGroup {
    private int currentScreen = 0;
    private ProgressCallback2 pageChangeListener;
    private float downX;
    /**
     * Minimum horizontal travel, in pixels, before a touch counts as a page drag.
     */
    private int touchSlop;

    public MyScrollLayout(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            // Each child gets the container's own specs, so every page is measured to the
            // container's full size.
            getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Child i spans i*width to (i+1)*width: with width 1080 the third child sits at 2160
            // to 3240.
            child.layout(i * width, 0, (i + 1) * width, b - t);
        }
        // Re-applies the offset after a resize so the current page stays in view.
        scrollTo(currentScreen * width, 0);
    }

    public void setScreen(int screen) {
        if (getChildCount() == 0) {
            return;
        }
        // Clamps into range: with 3 children, 5 becomes 2 and -1 becomes 0.
        currentScreen = Math.max(0, Math.min(screen, getChildCount() - 1));
        scrollTo(currentScreen * getWidth(), 0);
        // The listener fires on every call, even when the page does not change, such as a snap
        // back.
        if (pageChangeListener != null) {
            pageChangeListener.onProgress(currentScreen);
        }
    }

    public int getCurrentScreen() {
        return currentScreen;
    }

    public void setOnPageChangeListener(ProgressCallback2 listener) {
        this.pageChangeListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
        }
        // Only a move farther than the slop is intercepted, so taps and short moves still reach
        // the children.
        return ev.getAction() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - downX) > touchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // dx is measured from the down point, which is recorded here or in onInterceptTouchEvent
        // when the gesture was taken over mid-way.
        float dx = event.getX() - downX;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                return true;
            case MotionEvent.ACTION_MOVE:
                // The offset follows the finger: on page 1 with width 1080, a dx of -200 gives
                // scrollX 1280.
                scrollTo((int) (currentScreen * getWidth() - dx), 0);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A release past a quarter width flips the page, so width 1080 needs more than 270
                // pixels; shorter drags snap back.
                if (dx < -getWidth() / 4) {
                    setScreen(currentScreen + 1);
                } else if (dx > getWidth() / 4) {
                    setScreen(currentScreen - 1);
                } else {
                    setScreen(currentScreen);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
