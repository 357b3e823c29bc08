/*
 * Drives the login screens under Robolectric against a loopback QnetServer that knows a single
 * session, "abc" for "alice". setUp points the app's saved server URL at that server before any
 * activity is built, so every login call in a test reaches it. The web tests plant cookies and
 * then call the WebView client's shouldOverrideUrlLoading by hand. The QQ test relies on the stub
 * Tencent SDK, which signs in at once. Wait.until polls until the login result shows up.
 */
package com.tencent.qnet.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.tencent.qnet.R;
import com.tencent.qnet.Wait;
import com.tencent.qnet.global.GlobalSettings;
import com.tencent.qnet.global.QnetApplication;
import com.tencent.qnet.global.ServerHelper;
import com.tencent.qnet.server.QnetServer;
import com.tencent.qnet.ui.MainActivity;
import com.tencent.qnet.ui.login.activity.WebOALoginActivity;
import com.tencent.qnet.ui.login.activity.WebQQLoginActivity;
import com.tencent.qnet.ui.login.manager.LoginManager;
import com.tencent.qnet.ui.login.model.CookieInfo;
import com.tencent.tauth.Tencent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Rebuilt for each test on a free port; tearDown stops it so the next test gets its own.
     */
    private QnetServer server;
    private QnetApplication app;

    @Before
    public void setUp() throws Exception {
        server = new QnetServer(0, 1).start();
        server.addSession("abc", "alice");
        app = (QnetApplication) RuntimeEnvironment.getApplication();
        app.getmSetting().edit().putString(ServerHelper.KEY_SERVER_URL, server.getUrl()).commit();
        // IS_LOGIN is static and outlives a test, so it is cleared here; otherwise a Wait.until on
        // it would pass at once.
        LoginManager.IS_LOGIN = false;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Reads from the application's queue, because activities started through the application do
     * not appear on a single activity's shadow; each read removes the intent it returns.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    private static boolean opens(Intent intent, Class<?> activity) {
        // A null intent (nothing started) gives false instead of throwing, so a test can assert
        // that no start happened.
        return intent != null && activity.getName().equals(intent.getComponent().getClassName());
    }

    @Test
    public void launchShowsBothLoginButtonsAndTheVersion() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(activity.findViewById(R.id.oalogin).hasOnClickListeners());
        assertTrue(activity.findViewById(R.id.qqlogin).hasOnClickListeners());
        assertEquals("v1.0", ((TextView) activity.findViewById(R.id.txtVersion)).getText().toString());
    }

    @Test
    public void oaWebLoginStoresTheServersUserAndOpensMain() throws Exception {
        WebOALoginActivity activity = Robolectric.buildActivity(WebOALoginActivity.class).setup().get();
        // The cookies have to be set before the landing URL is handed over, since the session id
        // is read from them at that point.
        CookieManager.getInstance().setCookie("https://wetest.qq.com/", "sessionid=abc");
        CookieManager.getInstance().setCookie("https://wetest.qq.com/", "csrftoken=xyz");
        WebView web = activity.findViewById(R.id.webview);
        // True means the activity takes over the landing URL instead of letting the WebView load
        // it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://wetest.qq.com/"));
        Wait.until(() -> LoginManager.IS_LOGIN);
        // "alice" can only come from the server's session table, so this shows that the user name
        // the server answered was stored.
        assertEquals("alice", GlobalSettings.getInstance().getUserName());
        assertTrue(activity.isFinishing());
        assertTrue(opens(shadowOf(activity).getNextStartedActivity(), MainActivity.class));
    }

    @Test
    public void qqWebLoginOpensOutsideLinksOutsideAndLogsInAtItsLanding() throws Exception {
        WebQQLoginActivity activity = Robolectric.buildActivity(WebQQLoginActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.webview);
        String forgot = "https://ssl.ptlogin2.qq.com/ptui_forgetpwd?x=1";
        // A link outside the login flow is handed to the system as an ACTION_VIEW intent that
        // carries the same URL.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, forgot));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(forgot, outside.getDataString());

        CookieManager.getInstance().setCookie("https://wetest.qq.com/register/complete", "sessionid=abc");
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://wetest.qq.com/register/complete"));
        Wait.until(() -> LoginManager.IS_LOGIN);
        // 2001 is the login type the QQ web landing saves; the default of 0 would mean nothing was
        // stored.
        assertEquals(2001, app.getmSetting().getInt("login_type", 0));
        assertTrue(opens(shadowOf(activity).getNextStartedActivity(), MainActivity.class));
    }

    @Test
    public void qqLoginThroughTheSdkStoresTheNicknameAndOpensMain() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.qqlogin).performClick();
        // The stub UserInfo answers "QQ_" followed by the first 8 characters of the random openid,
        // so only the prefix can be checked.
        assertTrue(GlobalSettings.getInstance().getUserName().startsWith("QQ_"));
        assertTrue(opens(shadowOf(activity).getNextStartedActivity(), MainActivity.class));
        // the stored QQ login then opens the main screen by itself, within its lifetime only
        assertTrue(LoginManager.isAutoQQConnectLogin(activity, Tencent.createInstance("", activity, "")));
        // Moves the last login time back 604800 seconds, which is 7 days, so the stored QQ login
        // counts as out of date.
        activity.getSharedPreferences("login_info", Context.MODE_PRIVATE).edit()
                .putLong("qq_connect_lastlogintime", System.currentTimeMillis() - 604800 * 1000L).commit();
        assertFalse(LoginManager.isAutoQQConnectLogin(activity, Tencent.createInstance("", activity, "")));
    }

    @Test
    public void storedLoginLogsInAtLaunchAndARefusedOneStays() throws Exception {
        CookieInfo cookie = new CookieInfo();
        LoginManager.parseCookie("sessionid=abc; csrftoken=xyz", cookie);
        // Saves a stored session of type 2002 before launch, so LoginActivity finds it and logs in
        // by itself.
        LoginManager.setCookie(cookie, 2002);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The launch logs in without waiting for input, so the test waits for the activity to
        // finish rather than for a click.
        Wait.until(activity::isFinishing);
        assertTrue(opens(nextStarted(), MainActivity.class));
        assertEquals("alice", GlobalSettings.getInstance().getUserName());

        LoginManager.logOut(activity);
        LoginManager.parseCookie("sessionid=stale", cookie);
        // The server has no "stale" session and answers 401, so this stored login must be refused.
        LoginManager.setCookie(cookie, 2002);
        assertFalse(LoginManager.autoLogin(activity).isSuccess());
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Gives the refused login time to come back, then runs whatever it posted to the main
        // thread before the checks below.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertNull(nextStarted());
        // The user name is empty after logOut and stays empty because the refused login stores
        // nothing.
        assertEquals("", GlobalSettings.getInstance().getUserName());
    }
}
