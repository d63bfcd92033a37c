// Stand-in for the QQ SDK (com.tencent.connect): sign-in services are not rebuilt, so the profile
// is the one of the local identity that Tencent.login signed in on this device.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {

    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(final IUiListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (token == null || !token.isSessionValid()) {
                    listener.onError(new UiError(100030, "not signed in", null));
                    return;
                }
                try {
                    JSONObject json = new JSONObject();
                    json.put("ret", 0);
                    json.put("msg", "");
                    String openId = token.getOpenId();
                    json.put("nickname", "QQ" + openId.substring(openId.length() - 6));
                    listener.onComplete(json);
                } catch (JSONException e) {
                    listener.onError(new UiError(-4, e.getMessage(), null));
                }
            }
        });
    }
}
