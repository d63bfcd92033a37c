/*
 * Shared helpers for the answer tests: clearing static preference caches, signing in, creating
 * question and answer rows in the backing store, reloading rows by id and waiting on the main
 * looper. Question and answer rows come from row, which fills the fields the lists read and sleeps
 * 2 ms first so that updateTime values differ. waitFor polls a condition while moving looper time
 * forward, so results that worker threads post to the main thread get delivered.
 */
package com.quavatra.answer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.LogInCallback;
import com.quavatra.answer.util.PrefsHelper;
import com.quavatra.base.util.AppHelper;
import com.quavatra.common.UserInfoHelper;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Test data and waiting for the app's worker threads. */
public final class QaTestSupport {

    /** Drops preferences that static fields kept from an earlier test's application. */
    public static void reset() {
        AppHelper.prefs = null;
        AppHelper.todayPrefs = null;
        PrefsHelper.prefs = null;
    }

    /** Logs in as the app does after a WeChat login: session, user row and LOGIN_STATUS. */
    public static AVUser login(String uid, String nickname) throws Exception {
        // The callback is empty and getCurrentUser is read right after, so the login must have set
        // the current user by the time this call returns.
        AVUser.loginWithAuthData(new AVUser.AVThirdPartyUserAuth("token", "0", "weixin", uid),
                new LogInCallback<AVUser>() {
                    @Override
                    public void done(AVUser user, AVException e) {
                    }
                });
        AVUser me = AVUser.getCurrentUser();
        // loginType is "weixin" plus the uid, the same kind as the login status set below.
        me.put("loginType", "weixin" + uid);
        me.put("nickname", nickname);
        me.save();
        UserInfoHelper.getInstance().setLoginStatus("weixin");
        // Runs the main-thread work queued during login before the caller goes on.
        idle();
        return me;
    }

    public static AVUser user(String nickname) throws Exception {
        // A saved user that is not logged in and has only a nickname, used as the author of rows.
        AVUser user = new AVUser();
        user.put("nickname", nickname);
        user.save();
        return user;
    }

    /**
     * viewers seeds viewerCount so that a list's "N人看过" text can be checked against it.
     */
    public static AVObject question(AVUser user, String content, int viewers) throws Exception {
        AVObject q = row("QuestionModel", user, content);
        q.put("viewerCount", viewers);
        q.save();
        return q;
    }

    public static AVObject answer(AVUser user, AVObject question, String content) throws Exception {
        AVObject a = row("AnswerModel", user, content);
        // type 0 and replyTo tie the answer to its question.
        a.put("type", 0);
        a.put("replyTo", question);
        a.save();
        return a;
    }

    private static AVObject row(String className, AVUser user, String content) throws InterruptedException {
        Thread.sleep(2); // newest-first lists need distinct times
        AVObject o = new AVObject(className);
        o.put("user", user);
        o.put("content", content);
        // delete starts as false; the delete tests expect deletion to set this flag to true while
        // the row stays in the store.
        o.put("delete", false);
        o.put("updateTime", System.currentTimeMillis());
        return o;
    }

    public static AVObject fetch(String className, String id) throws Exception {
        // Builds a reference from the id and fetches it, so assertions read the stored values
        // rather than the caller's in-memory object.
        AVObject o = AVObject.createWithoutData(className, id);
        o.fetch();
        return o;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (at most ~6 s). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 300 rounds, each with a 10 ms real sleep so worker threads progress and 10 ms of
        // looper time so their posted results run.
        for (int i = 0; i < 300 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // The condition is checked once more after the loop, so a condition that never held fails
        // with "timed out".
        assertTrue("timed out", condition.call());
    }
}
