/*
 * Login screen with two ways in: a QQ login through the Tencent SDK, and an OA web login in
 * WebOALoginActivity. On creation it logs out any live SDK session. It then either jumps straight
 * to MainActivity when LoginManager reports a login, or runs LoginManager.autoLogin on a
 * background thread. A QQ login goes from the SDK into LoginCallBack, which stores the openid and
 * token in the login_info preferences and requests the user's profile. GetUserInfoCallBack then
 * stores the nickname, copies it into the application settings and opens MainActivity.
 */
package com.tencent.qnet.ui.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.connect.UserInfo;
import com.tencent.qnet.R;
import com.tencent.qnet.common.SystemUtil;
import com.tencent.qnet.global.GlobalSettings;
import com.tencent.qnet.global.QnetApplication;
import com.tencent.qnet.ui.MainActivity;
import com.tencent.qnet.ui.login.activity.WebOALoginActivity;
import com.tencent.qnet.ui.login.manager.LoginManager;
import com.tencent.qnet.ui.login.model.ConnInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
    // 成员变量
    private ImageView oaLogin;
    private ImageView qqLogin;
    private Tencent mTencent;
    /**
     * One listener serves both the login started in onClick and the result forwarded in
     * onActivityResult, so every SDK login result reaches the same handler.
     */
    private LoginCallBack loginCallBack = new LoginCallBack();
    /**
     * Used only after LoginCallBack has set the token; its onComplete is where the QQ path opens
     * MainActivity.
     */
    private GetUserInfoCallBack getUserInfoCallBack = new GetUserInfoCallBack();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 激活登录回调
        if (requestCode == 11101 ||
                requestCode == 10102) {
            Tencent.onActivityResultData(requestCode, resultCode, data, loginCallBack);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.qqlogin) {
            Log.v(GlobalSettings.LOG_TAG, "qq login onclick");
            // onCreate logs out any valid session, so this check normally passes; if a session is
            // still valid, the click does nothing.
            if (!mTencent.isSessionValid()) {
                // login
                mTencent.login(this, "all", loginCallBack);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        mTencent = Tencent.createInstance("YOUR_QQ_CONNECT_APPID", this.getApplicationContext(), "");
        // Dropping a session left from an earlier run means each visit here ends in a fresh login
        // or the auto login below.
        if (mTencent.isSessionValid()) {
            mTencent.logout(this);
        }

        oaLogin = (ImageView) findViewById(R.id.oalogin);
        qqLogin = (ImageView) findViewById(R.id.qqlogin);
        qqLogin.setOnClickListener(this);
        oaLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(LoginActivity.this, WebOALoginActivity.class);
                // NEW_TASK together with CLEAR_TASK removes this activity along with the rest of
                // the task, so the web screen comes back here by starting a new LoginActivity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        // When already logged in, the listeners above are still set, but the screen closes at
        // once.
        if (LoginManager.IS_LOGIN) {
            Intent intent = new Intent();
            intent.setClass(this, MainActivity.class);
            startActivity(intent);
            finish();
        } else {
            // The auto login runs off the main thread, and its runnable decides whether to leave
            // this screen.
            new Thread(new AutoLoginRunnable()).start();
        }
        // A failure to read or show the version is printed and ignored, so the screen still loads.
        try {
            TextView version = (TextView) findViewById(R.id.txtVersion);
            version.setText(String.format("v%s",SystemUtil.getAppVersionInfo(this).versionName));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void startMainActivity() {
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Receives the profile requested by LoginCallBack. onComplete opens MainActivity even when
     * there is no nickname or the JSON cannot be parsed, while onError and onCancel only log and
     * leave the user on this screen.
     */
    class GetUserInfoCallBack implements IUiListener {

        @Override
        public void onComplete(Object response) {
            Log.v(GlobalSettings.LOG_TAG, "GetUserInfoCallBack");
            // get nick name
            try {
                JSONObject jsonResponse = new JSONObject(response.toString());
                if (jsonResponse.has("nickname")) {
                    Log.v(GlobalSettings.LOG_TAG, "nick name : " + jsonResponse.getString("nickname"));

                    // The nickname is written to login_info first, then read back from there into
                    // the application settings under KEY_USER; if the read finds nothing, an empty
                    // string is stored.
                    SharedPreferences spLogin = LoginActivity.this.getSharedPreferences(
                            "login_info", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = spLogin.edit();
                    editor.putString("qq_connect_nick", jsonResponse.getString("nickname"));
                    editor.commit();

                    // share with setting
                    ((QnetApplication) QnetApplication.getContext()).getmSetting().edit().putString(
                            GlobalSettings.KEY_USER,
                            spLogin.getString("qq_connect_nick", "")
                    ).apply();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Reached after a parsed response and after a JSONException alike.
            startMainActivity();
        }

        @Override
        public void onError(UiError uiError) {
            Log.e(GlobalSettings.LOG_TAG, "user info error.");
        }

        @Override
        public void onCancel() {
            Log.v(GlobalSettings.LOG_TAG, "user info cancel");
        }
    }

    /**
     * Receives the SDK login result; onError and onCancel only log, so the user stays on this
     * screen to try again.
     */
    class LoginCallBack implements IUiListener {

        @Override
        public void onComplete(Object response) {
            Log.v(GlobalSettings.LOG_TAG, "LoginCallBack");
            // save login info
            try {
                JSONObject jsonResponse = new JSONObject(response.toString());
                // A missing access_token or openid throws JSONException here, which skips storing
                // and the profile request, so the user stays on this screen.
                mTencent.setAccessToken(
                        jsonResponse.getString("access_token"),
                        "604800"
                );
                mTencent.setOpenId(jsonResponse.getString("openid"));

                // save to shared preferences
                SharedPreferences spLogin = LoginActivity.this.getSharedPreferences(
                        "login_info", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = spLogin.edit();
                editor.putString("qq_connect_openid", jsonResponse.getString("openid"));
                editor.putString("qq_connect_access", jsonResponse.getString("access_token"));
                // The login time is saved as milliseconds since the epoch, next to the openid and
                // token.
                editor.putLong("qq_connect_lastlogintime", System.currentTimeMillis());
                editor.commit();

                // get user info
                UserInfo userInfo = new UserInfo(LoginActivity.this, mTencent.getQQToken());
                // The profile request uses the token just set, and its result goes to
                // GetUserInfoCallBack.
                userInfo.getUserInfo(getUserInfoCallBack);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(UiError uiError) {
            Log.e(GlobalSettings.LOG_TAG, "Login error.");
        }

        @Override
        public void onCancel() {
            Log.v(GlobalSettings.LOG_TAG, "Login cancel");
        }
    }

    class AutoLoginRunnable implements Runnable {
        @Override
        public void run() {
            ConnInfo connInfo = LoginManager.autoLogin(LoginActivity.this);
            // On success, LoginManager.autoLoginSuccess gets the result and this screen closes.
            // Otherwise MainActivity opens only if LoginManager.isAutoQQConnectLogin accepts the
            // stored QQ login; if neither holds, the screen stays for a manual login.
            if (connInfo.isSuccess()) {
                LoginManager.autoLoginSuccess(LoginActivity.this, connInfo.getResult());
                // finish activity
                finish();
            } else {
                if (LoginManager.isAutoQQConnectLogin(LoginActivity.this, mTencent)) {
                    startMainActivity();
                }
            }
        }
    }
}
