/*
 * Formats user and time data for display. It picks an avatar URL and a nickname from an AVUser,
 * builds the image loader options used for round avatars, and turns timestamps into relative
 * Chinese labels. Avatar and nickname each try a direct user field first. For users whose
 * loginType is set, they then fall back to JSON stored in userInfo, and finally to a default.
 * getUserAvatarUrl hands the JSON parsing to getThirdPartyAvatar. The only shared state is the
 * date format used for timestamps a week old or more.
 */
package com.beldenia.commerce.util;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.avos.avoscloud.AVUser;
import com.quavatra.base.util.UiUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.beldenia.commerce.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CommerceFormat {

    /**
     * Shared by every call of formatRelativeTime and used only for differences of a week or more.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");

    /**
     * 获取用户的图像URL
     */
    public static String getUserAvatarUrl(AVUser user) {
        if (user == null) return "drawable://" + R.drawable.commerce_default_user_icon;
        // 获取用户头像：以photo字段为主，同时兼容第三方登陆用户信息中的头像信息
        String photoUrl = user.getString("photo");
        if(!TextUtils.isEmpty(photoUrl)){
            return photoUrl;
        }
        String loginType = user.getString("loginType");
        // Third-party JSON is consulted only when loginType is set. Otherwise the default icon is
        // returned.
        if (!TextUtils.isEmpty(loginType)) {
            // noinspection SpellCheckingInspection
            String userInfo = user.getString("userInfo");
            try {
                // This result is returned as is, so it can be null when the JSON lacks the field
                // or the login type is neither qq nor weixin.
                return getThirdPartyAvatar(loginType, userInfo);
            } catch (Exception e) {
                // Any exception not caught inside getThirdPartyAvatar ends up here and falls
                // through to the default icon.
                e.printStackTrace();
            }
        }
        return "drawable://" + R.drawable.commerce_default_user_icon;
    }

    /*
    第三方登陆信息中提取头像等
     */
    private static String getThirdPartyAvatar(String loginType, String userInfo) {
        String avatarUrl = null;
        // Null results also come from any login type that starts with neither qq nor weixin.
        if (TextUtils.isEmpty(loginType)) {
            return avatarUrl;
        }
        // For qq, figureurl_qq_2 is preferred, with figureurl_qq_1 as the fallback. Parse errors
        // leave the result null.
        if (loginType.startsWith("qq")) {
            try {
                JSONObject userJson = new JSONObject(userInfo);
                if (userJson.has("figureurl_qq_2")) {
                    avatarUrl = userJson.getString("figureurl_qq_2");
                } else {
                    avatarUrl = userJson.getString("figureurl_qq_1");
                }
            } catch (JSONException e) {
                e.getMessage();
            }
        } else if (loginType.startsWith("weixin")) {
            try {
                JSONObject userJson = new JSONObject(userInfo);
                // In weixin JSON the avatar is under headimgurl. A missing key throws and leaves
                // the result null.
                avatarUrl = userJson.getString("headimgurl");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return avatarUrl;
    }

    /**
     * Shows the default user icon while loading, for an empty URI and on failure. Images are
     * cached in memory and on disk, and drawn with a 100 dp corner radius converted to pixels.
     */
    public static DisplayImageOptions buildDisplayImageOptions() {
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.commerce_default_user_icon)
                .showImageForEmptyUri(R.drawable.commerce_default_user_icon)
                .showImageOnFail(R.drawable.commerce_default_user_icon)
                .cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.ARGB_4444)
                .displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(UiUtil.dpToPx(100.0F)))
                .considerExifParams(true).build();
    }

    /**
     * 获取用户名称
     */
    public static String getUserNickname(AVUser davChatUser) {
        // A missing user or unreadable login data falls back to "商城用户", but an empty loginType
        // returns null.
        if (davChatUser == null) return "商城用户";
        String name = null;
        // 优先使用nickname
        String nickName = davChatUser.getString("nickname");
        // A non-empty nickname field wins over anything in the third-party login data.
        if(!TextUtils.isEmpty(nickName)){
            return nickName;
        }
        String loginType = davChatUser.getString("loginType");
        String userInfo = davChatUser.getString("userInfo");

        if (TextUtils.isEmpty(loginType)) {
            return null;
        } else if (loginType.contains("qq")) {
            try {
                JSONObject userJson = new JSONObject(userInfo);
                // A missing nickname key throws JSONException, which returns 商城用户.
                name = userJson.getString("nickname");
            } catch (JSONException e) {
                e.getMessage();
                return "商城用户";
            }
        } else if (loginType.contains("weixin")) {
            try {
                JSONObject userJson = new JSONObject(userInfo);
                name = userJson.getString("nickname");
            } catch (JSONException e) {
                e.printStackTrace();
                return "商城用户";
            }
        } else {
            return "商城用户";
        }
        return name;
    }

    /**
     * 格式化相对时间显示
     */
    public static String formatRelativeTime(long timestamp) {
        long currentTime = System.currentTimeMillis();
        long diff = currentTime - timestamp;

        // Under 10 minutes, or a future timestamp, shows "刚刚". 25 minutes shows "25分钟前", 3 hours
        // "3小时前", and a week or more the yyyy/MM/dd date.
        if (diff < DateUtils.HOUR_IN_MILLIS) {
            // Integer division truncates, so 9 minutes 59 seconds counts as 9 and still shows 刚刚.
            long minutes = diff / DateUtils.MINUTE_IN_MILLIS;
            return minutes < 10 ? "刚刚" : minutes + "分钟前";
        } else if (diff < DateUtils.DAY_IN_MILLIS) {
            // A difference of 5 h 40 min gives 5小时前 because the division truncates.
            return diff / DateUtils.HOUR_IN_MILLIS + "小时前";
        } else if (diff < DateUtils.WEEK_IN_MILLIS) {
            // Covers one to six days. For example, 2 days 23 hours gives 2天前.
            return diff / DateUtils.DAY_IN_MILLIS + "天前";
        } else {
            return dateFormat.format(new Date(timestamp));
        }
    }
}
