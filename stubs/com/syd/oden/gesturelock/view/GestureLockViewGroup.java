// Stand-in for the gesturelock library (com.syd.oden.gesturelock, not served): a 3x3 pattern lock.
// The finger joins the points it passes over; a pattern is the list of point numbers 1-9. With no
// password set, a pattern drawn twice alike becomes the password; otherwise it is checked.
package com.syd.oden.gesturelock.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.syd.oden.gesturelock.view.listener.GestureEventListener;
import com.syd.oden.gesturelock.view.listener.GesturePasswordSettingListener;
import com.syd.oden.gesturelock.view.listener.GestureUnmatchedExceedListener;

import java.util.ArrayList;
import java.util.List;

public class GestureLockViewGroup extends ViewGroup {

    private final List<Integer> path = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String firstInput;
    private int unmatchedCount;
    private int unmatchedLimit = 5;

    private GestureEventListener eventListener;
    private GesturePasswordSettingListener settingListener;
    private GestureUnmatchedExceedListener exceedListener;

    public GestureLockViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public void setGestureEventListener(GestureEventListener listener) {
        eventListener = listener;
    }

    public void setGesturePasswordSettingListener(GesturePasswordSettingListener listener) {
        settingListener = listener;
    }

    public void setGestureUnmatchedExceedListener(int limit, GestureUnmatchedExceedListener listener) {
        unmatchedLimit = limit;
        exceedListener = listener;
    }

    public boolean isSetPassword() {
        return GestureLockState.isPasswordSet(getContext());
    }

    public void removePassword() {
        GestureLockState.setPassword(getContext(), "");
        firstInput = null;
        unmatchedCount = 0;
    }

    public void resetView() {
        path.clear();
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    /** Point 1-9 under (x, y), or 0 when between points. */
    private int pointAt(float x, float y) {
        float cw = getWidth() / 3f, ch = getHeight() / 3f;
        int col = (int) (x / cw), row = (int) (y / ch);
        if (col < 0 || col > 2 || row < 0 || row > 2) {
            return 0;
        }
        float dx = x - (col + 0.5f) * cw, dy = y - (row + 0.5f) * ch;
        float r = Math.min(cw, ch) / 3f;
        return dx * dx + dy * dy <= r * r ? row * 3 + col + 1 : 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                path.clear();
            case MotionEvent.ACTION_MOVE:
                int p = pointAt(event.getX(), event.getY());
                if (p != 0 && !path.contains(p)) {
                    path.add(p);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!path.isEmpty()) {
                    onPatternDone(path.toString());
                }
                break;
        }
        invalidate();
        return true;
    }

    private void onPatternDone(String pattern) {
        if (isSetPassword()) {
            boolean matched = pattern.equals(GestureLockState.getPassword(getContext()));
            unmatchedCount = matched ? 0 : unmatchedCount + 1;
            if (eventListener != null) {
                eventListener.onGestureEvent(matched);
            }
            if (!matched && unmatchedCount >= unmatchedLimit && exceedListener != null) {
                exceedListener.onUnmatchedExceedBoundary();
            }
        } else if (firstInput == null) {
            if (settingListener == null || settingListener.onFirstInputComplete(path.size())) {
                firstInput = pattern;
            }
        } else if (firstInput.equals(pattern)) {
            GestureLockState.setPassword(getContext(), pattern);
            firstInput = null;
            if (settingListener != null) {
                settingListener.onSuccess();
            }
        } else {
            firstInput = null;
            if (settingListener != null) {
                settingListener.onFail();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cw = getWidth() / 3f, ch = getHeight() / 3f;
        float r = Math.min(cw, ch) / 3f;
        for (int i = 1; i <= 9; i++) {
            paint.setColor(path.contains(i) ? Color.rgb(63, 127, 208) : Color.LTGRAY);
            canvas.drawCircle(((i - 1) % 3 + 0.5f) * cw, ((i - 1) / 3 + 0.5f) * ch, r, paint);
        }
        paint.setColor(Color.rgb(63, 127, 208));
        paint.setStrokeWidth(6);
        for (int i = 1; i < path.size(); i++) {
            int a = path.get(i - 1) - 1, b = path.get(i) - 1;
            canvas.drawLine((a % 3 + 0.5f) * cw, (a / 3 + 0.5f) * ch, (b % 3 + 0.5f) * cw, (b / 3 + 0.5f) * ch, paint);
        }
    }
}
