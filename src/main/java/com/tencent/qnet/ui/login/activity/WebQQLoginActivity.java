/*
 * Hosts the QQ web login page in a WebView and watches each navigation in WebQQLoginClient. Before
 * loading, setWebview clears the cache, history and cookies. Links to registration, password
 * recovery, account and support pages open outside the app through an ACTION_VIEW intent. Any
 * other URL except the two landing pages loads in the same WebView. On a landing page, the cookies
 * for that URL go to LoginManager, and WebQQLoginRunnable runs LoginManager.autoLogin on a worker
 * thread. It reports 0 or 1 to WebQQLoginHandler, which on 0 closes the screen and calls
 * LoginManager.autoLoginSuccess.
 */
package com.tencent.qnet.ui.login.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tencent.qnet.R;
import com.tencent.qnet.global.GlobalSettings;
import com.tencent.qnet.ui.login.LoginActivity;
import com.tencent.qnet.ui.login.manager.LoginManager;
import com.tencent.qnet.ui.login.model.ConnInfo;
import com.tencent.qnet.ui.login.model.CookieInfo;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

/**
 * Works like WebOALoginActivity for the QQ web login page. It stores cookies as a QQ login and
 * accepts two landing URLs.
 */
public class WebQQLoginActivity extends AppCompatActivity {
    public final int REQ_QLOGIN = 0x100;
    /**
     * Set true only by the handler on success; while it is false, each landing URL starts a login.
     */
    private boolean mLoginFlag;
    private Toolbar toolbar;
    private WebView mWebView;
    private String URL;
    private String mSkey;
    private String mUin;

    /**
     * Built during activity construction, so it is bound to the main looper, and messages from the
     * worker thread are handled on the main thread.
     */
    private Handler mHandler = new WebQQLoginHandler(this);
    /**
     * Assigned on the worker thread before its message is sent, then read by the handler.
     */
    private ConnInfo conninfo;

    /**
     * From API 22 only removeAllCookies and flush are called; older versions also remove session
     * cookies through CookieSyncManager.
     */
    public static void clearCookies(Context context) {
        // Edge case: an illegal state exception is thrown if an instance of CookieSyncManager has not be created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager instance = CookieManager.getInstance();
            instance.removeAllCookie();
            instance.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_qqlogin);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WebQQLoginActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        });

        mWebView = (WebView) findViewById(R.id.webview);
        // Starts false, so the first landing URL reached triggers a login.
        mLoginFlag = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Method m = mWebView.getSettings().getClass().getMethod("setAllowUniversalAccessFromFileURLs", boolean.class);
                if (m != null) {
                    m.invoke(mWebView.getSettings(), true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        setWebview();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with nothing added shows an empty options menu.
        return true;
    }


    public void onDestroy() {
        // The WebView is removed from its parent before destroy; nothing is done when it was never
        // found.
        if (mWebView != null) {
            ViewGroup parent = (ViewGroup) mWebView.getParent();
            if (parent != null) {
                parent.removeView(mWebView);
            }
            mWebView.removeAllViews();
            mWebView.destroy();
        }
        super.onDestroy();
    }


    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here and reopens LoginActivity rather than going back in the WebView.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 转换到上个界面
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void setWebview() {
        // Cache, history and cookies are all cleared so the page opens without an earlier session;
        // LOAD_NO_CACHE keeps later loads off the cache.
        mWebView.clearCache(true);
        mWebView.clearHistory();
        clearCookies(this);
        URL = "https://xui.ptlogin2.qq.com/cgi-bin/xlogin?appid=716027609&pt_3rd_aid=101488970&daid=383&pt_skey_valid=0&style=9&s_url=http%3A%2F%2Fconnect.qq.com&refer_cgi=authorize&which=&response_type=code&client_id=101488970&redirect_uri=http%3A%2F%2Fwetest.qq.com%2Fauth%2Fqqconnect&state=check";
        mWebView.setWebViewClient(new WebQQLoginClient());
        final WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.loadUrl(URL);
        Log.v(GlobalSettings.LOG_TAG, "load url " + URL);
    }

    private class WebQQLoginClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // These are matched with contains, so a matching page opens in an outside app even
            // with extra query text; returning true keeps it out of the WebView.
            if (url.contains("https://ssl.ptlogin2.qq.com/j_newreg_url") ||
                    url.contains("https://ssl.ptlogin2.qq.com/ptui_forgetpwd") ||
                    url.contains("http://id.qq.com/index.html#account") ||
                    url.contains("http://support.qq.com/write.shtml?guest")) {
                // 外链处理
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                return true;
            }

            // Either landing URL, matched exactly, counts as a finished web login, for example
            // after registration completes; once the flag is set, neither one starts another
            // login.
            if (!mLoginFlag && (
                    url.equals("https://wetest.qq.com/") ||
                            url.equals("https://wetest.qq.com/register/complete"))) {
                // Cookies are read for the URL that actually matched, so the login works from
                // either landing page.
                CookieSyncManager.createInstance(WebQQLoginActivity.this);
                String cookies = CookieManager.getInstance().getCookie(url);

                CookieInfo cookieInfo = new CookieInfo();
                // When no cookies are found, parsing is skipped and the empty CookieInfo is still
                // stored.
                if (cookies != null) {
                    LoginManager.parseCookie(cookies, cookieInfo);
                }
                // Stored under the QQ login type, where the OA screen uses the OA type.
                LoginManager.setCookie(cookieInfo, LoginManager.LOGIN_TYPE_QQ);
                // Posting moves the login out of this WebView callback and onto the handler.
                mHandler.post(new WebQQLoginRunnable());
                return true;
            }

            // Every other URL is loaded explicitly in this WebView, and true skips the default
            // handling.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }

    /**
     * Static, and holding only a weak reference, so a queued message does not keep a closed
     * activity alive.
     */
    static class WebQQLoginHandler extends Handler {

        private final WeakReference<WebQQLoginActivity> mActivity;

        public WebQQLoginHandler(WebQQLoginActivity activity) {
            mActivity = new WeakReference<WebQQLoginActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // A result that comes after the screen is gone is dropped.
            WebQQLoginActivity mContext = mActivity.get();
            if (mContext == null || mContext.isDestroyed())
                return;
            switch (msg.what) {
                // 0 means autoLogin succeeded; the flag then blocks further landing navigations
                // from logging in again.
                case 0:
                    mContext.mLoginFlag = true;
                    mContext.finish();
                    LoginManager.autoLoginSuccess(mContext, mContext.conninfo.getResult());
                    break;
                // 1 only logs the result, so the user stays on the current page and can try again.
                case 1:
                    Log.e(GlobalSettings.LOG_TAG, "WebQQLogin Fail : " + mContext.conninfo.getResult());
                    break;
                default:
                    Log.e(GlobalSettings.LOG_TAG, "LoginWebQQResult is error : " + msg.what);
                    break;
            }
        }
    }

    /**
     * Runs on the handler's thread once posted, then starts a worker thread so autoLogin does not
     * hold up the main thread.
     */
    class WebQQLoginRunnable implements Runnable {
        @Override
        public void run() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The message is sent only after conninfo holds this attempt's result, so the
                    // handler reads what was just written.
                    Message msg = mHandler.obtainMessage();
                    conninfo = LoginManager.autoLogin(WebQQLoginActivity.this);
                    msg.what = conninfo.isSuccess() ? 0 : 1;
                    mHandler.sendMessage(msg);
                }
            }).start();
        }
    }
}
