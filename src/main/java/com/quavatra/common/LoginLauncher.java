/*
 * Shows phone-verification dialogs: the user enters a number, requests an SMS code through
 * AnswerRemote.sendVerifyCode, and the rCode field of the JSON reply is kept in smsCode. The code
 * the user types is then compared with that stored value. A Handler runs a 60-second countdown on
 * the request button between requests. The singleton shares btnSmsCode, smsCode, smsPhone and
 * countdown across both dialogs, so each newly opened dialog takes over that state.
 * showVerifyDialog reports success to a callback, while showBindDialog binds the number to the
 * account through UserInfoHelper.
 */
package com.quavatra.common;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.answer.data.AnswerRemote;
import com.quavatra.base.BaseApplication;
import com.quavatra.base.listener.DebouncedClickListener;
import com.quavatra.base.listener.ResultCallback;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.AppHelper;
import com.quavatra.base.util.ToastUtil;
import com.quavatra.base.util.UiUtil;
import com.quavatra.forum.R;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginLauncher {
    private Button btnSmsCode;
    /**
     * Seconds left before another code may be requested; message 2 resets it to 60.
     */
    private int countdown = 60;
    // what 1: one second of the countdown passed; what 2: the code request was answered
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Each message 1 takes one second off and reschedules itself after 1000 ms, so
                    // 60 reaches 0 after about a minute; at 0 the label is restored and the button
                    // is re-enabled.
                    if (LoginLauncher.this.countdown > 0) {
                        LoginLauncher.this.countdown = LoginLauncher.this.countdown - 1;
                        LoginLauncher.this.btnSmsCode.setText(LoginLauncher.this.countdown + "s");
                        LoginLauncher.this.handler.sendEmptyMessageDelayed(1, 1000);
                        return;
                    }
                    LoginLauncher.this.btnSmsCode.setText("获取验证码");
                    LoginLauncher.this.btnSmsCode.setEnabled(true);
                    return;
                case 2:
                    // msg.obj is the smsCode captured when the reply arrived, and only a
                    // four-character code counts as sent; an empty code, whether from a missing
                    // rCode or bad JSON, has length 0 and shows the failure toast. The countdown
                    // still restarts either way.
                    if (msg.obj.toString().length() != 4) {
                        ToastUtil.showShortToast("短信验证码发送失败，请稍后再试");
                    }
                    // Dropping any pending tick first keeps a single countdown chain; otherwise
                    // two chains would each subtract a second per second.
                    removeMessages(1);
                    LoginLauncher.this.countdown = 60;
                    LoginLauncher.this.btnSmsCode.setEnabled(false);
                    LoginLauncher.this.btnSmsCode.setText(LoginLauncher.this.countdown + "s");
                    LoginLauncher.this.handler.sendEmptyMessageDelayed(1, 1000);
                    return;
                default:
                    return;
            }
        }
    };
    /**
     * Empty means no code has been received. The login handlers reject an empty typed code before
     * comparing, so an empty smsCode can never match.
     */
    private String smsCode = "";
    /**
     * The number the last answered request was for; it is not cleared when a dialog opens.
     */
    private String smsPhone = "";

    /**
     * The instance is created when InstanceHolder is first initialised, which happens on the first
     * getInstance call, and the JVM guarantees that initialisation runs once.
     */
    private static class InstanceHolder {
        private static LoginLauncher instance;

        static {
            instance = new LoginLauncher();
        }
    }

    private LoginLauncher() {
    }

    public static LoginLauncher getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Always returns true; the dialog itself appears only after the deferred show below.
     */
    public boolean showVerifyDialog(final Activity activity, final ResultCallback callback) {
        // Clearing the code means a code received for an earlier dialog cannot unlock this one.
        this.smsCode = "";
        final Dialog dialog = new Dialog(activity, R.style.FullHeightDialog);
        dialog.setCanceledOnTouchOutside(true);
        View view = LayoutInflater.from(activity).inflate(R.layout.view_bind_phone, null);
        final EditText etPhone = (EditText) view.findViewById(R.id.etLoginName);
        final EditText etCode = (EditText) view.findViewById(R.id.etSmsCode);
        // Overwrites the shared field, so the handler's countdown updates the button of the dialog
        // opened most recently.
        this.btnSmsCode = (Button) view.findViewById(R.id.btnSmdcode);
        this.btnSmsCode.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                etCode.requestFocus();
                final String s = etPhone.getText().toString();
                if (TextUtils.isEmpty(s)) {
                    ToastUtil.showShortToast("请输入手机号");
                } else if (AppHelper.isPhoneNumber(s)) {
                    LoginLauncher.this.smsCode = "";
                    LoginLauncher.this.btnSmsCode.setEnabled(false);
                    AnswerRemote.sendVerifyCode(s, new ResultCallback() {
                        @Override
                        public void onResult(Object obj) {
                            // The phone is recorded on any reply, even an unparseable one, so a
                            // later login compares against the number actually requested.
                            LoginLauncher.this.smsPhone = s;
                            String resultStr = obj.toString();
                            try {
                                JSONObject data = new JSONObject(resultStr);
                                if (data.has("rCode")) {
                                    LoginLauncher.this.smsCode = data.getString("rCode");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // The result goes through the handler, so the button updates and the
                            // toast happen in handleMessage.
                            Message msg = LoginLauncher.this.handler.obtainMessage();
                            msg.what = 2;
                            msg.obj = LoginLauncher.this.smsCode;
                            LoginLauncher.this.handler.sendMessage(msg);
                        }
                    });
                } else {
                    ToastUtil.showShortToast("请输入正确手机号");
                }
            }
        });
        Button btnLogin = (Button) view.findViewById(R.id.btnLogin);
        btnLogin.setText("解锁");
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = etPhone.getText().toString();
                String code = etCode.getText().toString();
                // Checks run in order: empty code, then a phone that differs from the requested
                // number, then a code mismatch. For example, requesting for number A and then
                // editing the field to B gives the phone-mismatch toast even when the code is
                // right.
                if (TextUtils.isEmpty(code)) {
                    ToastUtil.showShortToast("请输入验证码");
                } else if (LoginLauncher.this.smsPhone.equals(phone)) {
                    if (LoginLauncher.this.smsCode.equals(code)) {
                        dialog.dismiss();
                        // A null callback is allowed; the dialog is dismissed either way.
                        if (callback != null) {
                            callback.onResult("success");
                            return;
                        }
                        return;
                    }
                    ToastUtil.showShortToast("验证失败，验证码错误！");
                } else {
                    ToastUtil.showShortToast("验证失败，手机号不匹配！");
                }
            }
        });
        // A tap on the root view closes the dialog; taps on the buttons are handled by their own
        // listeners.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        // The width is four fifths of the screen, so 1080 px gives 864 px; the height is 195 dp
        // converted to pixels.
        lp.width = (AppConfig.screenWidth * 4) / 5;
        lp.height = UiUtil.dpToPx(195.0f);
        // Pushes the edited attributes to the dialog's window.
        dialog.onWindowAttributesChanged(lp);
        window.setWindowAnimations(R.style.PopdownAnimation);
        // The show is deferred 200 through BaseApplication.postDelayed and skipped if the activity
        // is finishing by then, since showing a dialog on a finishing activity can fail.
        BaseApplication.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!activity.isFinishing()) {
                    dialog.show();
                }
            }
        }, 200);
        return true;
    }

    /**
     * Same flow as showVerifyDialog, except that a matching code binds smsPhone to the current
     * account, and no callback is taken.
     */
    public boolean showBindDialog(final Activity activity) {
        // Clears any code left from an earlier dialog before this one can be used.
        this.smsCode = "";
        final Dialog dialog = new Dialog(activity, R.style.FullHeightDialog);
        dialog.setCanceledOnTouchOutside(true);
        View view = LayoutInflater.from(activity).inflate(R.layout.view_bind_phone, null);
        final EditText etPhone = (EditText) view.findViewById(R.id.etLoginName);
        final EditText etCode = (EditText) view.findViewById(R.id.etSmsCode);
        this.btnSmsCode = (Button) view.findViewById(R.id.btnSmdcode);
        this.btnSmsCode.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                etCode.requestFocus();
                final String s = etPhone.getText().toString();
                if (TextUtils.isEmpty(s)) {
                    ToastUtil.showShortToast("请输入手机号");
                } else if (AppHelper.isPhoneNumber(s)) {
                    LoginLauncher.this.smsCode = "";
                    LoginLauncher.this.btnSmsCode.setEnabled(false);
                    AnswerRemote.sendVerifyCode(s, new ResultCallback() {
                        @Override
                        public void onResult(Object obj) {
                            LoginLauncher.this.smsPhone = s;
                            String resultStr = obj.toString();
                            try {
                                JSONObject data = new JSONObject(resultStr);
                                if (data.has("rCode")) {
                                    LoginLauncher.this.smsCode = data.getString("rCode");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Message msg = LoginLauncher.this.handler.obtainMessage();
                            msg.what = 2;
                            msg.obj = LoginLauncher.this.smsCode;
                            LoginLauncher.this.handler.sendMessage(msg);
                        }
                    });
                } else {
                    ToastUtil.showShortToast("请输入正确手机号");
                }
            }
        });
        Button btnLogin = (Button) view.findViewById(R.id.btnLogin);
        btnLogin.setText("解锁");
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String phone = etPhone.getText().toString();
                String code = etCode.getText().toString();
                if (TextUtils.isEmpty(code)) {
                    ToastUtil.showShortToast("请输入验证码");
                } else if (!LoginLauncher.this.smsPhone.equals(phone)) {
                    ToastUtil.showShortToast("验证失败，手机号不匹配！");
                } else if (LoginLauncher.this.smsCode.equals(code)) {
                    // Binds smsPhone, the number the code was sent to, which at this point equals
                    // the typed phone.
                    UserInfoHelper.getInstance().bindPhone(LoginLauncher.this.smsPhone, new SaveCallback() {
                        @Override
                        public void done(AVException e) {
                            // Only a null exception counts as success and closes the dialog; on
                            // failure the dialog stays open so the user can retry.
                            if (e == null) {
                                ToastUtil.showShortToast("绑定成功！");
                                dialog.dismiss();
                            } else if (e.getCode() == 214) {
                                AVUser.getCurrentUser().setMobilePhoneNumber("");
                                ToastUtil.showShortToast("绑定失败,手机号已绑定其他账号！");
                            } else {
                                AVUser.getCurrentUser().setMobilePhoneNumber("");
                                ToastUtil.showShortToast("绑定失败!");
                            }
                        }
                    });
                } else {
                    ToastUtil.showShortToast("验证失败，验证码错误！");
                }
            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = (AppConfig.screenWidth * 4) / 5;
        lp.height = UiUtil.dpToPx(195.0f);
        dialog.onWindowAttributesChanged(lp);
        window.setWindowAnimations(R.style.PopdownAnimation);
        BaseApplication.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!activity.isFinishing()) {
                    dialog.show();
                }
            }
        }, 200);
        return true;
    }
}
