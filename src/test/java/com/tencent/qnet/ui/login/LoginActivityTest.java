package com.tencent.qnet.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.tencent.qnet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Test
    public void launchShowsBothLoginButtonsAndTheVersion() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.oalogin).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.qqlogin).getVisibility());
        assertTrue(activity.findViewById(R.id.oalogin).hasOnClickListeners());
        assertEquals("v1.0", ((TextView) activity.findViewById(R.id.txtVersion)).getText().toString());
    }
}
