/*
 * Static wrappers over the avoscloud SDK. searchCommerce runs a full-text search on the
 * CommerceModel class, newest updatedAt first, and hands the results to the caller's callback.
 * saveSearchKeyword stores one CommerceSearchKeyword object per call, holding the keyword, package
 * name, version and current user.
 */
package com.beldenia.commerce.module.search;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.search.AVSearchQuery;

public class CommerceSearchApi
{
    public static void searchCommerce(String keyword, int page, int perPageCount, FindCallback<AVObject> findCallback)
    {
        AVSearchQuery searchQuery = new AVSearchQuery(keyword);
        searchQuery.setLimit(perPageCount);
        searchQuery.orderByDescending("updatedAt");
        // For example, page 2 with 10 per page skips the first 20 results.
        searchQuery.setSkip(page * perPageCount);
        // Matched terms are wrapped in this font tag in the search results.
        searchQuery.setHightLights("<font color='#E68A00'>");
        searchQuery.setClassName("CommerceModel");
        searchQuery.findInBackground(findCallback);
    }

    /**
     * 保存用户搜索关键字
     */
    public static void saveSearchKeyword(String keyWord, String packageName, String version)
    {
        AVObject object = new AVObject("CommerceSearchKeyword");
        object.put("keyWord", keyWord);
        object.put("packageName", packageName);
        object.put("version", version);
        object.put("user", AVUser.getCurrentUser());
        // The save runs in the background with no callback, so the caller never learns whether it
        // succeeded.
        object.saveInBackground();
    }
}
