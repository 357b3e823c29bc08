/*
 * Starts a QnetServer and saves its URL in the app's settings under ServerHelper.KEY_SERVER_URL.
 * It then resolves this package's launcher activity and builds it with Robolectric the way a
 * launch would. It walks the resulting view tree and prints its visible texts and clickable
 * images, then stops the server.
 */
package com.tencent.qnet;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.qnet.global.QnetApplication;
import com.tencent.qnet.global.ServerHelper;
import com.tencent.qnet.server.QnetServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (README): the server stand-in on loopback, the app pointed at it, the manifest's
 * launcher activity opened as Android opens it, and what its screen shows printed. Not a test:
 * the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        // Integer.getInteger gives 0 when the qnet.port property is unset.
        QnetServer server = new QnetServer(Integer.getInteger("qnet.port", 0), 1).start();
        QnetApplication app = (QnetApplication) RuntimeEnvironment.getApplication();
        // The URL is committed before the activity is built, so setup already sees it.
        app.getmSetting().edit().putString(ServerHelper.KEY_SERVER_URL, server.getUrl()).commit();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The first launcher activity found is used, and get(0) throws if the package declares
        // none.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        // setup() moves the activity through create, start, resume and making it visible, so the
        // view tree is fully laid out.
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        System.out.println("Server stand-in: " + server.getUrl());
        System.out.println("Screen: " + type.getSimpleName());
        print(activity.getWindow().getDecorView());
        server.stop();
    }

    private static void print(View view) {
        // GONE and INVISIBLE views are skipped along with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons extend TextView and land here, marked as buttons when clickable; a TextView with
        // empty text prints nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println((view.isClickable() ? "  [button] " : "  [text] ") + ((TextView) view).getText());
        } else if (view instanceof ImageView && view.hasOnClickListeners()) {
            // The content description may be null, which prints as "null".
            System.out.println("  [button] " + view.getContentDescription());
        } else if (view instanceof ViewGroup) {
            // Children are printed depth first, in child order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
