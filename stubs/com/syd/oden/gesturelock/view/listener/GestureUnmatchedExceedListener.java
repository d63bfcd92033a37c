// Stand-in for the gesturelock library (com.syd.oden.gesturelock, not served): too many wrong
// patterns in a row.
package com.syd.oden.gesturelock.view.listener;

public interface GestureUnmatchedExceedListener {
    void onUnmatchedExceedBoundary();
}
