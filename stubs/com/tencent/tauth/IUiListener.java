// Stand-in for the QQ SDK (com.tencent.tauth): the listener of a QQ request.
package com.tencent.tauth;

public interface IUiListener {

    void onComplete(Object response);

    void onError(UiError uiError);

    void onCancel();
}
