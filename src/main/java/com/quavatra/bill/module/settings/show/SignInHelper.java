/*
 * Keeps one sign-in row per user per day in the backend's SignInModel table, then reports the
 * user's total sign-in count through the given CountCallback. The date comes from AppContext's
 * year, month plus one and day. The lookup matches on package name, date and user: on a hit, extra
 * rows are pruned; otherwise a new row is saved. The count is requested only after the lookup or
 * the save completes, so the callback runs on the backend's completion thread.
 */
package com.quavatra.bill.module.settings.show;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.CountCallback;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.base.BaseApplication;
import com.quavatra.bill.AppContext;

import java.util.List;

/**
 * 签到
 */
public class SignInHelper {


    /**
     * 记录该用户今日签到，并统计其签到总数
     */
    public static void recordSignIn(final CountCallback callback){
        // With no logged-in user the method returns without calling the callback.
        if (AVUser.getCurrentUser() == null){
            return;
        }
        final int year = AppContext.year;
        // One is added to AppContext.month before it is stored and queried, e.g. a value 0 is
        // stored as 1.
        final int month = AppContext.month + 1;
        final int day = AppContext.dayOfMonth;
        final AVQuery<AVObject> query = new AVQuery<AVObject>("SignInModel");
        query.whereEqualTo("packageName", BaseApplication.instance.getPackageName());
        query.whereEqualTo("year", year);
        query.whereEqualTo("month", month);
        query.whereEqualTo("day", day);
        query.whereEqualTo("user", AVUser.getCurrentUser());
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (e == null){
                    if (list != null && list.size() > 0){
                        // Starts at 1 so the first matching row is kept; any extra rows for the
                        // same day are deleted without waiting for the result.
                        for (int i = 1; i < list.size(); i++) {
                            list.get(i).deleteInBackground();
                        }
                        // Only the user filter is applied, so the total spans every package and
                        // date.
                        AVQuery<AVObject> countQueryPure = new AVQuery<AVObject>("SignInModel");
                        countQueryPure.whereEqualTo("user", AVUser.getCurrentUser());
                        countQueryPure.countInBackground(callback);
                    } else {
                        AVObject signInModel = new AVObject("SignInModel");
                        signInModel.put("packageName", BaseApplication.instance.getPackageName());
                        signInModel.put("year", year);
                        signInModel.put("month", month);
                        signInModel.put("day", day);
                        // Parts are not zero-padded, e.g. month 5 and day 3 give "-5-3" at the
                        // end.
                        signInModel.put("dateStr", year + "-" + month + "-" + day);
                        signInModel.put("user", AVUser.getCurrentUser());
                        signInModel.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(AVException e) {
                                // The count is requested whether or not the save failed.
                                AVQuery<AVObject> countQuery = new AVQuery<AVObject>("SignInModel");
                                countQuery.whereEqualTo("user", AVUser.getCurrentUser());
                                countQuery.countInBackground(callback);
                            }
                        });
                    }
                }else{
                    // On a lookup error the callback gets zero and the exception.
                    callback.done(0, e);
                }
            }
        });

    }

}
