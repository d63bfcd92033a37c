// Stands in for LeanCloud's SDK: an error of the backend, with its code.
package com.avos.avoscloud;

public class AVException extends Exception {
    static final int OBJECT_NOT_FOUND = 101;
    public static final int DUPLICATE_VALUE = 137;
    static final int USER_MOBILEPHONE_NUMBER_TAKEN = 214;
    static final int OTHER_CAUSE = -1;

    private final int code;

    AVException(int code, String message) {
        super(message);
        this.code = code;
    }

    public AVException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
        this.code = OTHER_CAUSE;
    }

    public int getCode() {
        return code;
    }
}
