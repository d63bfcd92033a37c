/*
 * Rating view of up to five stars built by clipping a yellow star strip and a gray star strip at
 * the same edge, placed at level/5 of the width. Whole-star levels from setLevel are clamped and
 * reported to the listener; fractional levels from setLevelWithAnimation are clamped and revealed
 * over two seconds without a callback. Touch input changes the level only when editable is set.
 */
package com.quavatra.zl_stars.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.quavatra.starts.R;

/**
 * 星级 view
 *
 */
public class ZlStarLevelView extends View {
    /**
     * Shared by every instance and loaded on the first onDraw of any of them.
     */
    public static BitmapDrawable filledStar;
    public static BitmapDrawable emptyStar;
    private float level;
    private boolean editable = false;
    private ScoreChangeListener scoreChangeListener;
    private Scroller scroller;

    public ZlStarLevelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.scroller = new Scroller(context);
    }

    public void setScoreChangeListener(ScoreChangeListener scoreChangeListener) {
        this.scoreChangeListener = scoreChangeListener;
    }

    public void setLevel(int level) {
        if (level < 0) {
            level = 0;
        }
        if (level > 5) {
            level = 5;
        }
        this.level = level;
        if (scoreChangeListener != null) {
            scoreChangeListener.onScoreChanged(level);
        }
        postInvalidate();
    }

    /**
     * Values outside 0..5 are clamped; unlike setLevel, the listener is not called.
     */
    public void setLevelWithAnimation(float level) {
        if (level < 0) {
            level = 0;
        }
        if (level > 5) {
            level = 5;
        }
        this.level = level;
        // Progress runs from 0 to 100 in two seconds and scales the fill edge in onDraw.
        this.scroller.startScroll(0, 0, 100, 0, 2000);
        postInvalidate();
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        if (this.scroller.computeScrollOffset()) {
            postInvalidate();
        }
    }

    public float getLevel() {
        return level;
    }

    public void setEditable(boolean flag) {
        this.editable = flag;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (filledStar == null) {
            filledStar = (BitmapDrawable) getContext().getResources().getDrawable(R.drawable.zlstar_yellow);
        }
        if (emptyStar == null) {
            emptyStar = (BitmapDrawable) getContext().getResources().getDrawable(R.drawable.zlstar_gray);
        }

        filledStar.setBounds(0, 0, getWidth(), getHeight());
        emptyStar.setBounds(0, 0, getWidth(), getHeight());

        canvas.save();
        if (scroller.computeScrollOffset()) {
            // With width 400, level 2.5 and progress 20, the edge is 400 × 0.5 × 0.2 = 40 px.
            canvas.clipRect(0, 0, getWidth() * (level / 5) * scroller.getCurrX() / 100f, getHeight());
        } else {
            // Without animation, level 4 on a 400 px view fills exactly the first 320 px.
            canvas.clipRect(0, 0, (int) (getWidth() * (level / 5f)), getHeight());
        }
        filledStar.draw(canvas);
        canvas.restore();

        canvas.save();
        if (scroller.computeScrollOffset()) {
            // The gray strip starts at the same edge as the yellow one, so together they cover the
            // full width.
            canvas.clipRect(getWidth() * (level / 5) * scroller.getCurrX() / 100f, 0, getWidth(), getHeight());
        } else {
            canvas.clipRect((int) (getWidth() * (level / 5f)), 0, getWidth(), getHeight());
        }
        emptyStar.draw(canvas);
        canvas.restore();
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!editable) {
            return super.onTouchEvent(event);
        }

        // The event is always consumed while editable, whatever the superclass returns.
        super.onTouchEvent(event);
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            // Rounds the touch position to the nearest whole star: x 130 of 400 gives 2.125 and
            // sets 2, while x 150 gives 2.375 and also sets 2.
            setLevel((int) ((event.getX() * 5) / getWidth() + 0.5f));
        }
        return true;
    }

    public interface ScoreChangeListener {
        void onScoreChanged(int level);
    }
}
