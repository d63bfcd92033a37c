/*
 * Keyboard view that draws two key codes itself on top of the standard rendering. Key -3525 gets a
 * skin-coloured block with a centred white label, and key -5 gets a white block with a back icon.
 * onTouchEvent stores the latest touch point and redraws on every event, so onDraw can lighten
 * whichever of those keys lies under the finger.
 */
package com.quavatra.bill.module.bill.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.quavatra.base.util.UiUtil;
import com.quavatra.bill.R;
import com.zhy.changeskin.SkinManager;

import java.util.List;

public class NumberKeyBoard extends KeyboardView {
    public NumberKeyBoard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Coordinates of the current touch. They are set to -1 when the touch ends, so no custom key
     * is drawn as pressed.
     */
    private float touchX;
    private float touchY;

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Keyboard keyboard = this.getKeyboard();
        if (keyboard == null) {
            return;
        }
        List<Keyboard.Key> keys = keyboard.getKeys();
        if (keys != null && keys.size() > 0) {
            Paint paint = new Paint();
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
            paint.setAntiAlias(true);
            for (Keyboard.Key key : keys) {
                // Paints white first, then the skin's title_bg_color on top. At alpha 0x88 while
                // touched, the white shows through and the key looks lighter.
                if (key.codes[0] == -3525) {
                    RectF bound = new RectF(key.x, key.y, key.x + key.width, key.y + key.height);
                    paint.setColor(0xffffffff);
                    canvas.drawRect(bound, paint);
                    paint.setColor(SkinManager.getInstance().getResourceManager().getColor("title_bg_color"));
                    if (this.isInTouchMode() && bound.contains(touchX, touchY)) {
                        paint.setAlpha(0x88);
                    } else {
                        paint.setAlpha(0xff);
                    }
                    canvas.drawRect(bound, paint);
                    paint.setAlpha(0xff);
                    paint.setColor(0xffffffff);
                    paint.setAntiAlias(true);
                    paint.setFakeBoldText(true);
                    paint.setTextSize(UiUtil.dpToPx(20));
                    Paint.FontMetrics m = paint.getFontMetrics();
                    // Puts the text baseline so the glyphs are vertically centred. For example,
                    // top = -20 and bottom = 5 give y = centerY + 10 - 2.5, truncated to an int.
                    int y = (int)((bound.centerY() - m.top/2 - m.bottom/2));
                    canvas.drawText(key.label.toString(), bound.centerX(), y, paint);
                    continue;
                }
                // A pressed key turns light grey instead of white. The icon sits in a 20dp square
                // (halfWidth 10dp on each side) centred on the key.
                if (key.codes[0] == -5) {
                    Rect bound = new Rect(key.x, key.y, key.x + key.width, key.y + key.height);
                    if (isInTouchMode() && bound.contains((int)touchX, (int)touchY)) {
                        paint.setColor(0xfff0f0f0);
                    } else {
                        paint.setColor(getContext().getResources().getColor(R.color.white));
                    }
                    canvas.drawRect(bound, paint);
                    int halfWidth = UiUtil.dpToPx(10);
                    Rect r = new Rect(bound.centerX() - halfWidth, bound.centerY() - halfWidth,
                            bound.centerX() + halfWidth, bound.centerY() + halfWidth);
                    Drawable drawable = getResources().getDrawable(R.drawable.keyboard_back);
                    drawable.setBounds(r);
                    drawable.draw(canvas);
                }
            }
        }
    }

    public boolean onTouchEvent(MotionEvent me) {
        touchX = me.getX();
        touchY = me.getY();
        // Clearing the point on up, cancel or outside removes the pressed look once the finger
        // lifts.
        if (me.getAction() == MotionEvent.ACTION_CANCEL || me.getAction() == MotionEvent.ACTION_UP
                || me.getAction() == MotionEvent.ACTION_OUTSIDE) {
            touchX = -1;
            touchY = -1;
        }
        // Every touch event triggers a redraw so the highlight follows the finger before the base
        // class handles the event.
        invalidate();
        return super.onTouchEvent(me);
    }
}
