/*
 * Shows an OA web login page in a WebView and turns a finished web login into an app login.
 * setWebview clears the cache and cookies, then loads the login page. When WebLoginClient sees
 * navigation to the landing URL, it hands that URL's cookies to LoginManager as an OA login and
 * posts WebOALoginRunnable. That runnable calls LoginManager.autoLogin on a new thread, keeps the
 * ConnInfo in conninfo, and sends 0 or 1 to WebOALoginHandler, which on 0 closes the screen and
 * calls LoginManager.autoLoginSuccess. Both the back key and the toolbar arrow restart
 * LoginActivity.
 */
package com.tencent.qnet.ui.login.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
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
import android.webkit.SslErrorHandler;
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

public class WebOALoginActivity extends AppCompatActivity {
    /**
     * Set only after a successful login; while it is false, every navigation to the landing URL
     * starts another login attempt.
     */
    private boolean mLoginFlag;
    private Toolbar toolbar;
    private WebView mWebView;
    private String URL;
    /**
     * Written by the worker thread in WebOALoginRunnable and read by the handler; the message is
     * sent only after this field is assigned.
     */
    private ConnInfo conninfo;
    private int finish = 0;

    /**
     * Created while the activity is constructed, so it is bound to the main looper and
     * handleMessage runs on the main thread.
     */
    private Handler mHandler = new WebOALoginHandler(this);

    /**
     * Removes every cookie so each visit starts from a logged-out page. From API 22 the
     * asynchronous removals run with no callback and flush persists the change; older versions go
     * through CookieSyncManager.
     */
    public static void clearCookies(Context context) {
        // Edge case: an illegal state exception is thrown if an instance of CookieSyncManager has not be created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().removeSessionCookies(null);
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
        setContentView(R.layout.activity_web_oalogin);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WebOALoginActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        });

        mWebView = (WebView) findViewById(R.id.webview);
        mLoginFlag = false;
        // JavaScript, and windows opened by script, are enabled for the login page.
        final WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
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

        // The page is loaded only after the settings above are applied.
        setWebview();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with no items added shows an empty options menu.
        return true;
    }


    public void onDestroy() {
        // The WebView is detached from its parent before it is destroyed; this is skipped when the
        // view was never found.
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
        // Back consumes the key and starts LoginActivity again instead of stepping back through
        // web history.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 转换到上个界面
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void setWebview() {
        // The cache and cookies are cleared before loading so an earlier session is not reused,
        // and LOAD_NO_CACHE keeps later loads off the cache as well.
        mWebView.clearCache(true);
        clearCookies(this);
        URL = "https://tapd.tencent.com/ptlogin/ptlogins/login?site=WeTest&ref=https://wetest.qq.com/auth/tapd/";
        mWebView.setWebViewClient(new WebLoginClient());
        final WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.loadUrl(URL);
    }

    private class WebLoginClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The match is exact, so the landing URL with a query or an extra path is loaded
            // normally by the WebView. Returning true stops the WebView from showing the landing
            // page itself.
            if (!mLoginFlag && url.equals("https://wetest.qq.com/")) {

                String cookies = CookieManager.getInstance().getCookie("https://wetest.qq.com/");
                CookieSyncManager.createInstance(WebOALoginActivity.this).sync();
                CookieInfo cookieInfo = new CookieInfo();
                // With no cookies, an empty CookieInfo is still passed to setCookie as an OA
                // login.
                if (cookies != null) {
                    LoginManager.parseCookie(cookies, cookieInfo);
                }
                LoginManager.setCookie(cookieInfo, LoginManager.LOGIN_TYPE_OA);
                // Posting moves the login out of this WebView callback and onto the handler.
                mHandler.post(new WebOALoginRunnable());
                return true;
            }
            // false lets the WebView load every other URL itself.
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any SSL error cancels that load, so the page behind it is not shown.
            handler.cancel();
        }
    }

    /**
     * Static, and holding only a weak reference, so pending messages do not keep a closed activity
     * alive.
     */
    static class WebOALoginHandler extends Handler {

        private final WeakReference<WebOALoginActivity> mActivity;

        public WebOALoginHandler(WebOALoginActivity activity) {
            mActivity = new WeakReference<WebOALoginActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // A result that comes after the screen is gone is dropped.
            WebOALoginActivity mContext = mActivity.get();
            if (mContext == null || mContext.isDestroyed())
                return;
            switch (msg.what) {
                // 0 means autoLogin succeeded; setting the flag stops later landing navigations
                // from starting another login.
                case 0:
                    mContext.mLoginFlag = true;
                    mContext.finish();
                    LoginManager.autoLoginSuccess(mContext, mContext.conninfo.getResult());
                    break;
                // 1 leaves the screen open on its current page, with only a log entry.
                case 1:
                    Log.e(GlobalSettings.LOG_TAG, "WebOALogin Fail : " + mContext.conninfo.getResult());
                    break;
                default:
                    Log.e(GlobalSettings.LOG_TAG, "LoginWebOAResult is error : " + msg.what);
                    break;
            }
        }
    }

    class WebOALoginRunnable implements Runnable {
        @Override
        public void run() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The message is obtained before autoLogin and sent after conninfo is set, so
                    // the handler reads the result written just before it.
                    Message msg = mHandler.obtainMessage();
                    conninfo = LoginManager.autoLogin(WebOALoginActivity.this);
                    msg.what = conninfo.isSuccess() ? 0 : 1;
                    mHandler.sendMessage(msg);
                }
            }).start();
        }
    }
}
