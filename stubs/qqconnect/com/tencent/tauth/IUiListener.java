// Stand-in for the QQ Connect SDK (a sign-in service that is not used here): the called members only.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
