/*
 * Runs third-party sign-in through the WeChat and QQ SDKs and reports the outcome to a
 * LoginCallback. The QQ path logs in, saves the token, expiry and open id with AppHelper, then
 * fetches the user profile. If the profile reply carries code 100030, it reauthorizes once on the
 * main handler and fetches again. Callbacks, the activity and the Tencent instance are kept in
 * static fields, so a new login replaces the previous caller's.
 */
package com.quavatra.base.login;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.quavatra.base.BaseApplication;
import com.quavatra.base.util.AppHelper;
import com.quavatra.base.util.ToastUtil;
import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQToken;
import com.tencent.mm.sdk.openapi.SendAuth;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginHelper {


	public static LoginCallback loginCallback;
	public static String wechatState = "quavatra_wechat_login";

	public static void loginWithWechat(LoginCallback callback) {
		// The callback is only stored here; this method never calls it, whether or not the request
		// is sent.
		LoginHelper.loginCallback = callback;
		final SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = wechatState;
		 // Without the WeChat app installed, a toast is shown and no request is sent.
		 boolean bError = !BaseApplication.wxApi.isWXAppInstalled();
	     if (bError) {
	    	 ToastUtil.showToast("", Toast.LENGTH_SHORT);
	       return;
	     }
		BaseApplication.wxApi.sendReq(req);
	}

	private static LoginCallback pendingCallback;
	private static Activity currentActivity;
	private static Tencent tencentApi;

	public static void loginWithQq(final LoginCallback loginCallback, final Activity activity) {
		currentActivity = activity;
		pendingCallback = loginCallback;
		if (tencentApi == null) {
			tencentApi = Tencent.createInstance(BaseApplication.instance.getAppKey(), BaseApplication.instance);
		}
		// Logs out any valid session first, so login starts a fresh authorization.
		if (tencentApi.isSessionValid()) {
			tencentApi.logout(activity);
		}
		tencentApi.login(activity, "all", new IUiListener() {

			@Override
			public void onComplete(Object response) {
				try {
					JSONObject obj = (JSONObject) response;
					String access_token = obj.getString("access_token");
					String expires_in = obj.getString("expires_in");
					String openid = obj.getString("openid");
					AppHelper.putString("qq_token", access_token);
					AppHelper.putString("qq_expires", expires_in);
					AppHelper.putString("qq_openid", openid);
					// The three values are stored even when empty, but they are applied to the
					// Tencent instance only when all are non-empty. The profile fetch runs either
					// way, even after a JSON parse error.
					if (!TextUtils.isEmpty(access_token) && !TextUtils.isEmpty(expires_in) && !TextUtils.isEmpty(openid)) {
						tencentApi.setAccessToken(access_token, expires_in);
						tencentApi.setOpenId(openid);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				fetchQqUserInfo(activity, true, loginCallback);
			}

			@Override
			public void onError(UiError uiError) {
			}

			@Override
			public void onCancel() {
			}

		});

	}

	/**
	 * Loads the QQ profile for the current token and reports it. reauthorize allows one retry: the
	 * first pass uses true, and the retry after reAuth uses false. A second 100030 therefore
	 * reaches the callback as status 100030 instead of looping.
	 */
	public static void fetchQqUserInfo(final Activity activity, final boolean reauthorize, final LoginCallback callback) {
		QQToken token = tencentApi.getQQToken();
		UserInfo userInfo = new UserInfo(BaseApplication.instance, token);
		userInfo.getUserInfo(new IUiListener() {
			@Override
			public void onError(UiError uiError) {
				if (callback != null) {
					callback.onLoginResult(uiError.errorCode, uiError.errorMessage);
				}
			}

			@Override
			public void onComplete(Object obj) {
				JSONObject jsonObj = (JSONObject) obj;
				try {
					if (jsonObj.has("") && jsonObj.getInt("") == 100030) {
						if (reauthorize) {
					        BaseApplication.post(new Runnable() {
					          @Override
					          public void run() {
					            tencentApi.reAuth(activity, "all", new IUiListener() {
					              @Override
					              public void onComplete(Object response) {
					                fetchQqUserInfo(activity, false, callback);
					              }

					              @Override
					              public void onError(UiError uiError) {
					              }

					              @Override
					              public void onCancel() {
					              }
					            });
					          }
					        });
					      } else {
					        callback.onLoginResult(100030, "");
					      }
					} else {
						if (callback != null) {
							// Saves the raw profile JSON under qq_json_result, which
							// LoginSession.bindThirdParty later copies into the user record. The
							// callback then gets status 0 with the same JSON.
							AppHelper.putString("qq_json_result", jsonObj.toString());
							callback.onLoginResult(0, jsonObj.toString());
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onCancel() {
			}
		});
	}

	/**
	 * Returns true when the package manager resolves the given package name. The flag also matches
	 * packages that were uninstalled with their data kept.
	 */
	public final static boolean isAppInstalled(Context context, String uri) {
		try {
			PackageManager pm = context.getPackageManager();
			pm.getApplicationInfo(uri, PackageManager.GET_UNINSTALLED_PACKAGES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return false;
	}

}
