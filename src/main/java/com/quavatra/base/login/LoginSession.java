/*
 * Tracks the signed-in user. The login type is stored as a string under LOGIN_STATUS through
 * AppHelper. Profile values come from the current AVUser and fall back to the third-party profile
 * JSON in its userInfo field. Login types are matched with contains, because bindThirdParty saves
 * loginType as qq or weixin followed by an app user id. Subclasses react to login and logout
 * through the abstract hooks and supply the default avatar.
 */
package com.quavatra.base.login;

import android.text.TextUtils;

import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.base.util.AppHelper;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class LoginSession {

    /**
     * Any non-empty status counts as logged in. The subclass hook runs after the value is stored.
     */
    public void setLoginStatus(String status) {
        AppHelper.putString("LOGIN_STATUS", status);
        onLoggedIn();
    }

    public void logout() {
        AppHelper.putString("LOGIN_STATUS", "");
        onLoggedOut();
    }

    public boolean isLoggedIn() {
        if (TextUtils.isEmpty(AppHelper.getString("LOGIN_STATUS"))) {
            return false;
        } else {
            return true;
        }
    }

    public String getOpenId() {
        String loginStatus = AppHelper.getString("LOGIN_STATUS");
        if (TextUtils.isEmpty(loginStatus)) {
            return null;
        } else {
            // qq is tested first, so a status that contains both qq and weixin returns the QQ open
            // id.
            if (loginStatus.equals("qq") || loginStatus.contains("qq")) {
                return AppHelper.getString("qq_openid");
            } else if (loginStatus.equals("weixin") || loginStatus.contains("weixin")) {
                return AppHelper.getString("wexin_openid");
            } else {
                return null;
            }
        }
    }

    public String getAvatarUrlOrDefault(AVUser user, int defaultAvatarRes) {
        if (user == null) return "drawable://" + defaultAvatarRes;
        String avatarInUser = user.getString("photo");
        if (!TextUtils.isEmpty(avatarInUser)) return avatarInUser;
        String loginType = user.getString("loginType");
        if (!TextUtils.isEmpty(loginType)) {
            String userJSON = user.getString("userInfo");
            try {
                return parseAvatarUrl(loginType, userJSON);
            } catch (Exception e) {
                e.printStackTrace();
                return "drawable://" + defaultAvatarRes;
            }
        } else
            return "drawable://" + defaultAvatarRes;
    }

    /**
     * Uses the same lookup as getAvatarUrlOrDefault, with the default resource taken from
     * getDefaultAvatarRes.
     */
    public String getAvatarUrl(AVUser user) {
        if (user == null) return "drawable://" + getDefaultAvatarRes();
        String avatarInUser = user.getString("photo");
        if (!TextUtils.isEmpty(avatarInUser)) return avatarInUser;
        String loginType = user.getString("loginType");
        if (!TextUtils.isEmpty(loginType)) {
            String userJSON = user.getString("userInfo");
            try {
                return parseAvatarUrl(loginType, userJSON);
            } catch (Exception e) {
                e.printStackTrace();
                return "drawable://" + getDefaultAvatarRes();
            }
        } else
            return "drawable://" + getDefaultAvatarRes();
    }

    private static String parseAvatarUrl(String loginType, String userJSON) {
        if (TextUtils.isEmpty(loginType)) {
            return null;
        } else {
            if (loginType.equals("qq") || loginType.contains("qq")) {
                try {
                    JSONObject json = new JSONObject(userJSON);
                    String avatarUrl;
                    // Prefers figureurl_qq_2 and falls back to figureurl_qq_1. A loginType of
                    // "qq42" reaches this branch through contains.
                    if (json.has("figureurl_qq_2")) {
                        avatarUrl = json.getString("figureurl_qq_2");
                    } else {
                        avatarUrl = json.getString("figureurl_qq_1");
                    }
                    return avatarUrl;
                } catch (JSONException e) {
                    e.getMessage();
                }
            } else if (loginType.equals("weixin") || loginType.contains("weixin")) {
                try {
                    JSONObject json = new JSONObject(userJSON);
                    return json.getString("headimgurl");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }

    /**
     * Returns the nickname field if set, otherwise the nickname from the userInfo JSON. A null
     * user, a JSON failure or an unmatched loginType gives defaultName as a string, so a null
     * defaultName becomes "null". An empty loginType gives an empty string.
     */
    public String getNickname(AVUser user, String defaultName) {
        if (user == null) {
            return defaultName + "";
        }
        String nicknameInUser = user.getString("nickname");
        if (!TextUtils.isEmpty(nicknameInUser)) {
            return nicknameInUser;
        }
        String loginType = user.getString("loginType");
        String userJSON = user.getString("userInfo");
        if (TextUtils.isEmpty(loginType)) {
            return "";
        } else {
            if (loginType.equals("qq") || loginType.contains("qq")) {
                try {
                    JSONObject json = new JSONObject(userJSON);
                    return json.getString("nickname");
                } catch (JSONException e) {
                    e.getMessage();
                }
            } else if (loginType.equals("weixin") || loginType.contains("weixin")) {
                try {
                    JSONObject json = new JSONObject(userJSON);
                    return json.getString("nickname");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return defaultName + "";
        }
    }

    
    /**
     * Does nothing, and never calls callback, unless a status is stored and a current user exists.
     * Otherwise it stores the number with mobilePhoneVerified set to true.
     */
    public void bindPhone(String phoneNum, SaveCallback callback) {
        if (!isLoggedIn() || AVUser.getCurrentUser() == null) {
            return;
        }
        AVUser user = AVUser.getCurrentUser();
        user.put("mobilePhoneNumber", phoneNum);
        user.put("mobilePhoneVerified", true);
        // Asks the save to refresh the local user with the server's values.
        user.setFetchWhenSave(true);
        user.saveInBackground(callback);
    }

    public String getBirthday() {
    	if (AVUser.getCurrentUser() == null) {
    		return "";
    	}
    	return AVUser.getCurrentUser().getString("birthday");
    }

    public static String getBoundPhone() {
        if (AVUser.getCurrentUser() == null) {
            return "";
        }
        return AVUser.getCurrentUser().getString("mobilePhoneNumber");
    }
    
    
    /**
     * Compares object ids, so two AVUser instances for the same record count as the same user. A
     * missing current user or a null argument gives false.
     */
    public boolean isSameUser(AVUser userTo) {
		if (AVUser.getCurrentUser() == null || userTo == null) {
			return false;
		}
		if (AVUser.getCurrentUser().getObjectId().equals(userTo.getObjectId())) {
			return true;
		}
		return false;
	}

    /**
     * Saves loginType as the current login type plus appUserId, so qq and 42 give qq42. It copies
     * the stored profile JSON into userInfo, sets version to 1 and saves in the background. If the
     * status matches neither type, only version is set.
     */
    public void bindThirdParty(String appUserId, final SaveCallback callback) {
        if (!isLoggedIn() || AVUser.getCurrentUser() == null) {
            return;
        }
        String loginStatus = AppHelper.getString("LOGIN_STATUS");
        AVUser user = AVUser.getCurrentUser();
        if (loginStatus.equals("qq") || loginStatus.contains("qq")) {
            user.put("loginType", "qq" + appUserId);
            user.put("userInfo", AppHelper.getString("qq_json_result"));
        } else if (loginStatus.equals("weixin") || loginStatus.contains("weixin")) {
            user.put("loginType", "weixin" + appUserId);
            user.put("userInfo", AppHelper.getString("weixin_json_result"));
        }
        user.put("version", "1");
        user.setFetchWhenSave(true);
        user.saveInBackground(callback);
    }


    public interface ProgressCallback2 {

        void onProgress(int percentDone);
    }

    /**
     * setLoginStatus calls this after storing the status, and logout calls onLoggedOut the same
     * way.
     */
    public abstract void onLoggedIn();

    public abstract void onLoggedOut();
    public abstract int getDefaultAvatarRes();

}
