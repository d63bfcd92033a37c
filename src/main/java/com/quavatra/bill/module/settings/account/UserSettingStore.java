/*
 * Keeps a user's settings (ledger name and colour, cycle, start day, budgets and per-category
 * budgets) as a JSON string in local storage keyed by the user's id, and syncs that string with a
 * UserConfig object in the cloud. getSettings parses the stored string once and caches the model
 * in a static field. saveSettings writes the string and replaces that cache, and uploadSettings
 * calls saveSettings after a successful cloud save. toJson and parseSettings define the format
 * both sides share.
 */
package com.quavatra.bill.module.settings.account;

import android.text.TextUtils;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.AppHelper;
import com.quavatra.bill.module.settings.account.model.UserSettingModel;
import com.beldenia.commerce.callback.ResultCallback;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserSettingStore {

    /**
     * Shared by every caller. Once it is set, getSettings returns it without reading storage
     * again, and only saveSettings replaces it.
     */
    private static UserSettingModel cachedSettings;

    public static UserSettingModel getSettings() {
        // A default model cached while no user was logged in is still returned after login, until
        // saveSettings replaces it.
        if (cachedSettings != null) {
            return cachedSettings;
        }
        AVUser currentUser = AVUser.getCurrentUser();
        if (currentUser == null) {
            return (cachedSettings = new UserSettingModel());
        }
        // Uses the same key format as saveSettings, so each user objectId has its own stored
        // entry.
        String key = "user_settings_" + AVUser.getCurrentUser().getObjectId();
        String settings = AppHelper.getString(key);

        if (TextUtils.isEmpty(settings)) {
            return (cachedSettings = new UserSettingModel());
        }

        return (cachedSettings = parseSettings(settings));
    }

    private static UserSettingModel parseSettings(String settings) {
        UserSettingModel userSettingModel = new UserSettingModel();
        try {

            // Each get call throws JSONException when its key is missing or has the wrong type.
            // The catch then returns the model with the fields read before that point and defaults
            // for the rest.
            JSONObject jsonObject = new JSONObject(settings);
            userSettingModel.accountName = jsonObject.getString("accountName");
            userSettingModel.accountColor = jsonObject.getInt("accountColor");
            userSettingModel.cycle = jsonObject.getInt("cycle");
            userSettingModel.startDay = jsonObject.getInt("startDay");
            userSettingModel.showBudget = jsonObject.getBoolean("showBudget");
            userSettingModel.totalBudget = jsonObject.getString("totalBudget");
            // The top-level classify array holds objects. Each object carries a budget, a name,
            // its own classify array of strings and a picIndex array of ints, which are read in
            // order into the bean's lists.
            JSONArray jsonArray = jsonObject.getJSONArray("classify");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject subject1 = jsonArray.getJSONObject(i);
                UserSettingModel.BudgetClassifyBean classifyBean = new UserSettingModel.BudgetClassifyBean();
                classifyBean.budget = subject1.getString("budget");
                classifyBean.name = subject1.getString("name");
                JSONArray classifyStr = subject1.getJSONArray("classify");
                for (int j = 0; j < classifyStr.length(); j++) {
                    classifyBean.classify.add(classifyStr.getString(j));
                }
                JSONArray pic = subject1.getJSONArray("picIndex");
                for (int j = 0; j < pic.length(); j++) {
                    classifyBean.picList.add(pic.getInt(j));
                }
                userSettingModel.list.add(classifyBean);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return userSettingModel;
    }

    /**
     * Writes the same keys that parseSettings reads, so parseSettings can read the output back.
     * Returns null if any put throws.
     */
    public static String toJson(UserSettingModel userSettingModel) {
        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("accountName", userSettingModel.accountName);
            jsonObject.put("accountColor", userSettingModel.accountColor);

            jsonObject.put("cycle", userSettingModel.cycle);
            jsonObject.put("startDay", userSettingModel.startDay);
            jsonObject.put("showBudget", userSettingModel.showBudget);
            jsonObject.put("totalBudget", userSettingModel.totalBudget);
            JSONArray jsonArray = new JSONArray();
            // The array is attached before it is filled; org.json stores the reference, so entries
            // added later still appear in the output, and the same holds for each subject1.
            jsonObject.put("classify", jsonArray);
            for (int i = 0; i < userSettingModel.list.size(); i++) {
                JSONObject subject1 = new JSONObject();
                jsonArray.put(subject1);
                subject1.put("budget", userSettingModel.list.get(i).budget);
                subject1.put("name", userSettingModel.list.get(i).name);

                JSONArray classify = new JSONArray();
                for (int j = 0; j < userSettingModel.list.get(i).classify.size(); j++) {
                    classify.put(userSettingModel.list.get(i).classify.get(j));
                }

                JSONArray picArray = new JSONArray();
                for (int j = 0; j < userSettingModel.list.get(i).picList.size(); j++) {
                    picArray.put(userSettingModel.list.get(i).picList.get(j));
                }

                subject1.put("classify", classify);
                subject1.put("picIndex", picArray);
            }
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void uploadSettings(final UserSettingModel settings,
                                      final ResultCallback callback) {
        // Looks up the current user's UserConfig rows. If there are none, a new row is created;
        // otherwise the first row found is updated.
        AVQuery<AVObject> query = new AVQuery<>("UserConfig");
        query.whereEqualTo("user", AVUser.getCurrentUser());
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(final List<AVObject> list, AVException e) {
                if (e == null) {
                    if (list == null || list.size() == 0) {
                        final AVObject avObject = new AVObject("UserConfig");
                        avObject.put("user", AVUser.getCurrentUser());
                        avObject.put("usersettings", toJson(settings));
                        avObject.put("pkgName", AppConfig.packageName);
                        avObject.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(AVException e) {
                                if (e == null) {
                                    // The local copy and the cache are updated only after the
                                    // cloud save succeeds, but the callback runs in both cases,
                                    // receiving the saved object and the error, if any.
                                    saveSettings(AVUser.getCurrentUser(),
                                            UserSettingStore.toJson
                                                    (settings));
                                }
                                callback.onResult(avObject, e);
                            }
                        });
                    } else {
                        list.get(0).put("usersettings", toJson(settings));
                        list.get(0).put("pkgName", AppConfig.packageName);
                        list.get(0)
                                .saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(AVException e) {
                                        if (e == null) {
                                            saveSettings(AVUser.getCurrentUser(), UserSettingStore.toJson(settings));
                                        }
                                        callback.onResult(list.get(0), e);
                                    }
                                });
                    }
                } else {
                    // On a query error the callback receives an empty string instead of an object,
                    // along with the error.
                    callback.onResult("", e);
                }
            }
        });
    }

    public static void saveSettings(AVUser user, String s) {
        // Uses the same key as getSettings, and the cache is replaced below, so later reads return
        // this value without reparsing.
        String key = "user_settings_" + user.getObjectId();
        AppHelper.putString(key, s);
        // A UserConfig row holding only the VIP record has no settings: defaults, as in getSettings.
        cachedSettings = TextUtils.isEmpty(s) ? new UserSettingModel() : parseSettings(s);
    }
}
