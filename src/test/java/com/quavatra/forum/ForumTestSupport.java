/*
 * Builds forum fixtures for tests by saving users, boards, posts and comments to the AVOS cloud
 * backend, then reads them back into the app's ForumModel and PostModel through ModelConverter.
 * Fixtures reference each other as pointers, so a board and an author must be saved before a post,
 * and a post before its comments. login also leaves the signed-in state in AVUser's current user
 * and in AppHelper prefs, which later screens read. waitFor pumps the Robolectric main looper so
 * callbacks posted from background work get run.
 */
package com.quavatra.forum;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.LogInCallback;
import com.quavatra.base.util.AppHelper;
import com.quavatra.forum.data.ModelConverter;
import com.quavatra.forum.model.ForumModel;
import com.quavatra.forum.model.PostModel;

import java.util.List;
import java.util.concurrent.Callable;

/** Server-side data and the signed-in user for the forum tests. */
public class ForumTestSupport {

    /**
     * Polls up to 400 times with a 25 ms sleep, so it gives up after roughly 10 seconds and
     * returns without throwing; the caller's assertions then report the failure. Each round idles
     * the main looper so posted results are delivered. The final idle runs anything posted just as
     * done turned true.
     */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 400 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A QQ account signed in, as the login dialog leaves it. */
    public static AVUser login(String uid, String nickname) throws Exception {
        // The callback is empty; the signed-in user is read from getCurrentUser just below rather
        // than from the callback.
        AVUser.loginWithAuthData(new AVUser.AVThirdPartyUserAuth("token", "0", "qq", uid), new LogInCallback<AVUser>() {
            public void done(AVUser user, AVException e) {
            }
        });
        AVUser user = AVUser.getCurrentUser();
        user.put("nickname", nickname);
        user.put("loginType", "qq" + uid);
        user.put("mobilePhoneNumber", "13800000000");
        user.save();
        // These two prefs are set by hand so the app sees a QQ login without running the login
        // dialog.
        AppHelper.putString("LOGIN_STATUS", "qq");
        AppHelper.putString("qq_json_result", "{\"ret\":0,\"nickname\":\"" + nickname + "\"}");
        return user;
    }

    /**
     * Saves a user that is never signed in, for use as another author or as a receiver.
     */
    public static AVUser user(String nickname) throws Exception {
        AVUser user = new AVUser();
        user.put("nickname", nickname);
        user.save();
        return user;
    }

    /**
     * Boards are saved as published with minAge 0. The key "discription" is spelled as the stored
     * field expects.
     */
    public static AVObject board(String name) throws Exception {
        AVObject board = new AVObject("ForumModel");
        board.put("nameCn", name);
        board.put("discription", name + "的简介");
        board.put("publish", true);
        board.put("minAge", 0);
        board.put("package_name", "com.quavatra.bill");
        board.save();
        return board;
    }

    /**
     * Both time fields take lastReply, so on a fixture post they never differ; all counters start
     * at zero.
     */
    public static AVObject post(AVObject board, AVUser author, String title, String body, String tag, long lastReply) throws Exception {
        AVObject post = new AVObject("PostModel");
        post.put("title", title);
        post.put("content", body);
        post.put("anonymous", false);
        post.put("hasVote", false);
        post.put("user", author);
        post.put("forum", board);
        post.put("delete", 0);
        post.put("reportCount", 0);
        post.put("replyCount", 0);
        post.put("lastUpdateTime", lastReply);
        post.put("lastReplyTime", lastReply);
        post.put("tag", tag);
        post.save();
        return post;
    }

    public static AVObject comment(AVObject post, AVUser author, AVUser receiver, String text, String replyModel, String replyId, int replyCount) throws Exception {
        AVObject comment = new AVObject("CommentModel");
        comment.put("content", text);
        comment.put("anonymous", false);
        comment.put("user", author);
        comment.put("receiver", receiver);
        comment.put("post", post);
        comment.put("replyModel", replyModel);
        comment.put("replyId", replyId);
        comment.put("replyCount", replyCount);
        comment.put("delete", 0);
        // Unlike a post's times, this comes from the wall clock, so it differs between runs.
        comment.put("lastUpdateTime", System.currentTimeMillis());
        comment.save();
        return comment;
    }

    /** The post as the post list hands it on, read back from the server with its author and board. */
    public static PostModel postModel(AVObject post) throws Exception {
        AVQuery<AVObject> query = new AVQuery<>("PostModel");
        query.whereEqualTo("objectId", post.getObjectId());
        // Including the pointers makes the author and board come back as full objects, which the
        // converter needs. If no row matches, get(0) throws.
        query.include("user");
        query.include("forum");
        return ModelConverter.toPostModel(query.find().get(0));
    }

    /**
     * Converts the local object as it is, with no read from the server.
     */
    public static ForumModel forumModel(AVObject board) {
        return ModelConverter.toForumModel(board);
    }

    /**
     * A null key skips the filter and returns every row of the class.
     */
    public static List<AVObject> rows(String className, String key, Object value) throws Exception {
        AVQuery<AVObject> query = new AVQuery<>(className);
        if (key != null) {
            query.whereEqualTo(key, value);
        }
        return query.find();
    }
}
