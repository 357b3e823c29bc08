// Stand-in for the QQ Connect SDK's user info call (a sign-in service that is not used here):
// answers a nickname made from the signed-in openid.
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

public class UserInfo {
    private final QQToken mToken;

    public UserInfo(Context context, QQToken token) {
        mToken = token;
    }

    public void getUserInfo(IUiListener listener) {
        if (!mToken.isSessionValid()) {
            listener.onError(new UiError(100030, "not signed in"));
            return;
        }
        try {
            JSONObject response = new JSONObject();
            response.put("ret", 0);
            response.put("nickname", "QQ_" + mToken.getOpenId().substring(0, 8));
            listener.onComplete(response);
        } catch (Exception e) {
            listener.onError(new UiError(-1, e.toString()));
        }
    }
}
