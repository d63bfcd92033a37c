/*
 * Reports whether the given user is the logged-in one by comparing object ids, returning false
 * when either user is null.
 */
package com.quavatra.common;

import com.avos.avoscloud.AVUser;

public class PermissionHelper {
    public static boolean isCurrentUser(AVUser userInfo) {
        AVUser currentUser = AVUser.getCurrentUser();
        if (currentUser == null || userInfo == null) {
            return false;
        }
        String userId = userInfo.getObjectId();
        if (currentUser.getObjectId().equals(userId)) {
            return true;
        }
        return false;
    }
}
