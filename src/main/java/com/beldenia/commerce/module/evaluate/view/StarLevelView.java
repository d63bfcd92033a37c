/*
 * Draws a five-star rating by clipping a yellow and a gray star strip at the same x, with the
 * yellow part covering level/5 of the width. setLevelWithAnimation sweeps that edge from the left
 * over 600 ms using a Scroller whose x runs 0 to 100 as a percentage, while computeScroll keeps
 * redrawing until the sweep ends. When editable, touches set a whole-star level and report it to
 * the listener.
 */
package com.beldenia.commerce.module.evaluate.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.beldenia.commerce.R;

public class StarLevelView extends View {

    public interface OnScoreChangeListener {
        public void onScoreChanged(int score);
    }

    /**
     * Shared by every instance and loaded lazily on the first draw.
     */
    public static BitmapDrawable filledStar, emptyStar;

    private float level;

    private Scroller scroller;
    private boolean editable = false;
    private OnScoreChangeListener scoreChangeListener;

    public StarLevelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
    }

    public void setScoreChangeListener(OnScoreChangeListener listener) {
        this.scoreChangeListener = listener;
    }

    /**
     * Clamps to 0..5 and notifies the listener, which touch input relies on; setLevelWithAnimation
     * keeps fractions and notifies no one.
     */
    public void setLevel(int level) {
        if(level < 0) level = 0;
        if(level > 5) level = 5;
        this.level = level;
        if (this.scoreChangeListener != null) {
            this.scoreChangeListener.onScoreChanged(level);
        }
        postInvalidate();
    }

    public void setLevelWithAnimation(float level) {
        if(level < 0) level = 0;
        if(level > 5) level = 5;
        this.level = level;
        // x moves from 0 to 100 in 600 ms, and onDraw scales the fill width by currX/100.
        scroller.startScroll(0, 0, 100, 0, 600);
        postInvalidate();
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // Keeps requesting frames while the sweep runs; after it ends, onDraw uses the unscaled
        // width.
        if (scroller.computeScrollOffset()) {
            postInvalidate();
        }
    }

    public float getLevel() {
        return this.level;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (StarLevelView.filledStar == null) {
            StarLevelView.filledStar = (BitmapDrawable) getContext().getResources().getDrawable(R.drawable.star_yellow);
        }
        if (StarLevelView.emptyStar == null) {
            StarLevelView.emptyStar = (BitmapDrawable) getContext().getResources().getDrawable(R.drawable.star_gray);
        }

        // Both strips span the whole view, so the clip alone decides where yellow ends and gray
        // begins.
        StarLevelView.filledStar.setBounds(0, 0, getWidth(), getHeight());
        StarLevelView.emptyStar.setBounds(0, 0, getWidth(), getHeight());

        canvas.save();
        if (scroller.computeScrollOffset()) {
            // Example: with width 200, level 4.5 and currX 50, the fill is clipped at 200*0.9*0.5
            // = 90.
            canvas.clipRect(0, 0, getWidth()*(level / 5)*scroller.getCurrX()/100, getHeight());
        }else{
            canvas.clipRect(0, 0, (int)(getWidth()*(level / 5)), getHeight());
        }
        StarLevelView.filledStar.draw(canvas);
        canvas.restore();

        canvas.save();
        if (scroller.computeScrollOffset()) {
            // Gray starts exactly where the fill ends, so the two strips never overlap.
            canvas.clipRect(getWidth()*(level / 5)*scroller.getCurrX()/100, 0, getWidth(), getHeight());
        }else {
            canvas.clipRect((int)(getWidth()*(level / 5)), 0, getWidth(), getHeight());
        }
        StarLevelView.emptyStar.draw(canvas);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!editable) return super.onTouchEvent(event);
        super.onTouchEvent(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE: {
                float x = event.getX();
                // Rounds to the nearest star: at width 500, x 370 gives 3.7+0.5 = 4.2, so level 4.
                // Points outside the view are clamped by setLevel.
                setLevel((int) (5 * x / getWidth() + 0.5f));
                break;
            }
        }
        // Returning true claims the gesture, so MOVE events keep arriving after DOWN.
        return true;
    }
}
