/*
 * Tests setting and changing the gesture-lock password by feeding synthetic touch strokes into the
 * 3×3 lock view and reading its status text. Setting needs a pattern of at least four points drawn
 * twice the same way. Changing first asks for the old pattern, clears the stored one once it
 * matches, and then runs the same draw-twice check.
 */
package com.quavatra.bill.module.settings.password;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.quavatra.bill.BillMainActivity;
import com.quavatra.bill.R;
import com.quavatra.bill.module.settings.account.LedgerTesting;
import com.syd.oden.gesturelock.view.GestureLockState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetPasswordActivityTest {

    /** Draws through points 1-9 of the 3x3 lock, row by row. */
    private static void draw(SetPasswordActivity screen, int... points) {
        View lock = screen.findViewById(R.id.gesturelock);
        for (int i = 0; i < points.length; i++) {
            // Aims at the centre of a cell. For point 6, the column is (5 % 3 + 0.5) = 2.5 thirds
            // of the width and the row is (5 / 3 + 0.5) = 1.5 thirds of the height.
            float x = ((points[i] - 1) % 3 + 0.5f) * lock.getWidth() / 3;
            float y = ((points[i] - 1) / 3 + 0.5f) * lock.getHeight() / 3;
            // The first point presses down and later points move across. After the last point an
            // ACTION_UP ends the stroke, which is what makes the lock check it.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            lock.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
            if (i == points.length - 1) {
                lock.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
    }

    private static String state(SetPasswordActivity screen) {
        return ((TextView) screen.findViewById(R.id.tv_state)).getText().toString();
    }

    @Test
    public void patternDrawnTwiceBecomesThePassword() {
        BillMainActivity main = LedgerTesting.start();
        SetPasswordActivity screen = LedgerTesting.openFromSettings(main, R.id.layoutPassword, SetPasswordActivity.class);
        assertEquals("绘制手势密码", state(screen));

        draw(screen, 1, 2, 3);
        // Three points are too few, and the status asks for at least four.
        assertEquals("最少连接4个点，请重新输入!", state(screen));
        draw(screen, 1, 2, 3, 6);
        assertEquals("再次绘制手势密码", state(screen));
        // The same four points a second time confirm the pattern: the success toast appears, the
        // screen finishes and a password is set.
        draw(screen, 1, 2, 3, 6);
        LedgerTesting.idle();

        assertEquals("密码设置成功!", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        assertTrue(GestureLockState.isPasswordSet(screen));
    }

    @Test
    public void changingAsksForTheOldPatternFirst() {
        BillMainActivity main = LedgerTesting.start();
        SetPasswordActivity first = LedgerTesting.openFromSettings(main, R.id.layoutPassword, SetPasswordActivity.class);
        draw(first, 1, 5, 9, 8);
        draw(first, 1, 5, 9, 8);
        // A password now exists, so reopening the screen starts by asking for the old pattern.
        SetPasswordActivity screen = LedgerTesting.openFromSettings(main, R.id.layoutPassword, SetPasswordActivity.class);
        assertEquals("请输入原手势密码", state(screen));

        draw(screen, 1, 2, 3, 6);
        assertEquals("手势密码错误", state(screen));
        draw(screen, 1, 5, 9, 8);
        // Once the old pattern matches, the stored password is cleared while a new one is drawn.
        assertFalse(GestureLockState.isPasswordSet(screen));
        draw(screen, 7, 8, 9, 6);
        // A second stroke that differs from the first is rejected with the mismatch message.
        draw(screen, 7, 8, 9, 5);
        assertEquals("与上一次绘制不一致，请重新绘制", state(screen));
    }
}
