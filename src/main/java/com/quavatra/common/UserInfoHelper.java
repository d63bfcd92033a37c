/*
 * Singleton login session for the app. It supplies the default avatar resource, either one set by
 * the caller or R.drawable.default_user_icon, and leaves the login and logout hooks empty. It also
 * shows a dialog telling a user they cannot post. That dialog appears for a logged-out user or for
 * a current user whose "forbidden" field is true.
 */
package com.quavatra.common;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.avos.avoscloud.AVUser;
import com.quavatra.base.BaseApplication;
import com.quavatra.base.login.LoginSession;
import com.quavatra.base.util.AppConfig;
import com.quavatra.forum.R;

public class UserInfoHelper extends LoginSession {
    /**
     * 0 means no override was set; getDefaultAvatarRes then falls back to the bundled icon.
     */
    private int avatarResId = 0;

    private static class InstanceHolder {
        private static UserInfoHelper instance;

        static {
            instance = new UserInfoHelper();
        }
    }

    private UserInfoHelper() {
    }

    public static UserInfoHelper getInstance() {
        return InstanceHolder.instance;
    }

    @Override
    public int getDefaultAvatarRes() {
        // For example, after setAvatarResId(0) the bundled default is returned again, because 0 is
        // treated as unset.
        return this.avatarResId == 0 ? R.drawable.default_user_icon : this.avatarResId;
    }

    public void setAvatarResId(int avatarResId) {
        this.avatarResId = avatarResId;
    }

    @Override
    public void onLoggedIn() {
    }

    @Override
    public void onLoggedOut() {
    }

    /**
     * Returns true when the dialog has been scheduled, so the caller can stop its action, and
     * false when the user may go on.
     */
    public boolean showForbiddenDialog(final Activity activity) {
        // isLoggedIn is checked first, so getCurrentUser is dereferenced only for a logged-in
        // user; a logged-out user sees the same banned-from-posting text.
        if (!isLoggedIn() || AVUser.getCurrentUser().getBoolean("forbidden")) {
            final Dialog beanDialog = new Dialog(activity, R.style.FullHeightDialog);
            beanDialog.setCanceledOnTouchOutside(true);
            View view = activity.getLayoutInflater().inflate(R.layout.login_guide_layout, null);
            ((TextView) view.findViewById(R.id.tip1)).setText("你可以通过用户反馈申请解封");
            ((TextView) view.findViewById(R.id.tip2)).setText("您的账号被禁止发言");
            beanDialog.setContentView(view);
            Button btnLogin = (Button) view.findViewById(R.id.login);
            btnLogin.setText("确定");
            btnLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    beanDialog.dismiss();
                }
            });
            // A tap anywhere on the root view also closes the dialog, just as the confirm button
            // does.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    beanDialog.dismiss();
                }
            });
            Window window = beanDialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.gravity = Gravity.CENTER;
            // The dialog fills the screen width, and its height keeps a 108:130 ratio, so 1080 px
            // wide gives 1300 px tall.
            lp.width = AppConfig.screenWidth;
            lp.height = (AppConfig.screenWidth * 130) / 108;
            beanDialog.onWindowAttributesChanged(lp);
            window.setWindowAnimations(R.style.PopdownAnimation);
            // The show is deferred by 200 and dropped if the activity is finishing by then, even
            // though this method has already returned true.
            BaseApplication.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!activity.isFinishing()) {
                        beanDialog.show();
                    }
                }
            }, 200);
            return true;
        }
        return false;
    }
}
