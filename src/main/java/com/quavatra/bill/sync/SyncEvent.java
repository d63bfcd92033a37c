/*
 * Event posted on EventBus to report a sync outcome (OK, LOGIN_REQUIRED or NET_ERROR) with an
 * optional message.
 */
package com.quavatra.bill.sync;

public class SyncEvent {
    public static final int OK = 0;
    public static final int LOGIN_REQUIRED = 1;
    public static final int NET_ERROR = -1;
    public int code = 0;
    public String message;

    public SyncEvent(int code) {
        this.code = code;
    }
}
