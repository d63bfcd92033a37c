/*
 * Exercises the SMS verify and phone-bind dialogs of LoginLauncher and the forbidden-user dialog
 * of UserInfoHelper, each shown over a QuestionListActivity host. requestCode types a phone, taps
 * the code button and reads the generated code out of LoginLauncher's private smsCode field by
 * reflection. submit types a code, taps login and lets queued work finish, so toasts and saves can
 * be checked right after. QaTestSupport.reset runs before each test so users and rows from one
 * test never reach another.
 */
package com.quavatra.common;

import static com.quavatra.answer.QaTestSupport.fetch;
import static com.quavatra.answer.QaTestSupport.idle;
import static com.quavatra.answer.QaTestSupport.login;
import static com.quavatra.answer.QaTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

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
        // The dialog is shown from posted work, so the main looper is advanced 200 ms before the
        // latest dialog is taken and asserted visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Asks the stand-in server for a code for the phone typed into the dialog; returns the code that the SMS carries. */
    private static String requestCode(Dialog dialog, String phone) throws Exception {
        ((EditText) dialog.findViewById(R.id.etLoginName)).setText(phone);
        Button codeButton = dialog.findViewById(R.id.btnSmdcode);
        codeButton.performClick();
        // After a successful request the button shows a countdown starting at "60s" and stays
        // disabled, so waiting for that text proves the request went out; the code read from
        // smsCode must have four characters.
        waitFor(() -> codeButton.getText().toString().equals("60s"));
        assertFalse(codeButton.isEnabled());
        Field field = LoginLauncher.class.getDeclaredField("smsCode");
        field.setAccessible(true);
        String code = (String) field.get(LoginLauncher.getInstance());
        assertEquals(4, code.length());
        return code;
    }

    private static void submit(Dialog dialog, String code) {
        ((EditText) dialog.findViewById(R.id.etSmsCode)).setText(code);
        dialog.findViewById(R.id.btnLogin).performClick();
        idle();
    }

    @Test
    public void verifyDialogUnlocksWithTheSmsCodeOnly() throws Exception {
        final String[] result = {null};
        LoginLauncher.getInstance().showVerifyDialog(host(), res -> result[0] = (String) res);
        Dialog dialog = shown();
        String code = requestCode(dialog, "13800138000");
        // Picks a wrong code that cannot equal the real one: 2222 if the real code is 1111,
        // otherwise 1111; the dialog must stay open and show the error toast.
        submit(dialog, code.equals("1111") ? "2222" : "1111");
        assertEquals("验证失败，验证码错误！", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        // Only the code from smsCode passes: the callback receives "success" and the dialog
        // closes.
        submit(dialog, code);
        assertEquals("success", result[0]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void bindDialogBindsAPhoneThatNoOtherUserHas() throws Exception {
        // Another saved user already holds 13900139000, so binding that number must fail; a free
        // number then succeeds and lands in the logged-in user's _User row.
        AVUser other = new AVUser();
        other.setMobilePhoneNumber("13900139000");
        other.save();
        AVUser me = login("u1", "我");
        Activity host = host();

        LoginLauncher.getInstance().showBindDialog(host);
        Dialog dialog = shown();
        submit(dialog, requestCode(dialog, "13900139000"));
        assertEquals("绑定失败,手机号已绑定其他账号！", ShadowToast.getTextOfLatestToast());

        LoginLauncher.getInstance().showBindDialog(host);
        dialog = shown();
        submit(dialog, requestCode(dialog, "13800138000"));
        assertEquals("绑定成功！", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        assertEquals("13800138000", fetch("_User", me.getObjectId()).getString("mobilePhoneNumber"));
    }

    @Test
    public void forbiddenDialogStopsForbiddenAndLoggedOutUsers() throws Exception {
        Activity host = host();
        // Logged out, showForbiddenDialog returns true and shows a dialog; logged in and not
        // forbidden it returns false; after forbidden is saved as true it returns true with the
        // tip2 message.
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
