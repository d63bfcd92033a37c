/*
 * Callback receiving a list result or the AVException from a query.
 */
package com.beldenia.commerce.callback;

import com.avos.avoscloud.AVException;

import java.util.List;

/*
列表返回结果接口
 */
public interface ListCallback<T> {
    void onResult(List<T> result, AVException e);
}
