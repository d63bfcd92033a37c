/*
 * Runs a LeanCloud full-text search for a keyword and passes the raw rows straight to the caller's
 * FindCallback.
 */
package com.quavatra.forum.data;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.search.AVSearchQuery;

/**
 * Search related LeanCloud queries.
 */
public class SearchQueries {

    /**
     * Searches posts by keyword with highlighting and pagination.
     */
    public static void searchPosts(String keyword, int curPage, int pageSize,
            FindCallback<AVObject> callback) {
        AVSearchQuery query = new AVSearchQuery<>(keyword);
        query.setLimit(pageSize);
        // Pages count from zero: curPage 3 with pageSize 10 skips 30 results.
        query.setSkip(curPage * pageSize);
        // Matched keyword text is wrapped starting with this font tag.
        query.setHightLights("<font color='#E68A00'>");
        query.include("user");
        query.include("forum");
        query.orderByDescending("updatedAt");
        query.findInBackground(callback);
    }
}
