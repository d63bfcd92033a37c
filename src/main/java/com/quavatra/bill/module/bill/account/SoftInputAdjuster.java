/*
 * Lifts a view above the soft keyboard by setting its bottom margin to the height the visible
 * window frame has lost. attach puts the window in resize mode and registers a layout listener on
 * the decor view. Every layout pass then recomputes the margin from the tallest frame bottom seen
 * so far.
 */
package com.quavatra.bill.module.bill.account;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.quavatra.base.util.UiUtil;

public class SoftInputAdjuster {
    private Activity activity;
    private View decorView;
    private View inputTarget;
    /**
     * Largest visible-frame bottom observed, taken as the bottom with no keyboard shown.
     */
    private int maxBottom = 0;
    private int keyboardHeight = 0;

    public SoftInputAdjuster(Activity activity, View inputTarget) {
        this.activity = activity;
        this.decorView = activity.getWindow().getDecorView();
        this.inputTarget = inputTarget;
    }

    public void attach() {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Rect r = new Rect();
            decorView.getWindowVisibleDisplayFrame(r);

            if (maxBottom < r.bottom) {
                maxBottom = r.bottom;
            }

            int b = maxBottom - r.bottom;

            // When Build has a hasSmartBar method, a gap under 100dp is stored as a fixed bar
            // height and subtracted. At 2x density, a 120px gap is stored and gives 0, and a later
            // 900px gap gives 780.
            if (hasSmartBar()) {
                if (b < UiUtil.dpToPx(100.0F)) {
                    keyboardHeight = b;
                }
                b -= keyboardHeight;
            }

            if (b < 0) b = 0;

            // The target must sit in a RelativeLayout for this cast to hold.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) inputTarget.getLayoutParams();
            if (b != 0) {
                // Layout is only requested when the margin changes.
                if (params.bottomMargin != b) {
                    params.setMargins(0, 0, 0, b);
                    inputTarget.requestLayout();
                }
            } else {
                if (params.bottomMargin != 0) {
                    params.setMargins(0, 0, 0, 0);
                    inputTarget.requestLayout();
                }
            }
        }
    };

    public static boolean hasSmartBar() {
        try {
            return Build.class.getMethod("hasSmartBar") != null;
        } catch (Exception e) {
            return false;
        }
    }
}
