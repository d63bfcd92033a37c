// Stand-in for the changeskin library (com.zhy.changeskin): progress of a skin change.
package com.zhy.changeskin;

public interface SkinChangingCallback {

    void onStart();

    void onComplete();

    void onError(Exception e);
}
