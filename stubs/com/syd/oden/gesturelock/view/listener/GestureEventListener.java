// Stand-in for the gesturelock library (com.syd.oden.gesturelock, not served): a pattern was drawn
// while a password is set.
package com.syd.oden.gesturelock.view.listener;

public interface GestureEventListener {
    void onGestureEvent(boolean matched);
}
