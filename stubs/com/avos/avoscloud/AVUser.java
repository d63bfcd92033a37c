// Stands in for LeanCloud's SDK: a user (class _User) and the session of this app.
package com.avos.avoscloud;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class AVUser extends AVObject implements Parcelable {
    private static AVUser current;
    private static boolean currentLoaded;

    public AVUser() {
        super("_User");
    }

    /** The logged-in user, restored from the store after a restart; null when logged out. */
    public static synchronized AVUser getCurrentUser() {
        if (!currentLoaded) {
            currentLoaded = true;
            JSONObject row = LocalStore.get("_User", LocalStore.session());
            if (row != null) {
                try {
                    current = (AVUser) fromRow(row);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return current;
    }

    static synchronized void forgetCurrent() {
        current = null;
        currentLoaded = false;
    }

    public static synchronized void logOut() {
        current = null;
        currentLoaded = true;
        LocalStore.setSession(null);
    }

    /** Logs in with a QQ or WeChat account: the user of that account, created on its first login. */
    public static void loginWithAuthData(AVThirdPartyUserAuth auth, final LogInCallback<AVUser> callback) {
        AVUser user = null;
        AVException error = null;
        try {
            // The account lookup and the save run on the calling thread against the local store,
            // and only the callback is posted; LeanCloud's SDK instead does this login against its
            // server in the background.
            synchronized (LocalStore.class) {
                for (JSONObject row : LocalStore.rows("_User")) {
                    JSONObject accounts = row.getJSONObject("data").optJSONObject("authData");
                    JSONObject account = accounts == null ? null : accounts.optJSONObject(auth.snsType);
                    if (account != null && auth.userId.equals(account.optString("uid"))) {
                        user = (AVUser) fromRow(row);
                        break;
                    }
                }
                if (user == null) {
                    user = new AVUser();
                }
                Map<String, Object> account = new HashMap<>();
                account.put("uid", auth.userId);
                account.put("access_token", auth.accessToken);
                account.put("expires_at", auth.expiredAt);
                Object old = user.value("authData");
                Map<String, Object> accounts = new HashMap<>();
                if (old instanceof Map) {
                    accounts.putAll((Map<String, Object>) old);
                }
                accounts.put(auth.snsType, account);
                user.put("authData", accounts);
                user.save();
                LocalStore.setSession(user.getObjectId());
            }
            synchronized (AVUser.class) {
                current = user;
                currentLoaded = true;
            }
        } catch (AVException e) {
            error = e;
        } catch (JSONException e) {
            error = new AVException(e);
        }
        final AVUser result = error == null ? user : null;
        final AVException e = error;
        AVOSCloud.post(new Runnable() {
            public void run() {
                callback.done(result, e);
            }
        });
    }

    public void setMobilePhoneNumber(String mobilePhoneNumber) {
        put("mobilePhoneNumber", mobilePhoneNumber);
    }

    /** A mobile phone number belongs to one user only. */
    @Override
    void checkUnique(JSONObject row) throws AVException, JSONException {
        // Uniqueness is checked here over the local _User rows; with LeanCloud's SDK the server
        // rejects a taken number.
        String phone = row.getJSONObject("data").optString("mobilePhoneNumber");
        if (phone.length() == 0) {
            return;
        }
        for (JSONObject other : LocalStore.rows("_User")) {
            if (!other.getString("objectId").equals(row.getString("objectId"))
                    && phone.equals(other.getJSONObject("data").optString("mobilePhoneNumber"))) {
                throw new AVException(AVException.USER_MOBILEPHONE_NUMBER_TAKEN,
                        "Mobile phone number has already been taken.");
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(toString());
    }

    public static final Creator<AVUser> CREATOR = new Creator<AVUser>() {
        @Override
        public AVUser createFromParcel(Parcel source) {
            try {
                return (AVUser) fromRow(new JSONObject(source.readString()));
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public AVUser[] newArray(int size) {
            return new AVUser[size];
        }
    };

    public static class AVThirdPartyUserAuth {
        final String accessToken;
        final String expiredAt;
        final String snsType;
        final String userId;

        public AVThirdPartyUserAuth(String accessToken, String expiredAt, String snsType, String userId) {
            this.accessToken = accessToken;
            this.expiredAt = expiredAt;
            this.snsType = snsType;
            this.userId = userId;
        }
    }
}
