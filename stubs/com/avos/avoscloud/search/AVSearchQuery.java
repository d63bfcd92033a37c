// Stands in for LeanCloud's SDK: full-text search over the string fields of the stored objects.
package com.avos.avoscloud.search;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;

public class AVSearchQuery<T extends AVObject> extends AVQuery<T> {
    private final String[] terms;

    /** Every word of the keyword must appear, in any case, in some string field. */
    public AVSearchQuery(String keyword) {
        super(null);
        terms = keyword.trim().toLowerCase().split("\\s+");
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setLimit(int limit) {
        limit(limit);
    }

    public void setSkip(int skip) {
        skip(skip);
    }

    /** The markup for matches in the highlights; the app reads no highlights, so none are made. */
    public void setHightLights(String highlights) {
    }

    @Override
    protected boolean matches(AVObject object) throws AVException {
        if (!super.matches(object)) {
            return false;
        }
        // Matching runs on the device as plain lowercase substring tests over the object's text,
        // unlike LeanCloud's search, which the server answers.
        String all = text(object).toLowerCase();
        for (String term : terms) {
            if (!all.contains(term)) {
                return false;
            }
        }
        return true;
    }
}
