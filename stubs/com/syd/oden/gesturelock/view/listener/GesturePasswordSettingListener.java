// Stand-in for the gesturelock library (com.syd.oden.gesturelock, not served): setting a new
// password by drawing it twice.
package com.syd.oden.gesturelock.view.listener;

public interface GesturePasswordSettingListener {
    /** First drawing done with count points; false makes the user draw it again. */
    boolean onFirstInputComplete(int count);

    void onSuccess();

    void onFail();
}
