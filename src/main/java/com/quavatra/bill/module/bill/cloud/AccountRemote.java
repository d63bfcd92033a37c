/*
 * Writes account books to a cloud class named after AccountModel, tagging each with the current
 * user, the app package, the platform and a delete flag. Create and update send the same fields.
 * Delete only sets the flag to 1, leaving the record in place.
 */
package com.quavatra.bill.module.bill.cloud;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.base.BaseApplication;
import com.quavatra.bill.module.bill.model.AccountModel;

public class AccountRemote {

    /**
     * Builds a reference by objectId without fetching it, so only the fields put here are sent.
     */
    public static void updateAccount(final AccountModel account, final SaveCallback callback) {
        final AVObject object = AVObject.createWithoutData(AccountModel.class.getSimpleName(), account.objectId);
        object.put("name", account.name);
        object.put("colorIndex", account.colorIndex);
        object.put("select", account.select);
        object.put("user", AVUser.getCurrentUser());
        object.put("packageName", BaseApplication.instance.getPackageName());
        object.put("platform", "android");
        object.put("delete", 0);

        object.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                // The objectId is copied back before the callback runs, even on error, and the
                // callback is invoked directly, so it must be non-null.
                account.objectId = object.getObjectId();
                callback.done(e);
            }
        });
    }

    public static void createAccount(final AccountModel account, final SaveCallback callback) {
        final AVObject object = new AVObject(AccountModel.class.getSimpleName());
        object.put("name", account.name);
        object.put("colorIndex", account.colorIndex);
        object.put("select", account.select);
        object.put("user", AVUser.getCurrentUser());
        object.put("packageName", BaseApplication.instance.getPackageName());
        object.put("platform", "android");
        object.put("delete", 0);

        object.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                // For a new object this is where the model first gets its cloud id.
                account.objectId = object.getObjectId();
                callback.done(e);
            }
        });
    }

    public static void deleteAccount(final AccountModel account, final SaveCallback callback) {
        final AVObject object = AVObject.createWithoutData(AccountModel.class.getSimpleName(), account.objectId);
        object.put("delete", 1);

        // Passes the caller's callback straight through; the model is not changed.
        object.saveInBackground(callback);
    }
}
