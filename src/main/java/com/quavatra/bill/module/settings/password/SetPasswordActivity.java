/*
 * Screen for setting, changing and clearing a gesture-pattern password drawn on a
 * GestureLockViewGroup. When a password is already stored, onCreate switches to a verify step. In
 * that step a matched gesture removes the stored password and clears the pad so that a new one can
 * be drawn. The setting listener takes a new password in two passes: a first pattern of at least
 * four points, then a matching repeat, after which the activity closes. Each listener recolors and
 * rewords the status text to show the current step.
 */
package com.quavatra.bill.module.settings.password;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.ToastUtil;
import com.quavatra.bill.AppContext;
import com.quavatra.bill.R;
import com.syd.oden.gesturelock.view.GestureLockState;
import com.syd.oden.gesturelock.view.GestureLockViewGroup;
import com.syd.oden.gesturelock.view.listener.GestureEventListener;
import com.syd.oden.gesturelock.view.listener.GesturePasswordSettingListener;
import com.syd.oden.gesturelock.view.listener.GestureUnmatchedExceedListener;

public class SetPasswordActivity extends BaseSwipeBackActivity implements View.OnClickListener {
    private TextView stateText;
    private TextView resetText;
    private ImageView backImage;
    private GestureLockViewGroup gestureLock;

    /**
     * Opaque dark grey used for neutral prompts; errors switch the text to red.
     */
    private int normalColor = 0xff666666;

    /**
     * True while the old pattern must be confirmed; the first matched gesture clears it.
     */
    private boolean resetting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_password);

        stateText = (TextView) findViewById(R.id.tv_state);
        resetText = (TextView) findViewById(R.id.tv_reset);
        backImage = (ImageView) findViewById(R.id.imgBack);
        backImage.setOnClickListener(this);
        resetText.setOnClickListener(this);

        initGestureLock();
        // Shows the draw prompt only when no password is stored; otherwise promptOldPassword sets
        // the text next.
        showDrawHint();  //提示绘制解锁图案
        if (GestureLockState.isPasswordSet(this)) {
            promptOldPassword();
        }
    }

    void promptOldPassword(){
        resetting = true;
        stateText.setTextColor(normalColor);
        stateText.setText("请输入原手势密码");
        // The pad is cleared after a 100 ms delay posted through AppContext rather than at once.
        AppContext.postDelayed(new Runnable() {
            @Override
            public void run() {
                gestureLock.resetView();
            }
        }, 100);
    }

    private void initGestureLock() {
        gestureLock = (GestureLockViewGroup) findViewById(R.id.gesturelock);
        initGestureListener();
        initSettingListener();
        initExceedListener();
    }

    private void initGestureListener() {
        gestureLock.setGestureEventListener(new GestureEventListener() {

            @Override
            public void onGestureEvent(boolean matched) {
                // A mismatch only reports the error here; the limit on failures is handled by the
                // exceed listener.
                if (!matched){
                    stateText.setTextColor(Color.RED);
                    stateText.setText("手势密码错误");
                }else {
                    // In the verify step a correct old pattern wipes the stored password, so the
                    // next drawing is taken as the new password.
                    if(resetting) {
                        resetting = false;
                        ToastUtil.showShortToast("请重新绘制手势密码");
                        resetGesture();
                    }else{
                        stateText.setTextColor(normalColor);
                        stateText.setText("手势密码正确");
                    }
                }
            }
        });
    }

    private void initSettingListener() {
        gestureLock.setGesturePasswordSettingListener(new GesturePasswordSettingListener() {

            @Override
            public boolean onFirstInputComplete(int count) {
                boolean result = false;
                // count is the number of points joined: 3 points is rejected and 4 is accepted.
                // The result is returned to the view.
                if (count > 3) {
                    result = true;
                    stateText.setTextColor(normalColor);
                    stateText.setText("再次绘制手势密码");
                } else {
                    stateText.setTextColor(Color.RED);
                    stateText.setText("最少连接4个点，请重新输入!");
                }
                return result;
            }

            @Override
            public void onSuccess() {
                stateText.setTextColor(normalColor);
                ToastUtil.showShortToast("密码设置成功!");
                stateText.setText("请输入手势密码解锁!");
                // The activity closes once the repeat matches the first drawing.
                finish();
            }

            @Override
            public void onFail() {
                stateText.setTextColor(Color.RED);
                stateText.setText("与上一次绘制不一致，请重新绘制");
            }
        });

    }

    private void initExceedListener() {
        // A limit of 3 unmatched attempts is handed to the view; this callback only shows a
        // message.
        gestureLock.setGestureUnmatchedExceedListener(3, new GestureUnmatchedExceedListener() {

            @Override
            public void onUnmatchedExceedBoundary() {
                stateText.setTextColor(Color.RED);
                stateText.setText("错误次数过多，请稍后再试!");
            }
        });
    }

    /**
     * 提示绘制解锁图案
     */
    private void showDrawHint() {
        if (!gestureLock.isSetPassword()) {
            stateText.setTextColor(normalColor);
            stateText.setText("绘制手势密码");
        }
    }

    /**
     * Removes the password before showDrawHint so that it finds none and shows the draw prompt,
     * then clears the pad.
     */
    private void resetGesture(){
        gestureLock.removePassword();
        showDrawHint();
        gestureLock.resetView();
    }

    @Override
    public void onClick(View v) {
        if (v == backImage) {
            finish();
        }else if(v == resetText){
            // Uses the same clearing path that runs after a verified old pattern.
            resetGesture();
            ToastUtil.showShortToast("密码已清除");
        }
    }
}
