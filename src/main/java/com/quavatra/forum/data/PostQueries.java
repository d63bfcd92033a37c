/*
 * Fetches app notifications and pinned forum posts. queryNotifications asks for rows addressed to
 * the current user's id or to "all", or to "all" alone when nobody is signed in, limited to this
 * app's package and non-abandoned rows; it stores the rows in the local AppNotificationModel table
 * and then hands them to the caller. loadTopPosts reads up to ten top-tagged, undeleted posts of
 * one forum, fills in votes on a TaskExecutor task, drops posts by forbidden authors and posts the
 * list back through BaseApplication.post.
 */
package com.quavatra.forum.data;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.quavatra.base.BaseApplication;
import com.quavatra.base.db.DbUtils;
import com.quavatra.base.util.TaskExecutor;
import com.quavatra.forum.model.AppNotificationModel;
import com.quavatra.forum.model.ForumModel;
import com.quavatra.forum.model.PostModel;
import com.quavatra.forum.model.VoteModel;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Post/notification related LeanCloud queries.
 */
public class PostQueries {

    /**
     * Callback for notifications query.
     */
    public interface NotificationsCallback {
        void onNotifications(List<AVObject> notifications);
    }

    /**
     * Queries notifications for the current user and "all" user, caches results.
     */
    public static void queryNotifications(final NotificationsCallback callback) {
        AVQuery<AVObject> query = new AVQuery<>("AppNotification");
        // With no user this clause is built against null, but it is then replaced by query2 alone.
        query.whereEqualTo("user", AVUser.getCurrentUser() != null ? AVUser.getCurrentUser().getObjectId() : null);
        AVQuery<AVObject> query2 = new AVQuery<>("AppNotification");
        query2.whereEqualTo("user", "all");
        if (AVUser.getCurrentUser() != null) {
            query = AVQuery.or(Arrays.asList(query, query2));
        } else {
            query = query2;
        }
        // Order and the package and abandoned filters are set after the OR is chosen, so they
        // apply to both branches.
        query.orderByDescending("createdAt");
        query.whereEqualTo("packageName", BaseApplication.instance.getPackageName());
        query.whereEqualTo("abandoned", false);
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> avObjects, AVException avException) {
                // The error is neither checked nor passed on; the list is saved and delivered
                // exactly as received.
                saveNotifications(avObjects);
                callback.onNotifications(avObjects);
            }
        });
    }

    /**
     * Replaces the whole cached table only when rows came back, so an empty result keeps the
     * previous notifications; each row stores its id and its toString form.
     */
    private static void saveNotifications(List<AVObject> avObjects) {
        try {
            if (avObjects.size() > 0) {
                DbUtils.deleteBuilder(AppNotificationModel.class).delete();
                for (int i = 0; i < avObjects.size(); i++) {
                    String objStr = avObjects.get(i).toString();

                    AppNotificationModel m = new AppNotificationModel();
                    m.objectId = avObjects.get(i).getObjectId();
                    m.objectStr = objStr;
                    DbUtils.create(m);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads pinned top posts for a forum.
     */
    public static void loadTopPosts(ForumModel forumModel, final RemoteRepository.ResultCallback<PostModel> callback) {
        AVQuery<AVObject> query = new AVQuery<>(PostModel.class.getSimpleName());
        // Up to ten pinned posts, most recently replied first.
        query.orderByDescending("lastReplyTime");
        query.limit(10);
        query.include("user");
        query.include("forum");
        query.whereEqualTo("tag", "top");
        query.whereEqualTo("delete", 0);
        // Forums are referenced by forumModel.objectId, which must match the server-side
        // objectId.
        query.whereEqualTo("forum", AVObject.createWithoutData(ForumModel.class.getSimpleName(), forumModel.objectId));

        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(final List<AVObject> list, final AVException exception) {
                if (exception == null) {
                    if (list == null) {
                        callback.onResult(null, exception);
                        return;
                    }
                    TaskExecutor.execute(new Runnable() {
                        @Override public void run() {
                            final List<PostModel> resultList = new ArrayList<>();

                            for (int i = 0; i < list.size(); i++) {
                                PostModel m = ModelConverter.toPostModel(list.get(i));
                                // Same vote loading as the feed: one blocking query per voting
                                // post, results added in reverse order, and a failed lookup still
                                // leaves the post in the list.
                                if (m.hasVote) {
                                    AVQuery<AVObject> query2 = new AVQuery<>(VoteModel.class.getSimpleName());
                                    query2.whereEqualTo("post", list.get(i));
                                    try {
                                        List<AVObject> resultList2 = query2.find();
                                        ArrayList<VoteModel> votes = new ArrayList<VoteModel>();
                                        for (int j = resultList2.size() - 1; j >= 0; j--) {
                                            votes.add(ModelConverter.toVoteModel(resultList2.get(j)));
                                        }
                                        m.votes = votes;
                                    } catch (AVException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Exclude forbidden users' posts.
                                if (m.author == null || !m.author.getBoolean("forbidden")) {
                                    resultList.add(m);
                                }
                            }
                            BaseApplication.post(new Runnable() {
                                @Override public void run() {
                                    callback.onResult(resultList, exception);
                                }
                            });}});
                } else {
                    // Query errors go straight to the callback with a null list.
                    callback.onResult(null, exception);
                }
            }
        });
    }
}
