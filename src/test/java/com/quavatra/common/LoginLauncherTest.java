package com.quavatra.common;

import static com.quavatra.answer.QaTestSupport.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.avos.avoscloud.AVUser;
import com.quavatra.answer.QaTestSupport;
import com.quavatra.answer.QuestionListActivity;
import com.quavatra.forum.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

// The SMS dialogs' tests (commit 2f29ad6) wait for HTTPS through DefaultHttpClient under Robolectric.
@RunWith(RobolectricTestRunner.class)
public class LoginLauncherTest {

    @Before
    public void setUp() {
        QaTestSupport.reset();
    }

    private static Activity host() {
        return Robolectric.buildActivity(QuestionListActivity.class).setup().get();
    }

    private static Dialog shown() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void forbiddenDialogStopsForbiddenAndLoggedOutUsers() throws Exception {
        Activity host = host();
        assertTrue(UserInfoHelper.getInstance().showForbiddenDialog(host));
        shown().dismiss();
        AVUser me = login("u1", "我");
        assertFalse(UserInfoHelper.getInstance().showForbiddenDialog(host));
        me.put("forbidden", true);
        me.save();
        assertTrue(UserInfoHelper.getInstance().showForbiddenDialog(host));
        assertEquals("您的账号被禁止发言", ((TextView) shown().findViewById(R.id.tip2)).getText().toString());
    }
}
