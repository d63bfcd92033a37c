/*
 * Callback for a finished swipe-back slide; the integer reports a direction code.
 */
package com.quavatra.starts.base;

public interface SlidePositionListener {
    void onSlideFinished(int direction);
}
