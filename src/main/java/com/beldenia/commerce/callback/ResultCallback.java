/*
 * Callback receiving one result or the AVException from a query.
 */
package com.beldenia.commerce.callback;

import com.avos.avoscloud.AVException;

/*
返回单个结果接口
 */
public interface ResultCallback<T> {
    void onResult(T result, AVException e);
}
