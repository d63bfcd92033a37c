/*
 * Decides whether an action that needs a signed-in user may go ahead, and if not, shows a centered
 * login prompt dialog whose button starts the application's login flow. requireLogin returns false
 * when the user is logged in and either has a loginType without "qq" or has stored QQ registration
 * JSON whose "code" differs from the single value it checks. Every other path, including a parse
 * failure, builds the dialog, schedules it and returns true. The caller's StatusCallback hears the
 * login result only after the user taps the dialog button and the login flow reports back.
 */
package com.quavatra.answer;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.avos.avoscloud.AVUser;
import com.quavatra.base.BaseApplication;
import com.quavatra.base.listener.StatusCallback;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.AppHelper;
import com.quavatra.common.UserInfoHelper;
import com.quavatra.forum.R;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginGuard {

    /**
     * 判断当前用户的登陆状态
     * 登录时查看是否是qq登录且用户身份是否已经完善
     *
     * @return true 前置条件未满足，停止操作
     */
    public static boolean requireLogin(final Activity activity, final StatusCallback callback) {
        // Default tip for a user who is not logged in; later branches replace it only for a
        // logged-in user whose identity is incomplete.
        String tip = "您还没有登录,请先登录";
        if (UserInfoHelper.getInstance().isLoggedIn()) {
            String loginType = AVUser.getCurrentUser().getString("loginType");
            if (TextUtils.isEmpty(loginType)) {
                tip = "您的用户身份尚未完善，请退出重新登录";
            } else {
                // A login type without "qq" counts as complete, so the caller may proceed.
                if (!loginType.contains("qq")) {
                    return false;
                }
                //判断用户账号是否已经完善
                String regInfo = AppHelper.getString("qq_json_result");
                // A null or malformed stored string throws JSONException. The catch then leaves
                // the tip at its default text and execution falls through to show the dialog.
                try {
                    JSONObject json = new JSONObject(regInfo);
                    // Only this exact code value marks the QQ account as incomplete; a missing or
                    // different code lets the action proceed.
                    if (!json.has("code") || !json.getString("code").equals("100030")) {
                        return false;
                    }
                    //用户尚未登陆完成 重新登陆
                    tip = "您的用户身份尚未完善，请退出重新登录";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        final Dialog dialog = new Dialog(activity, R.style.FullHeightDialog);
        dialog.setCanceledOnTouchOutside(true);
        LayoutInflater inflater = activity.getLayoutInflater();
        View content = inflater.inflate(R.layout.login_guide_layout, null);
        ((TextView) content.findViewById(R.id.tip1)).setText("小伙伴们都已经登录咯");
        ((TextView) content.findViewById(R.id.tip2)).setText(tip);
        dialog.setContentView(content);
        Button button = (Button) content.findViewById(R.id.login);
        button.setText("确定");
        // The confirm button dismisses the prompt and starts login. The inner callback hides the
        // loading indicator when the host is a BaseSwipeBackActivity, then passes loginType and
        // result unchanged to the caller's callback, if one was given.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                BaseApplication.instance.initLogin(activity, new StatusCallback() {
                    @Override
                    public void onStatus(String loginType, int result) {
                        if (activity instanceof BaseSwipeBackActivity) {
                            ((BaseSwipeBackActivity) activity).hideLoading();
                        }
                        if (callback != null) {
                            callback.onStatus(loginType, result);
                        }
                    }
                });
            }
        });
        // Tapping the content area closes the prompt without starting login.
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        final Window win = dialog.getWindow();
        WindowManager.LayoutParams params = win.getAttributes();
        params.gravity = Gravity.CENTER;
        params.width = AppConfig.screenWidth;
        // Height follows width at a 130:108 ratio with integer division. For example, a
        // 1080-pixel-wide screen gives 1080 * 130 / 108 = 1300 pixels.
        params.height = AppConfig.screenWidth * 130 / 108;
        // Handing the edited attributes back to the dialog is what applies the new gravity and
        // size.
        dialog.onWindowAttributesChanged(params);
        win.setWindowAnimations(R.style.PopdownAnimation);
        // Showing is delayed by 200 ms and skipped if the activity is finishing when the delay
        // ends.
        BaseApplication.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!activity.isFinishing()) {
                    dialog.show();
                }
            }
        }, 200L);
        // True is returned at once, before the dialog appears, so callers must stop their action
        // now rather than wait for login.
        return true;
    }
}
