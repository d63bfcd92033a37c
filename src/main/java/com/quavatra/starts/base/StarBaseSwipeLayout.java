/*
 * Frame layout that lets its content be dragged to the right and either snaps back or slides fully
 * off-screen. onInterceptTouchEvent decides from the first movement whether a gesture is
 * horizontal and claims it; onTouchEvent then moves the content with scrollTo while the finger
 * drags. On release, trackMovement adds the drag to offsetX and settleScroll starts a Scroller
 * toward 0 or the full width. computeScroll applies each animation step and tells the listener
 * once the content reaches the full width. offsetX, downX and the VelocityTracker are shared by
 * all these steps.
 */
package com.quavatra.starts.base;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.widget.FrameLayout;
import android.widget.Scroller;

public class StarBaseSwipeLayout extends FrameLayout {

    private Scroller scroller;
    /**
     * Accumulated horizontal offset of the content in pixels, positive to the right; it is applied
     * as scrollTo(-offsetX).
     */
    private float offsetX;
    private float downX;
    private VelocityTracker velocityTracker;
    private int startX = 0;
    private int width;
    private int duration = 500;
    /**
     * 0 while no swipe is claimed, 1 once a horizontal drag or an unfinished animation is in
     * progress.
     */
    private int isSwiping = 0;
    private float downY = 0;
    private int scrollX;
    /**
     * 0 while undecided in the current gesture, 1 once the gesture is judged vertical; reset on
     * every ACTION_DOWN.
     */
    private int scrollDirection;

    public StarBaseSwipeLayout(Context context) {
        super(context);
        this.scroller = new Scroller(context);
    }

    private SlidePositionListener slideListener;

    public void setSlidePositionListener(SlidePositionListener listener) {
        this.slideListener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        this.width = getWidth();

        // startX defaults to the full width, so downX < startX holds for touch coordinates
        // inside the view.
        if (startX == 0) {
            startX = width;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are consumed and ignored while a settle animation is still running.
        if (scroller.computeScrollOffset()) {
            return true;
        }
        if (this.velocityTracker == null) {
            this.velocityTracker = VelocityTracker.obtain();
        }
        this.velocityTracker.addMovement(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.downX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
                this.trackMovement(event);
                break;
            case MotionEvent.ACTION_MOVE:
                //为当前视图过滤掉非此视图中需要进行程序边缘左侧滑动关闭处理的操作
                //此处downX一定不为0
                if (downX < startX) {
                    // With offsetX 0, downX 100 and x 250, scrollX is -150, shifting the content
                    // 150 px right; a leftward drag gives a positive value, clamped to 0.
                    scrollX = -(int) (offsetX + (event.getX() - downX));
                    if (scrollX > 0) scrollX = 0;
                    scrollTo(scrollX, 0);
                }
                break;
        }

        //为当前视图传递需要进行边缘左侧滑动关闭处理的操作
        if (downX > startX) {
            return super.onTouchEvent(event);
        } else {
            return true;
        }
    }

    /**
     * The velocity is in pixels per second. A fling faster than 600 to the right targets the full
     * width, faster than 600 to the left targets 0; otherwise position decides, e.g. with width
     * 1080 an offset of 600 is past 540 and slides off, while 400 snaps back.
     */
    private void settleScroll() {
        float xVel = 0;
        if (velocityTracker != null) {
            velocityTracker.computeCurrentVelocity(1000);
            xVel = (int) velocityTracker.getXVelocity();
            if (this.velocityTracker != null) {
                this.velocityTracker.recycle();
                this.velocityTracker = null;
            }
        }

        scroller.abortAnimation();
        int pos;
        if (xVel > 600) {
            pos = width;
        } else if (xVel < -600) {
            pos = 0;
        } else if (Math.abs(offsetX % width) < width / 2) {
            pos = 0;
        } else {
            pos = width;
        }

        // startScroll takes a distance as its fourth argument, so setFinalX then pins the end
        // point at pos itself.
        scroller.startScroll((int) offsetX, 0, pos, 0, duration);
        scroller.setFinalX(pos);
        postInvalidate();
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        if (this.scroller.computeScrollOffset()) {
            offsetX = scroller.getCurrX();
            // Reaching the full width means the content has slid completely off, which triggers
            // the listener with direction 0.
            if (offsetX == scroller.getFinalX() && offsetX == width) {
                if (slideListener != null) {
                    slideListener.onSlideFinished(0);
                }
            }
            scrollTo((int) -offsetX, 0);
            postInvalidate();
        }
    }

    public Scroller getScroller() {
        return scroller;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // Once a swipe is claimed in the handled area, later moves go straight to onTouchEvent
        // without further checks.
        if (action == MotionEvent.ACTION_MOVE && isSwiping != 0 && (downX < startX)) {
            return true;
        }

        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        float curX = event.getX();
        float curY = event.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downX = curX;
                downY = curY;
                // Touching down while the scroller is still animating counts as swiping at once.
                isSwiping = scroller.isFinished() ? 0 : 1;
                scrollDirection = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                int dx = (int) Math.abs(downX - curX);
                int dy = (int) Math.abs(downY - curY);
                if (dx == 0 && dy == 0) {
                    return super.onInterceptTouchEvent(event);
                }

                // Movements under 10 px on both axes are too small to classify and are left to the
                // children.
                if (dx < 10 && dy < 10) {
                    return super.onInterceptTouchEvent(event);
                }

                // 横向移动且未判定为纵向滑动时开始拦截
                if (dx >= dy && scrollDirection != 1) {
                    if (isSwiping == 0) {
                        isSwiping = 1;
                    }
                    break;
                }

                // Once marked vertical, the gesture stays vertical until the next ACTION_DOWN,
                // even if it later turns horizontal.
                if (scrollDirection == 0) {
                    scrollDirection = 1;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The tracker is recycled before trackMovement, so the settle that follows sees
                // zero velocity and chooses by distance alone.
                isSwiping = 0;
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                trackMovement(event);
                break;
        }

        //为当前视图传递需要进行边缘左侧滑动关闭处理的操作
        if (downX > startX) {
            return super.onInterceptTouchEvent(event);
        } else {
            // Children keep the touch stream until a horizontal swipe has been detected.
            return isSwiping == 0 ? false : true;
        }
    }

    private void trackMovement(MotionEvent ev) {
        //为当前视图过滤掉非此视图中需要进行程序边缘左侧滑动关闭处理的操作
        if (downX > startX) {
            return;
        }
        // Adds the drag distance of the gesture that just ended; settleScroll then animates from
        // this new offset.
        offsetX += (ev.getX() - downX);
        settleScroll();
    }

}
