/*
 * Checks that the login guard blocks, with a tip dialog, only when nobody is logged in or when a
 * "qq" login's stored profile result is not usable. shownTip advances looper time, requires the
 * latest dialog to be showing, dismisses it and returns its tip2 text. Every blocked call is
 * followed by one shownTip, so the next check reads a fresh dialog rather than a stale one.
 */
package com.quavatra.answer;

import static com.quavatra.answer.QaTestSupport.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.avos.avoscloud.AVUser;
import com.quavatra.base.util.AppHelper;
import com.quavatra.forum.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LoginGuardTest {

    @Before
    public void setUp() {
        QaTestSupport.reset();
    }

    private static String shownTip() {
        // idleFor moves the clock forward, so a dialog posted with a delay of up to 200 ms
        // appears; plain idle would run only tasks that are already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.dismiss();
        // The text is read after dismiss; the dismissed dialog's views still hold it.
        return ((TextView) dialog.findViewById(R.id.tip2)).getText().toString();
    }

    @Test
    public void guardStopsLoggedOutAndUnfinishedQqUsersOnly() throws Exception {
        QuestionListActivity host = Robolectric.buildActivity(QuestionListActivity.class).setup().get();
        host.findViewById(R.id.tvAsk).performClick();
        assertEquals("您还没有登录,请先登录", shownTip());
        // The blocked tap started no screen.
        assertNull(shadowOf(host).getNextStartedActivity());

        AVUser me = login("u1", "我");
        // A "qq"-prefixed loginType makes the guard consult qq_json_result, which at first holds
        // only a code field and no ret.
        me.put("loginType", "qq" + "u1");
        me.save();
        AppHelper.putString("qq_json_result", "{\"code\":\"100030\"}");
        assertTrue(LoginGuard.requireLogin(host, null));
        assertEquals("您的用户身份尚未完善，请退出重新登录", shownTip());

        AppHelper.putString("qq_json_result", "{\"ret\":0,\"nickname\":\"我\"}");
        // Once a result with ret 0 is stored, the same qq user passes, and false means the guard
        // did not block.
        assertFalse(LoginGuard.requireLogin(host, null));
        // An empty loginType blocks again with the same tip, even though a session exists.
        me.put("loginType", "");
        me.save();
        assertTrue(LoginGuard.requireLogin(host, null));
        assertEquals("您的用户身份尚未完善，请退出重新登录", shownTip());
    }
}
