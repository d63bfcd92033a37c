/*
 * Reports whether AVUser has a current user; a null current user counts as logged out.
 */
package com.beldenia.commerce.util;

import com.avos.avoscloud.AVUser;

/*
当前User信息获取
 */
public class UserSession {

    /*
    用户是否登陆
     */
    public static boolean isUserLoggedIn() {
        AVUser user = AVUser.getCurrentUser();
        //noinspection RedundantIfStatement
        if (user == null) {
            return false;
        }
        return true;
    }
}
