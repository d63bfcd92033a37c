/*
 * Keeps three static in-memory lists of LeanCloud rows: FavoriteForum rows the current user
 * created, FavoriteUser rows where the current user follows someone, and FavoriteUser rows where
 * someone follows the current user. The add and remove methods write to the server in the
 * background and change the matching list only after the server reports success. The is-checks
 * read the lists alone, so they answer correctly only once the lists hold the relevant rows. A
 * FavoriteUser row means its "user" follows its "like", and the count and fetch queries each pick
 * one side of that pair. It also loads one user's posts, attaching votes and dropping posts by
 * forbidden authors.
 */
package com.quavatra.forum.data;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.CountCallback;
import com.avos.avoscloud.DeleteCallback;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.base.BaseApplication;
import com.quavatra.base.util.TaskExecutor;
import com.quavatra.base.util.ToastUtil;
import com.quavatra.common.UserInfoHelper;
import com.quavatra.forum.model.ForumModel;
import com.quavatra.forum.model.PostModel;
import com.quavatra.forum.model.VoteModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Repository for favorite forums, favorite users, and follower queries.
 */
public class FavoriteRepository {

    // Cached data.
    public static List<AVObject> favoriteForums = new ArrayList<>();
    /**
     * Filled by fetchFavoriteUsers and addFavoriteUser; FeedQueries.loadFeed builds one post query
     * from the like pointer of each entry, so its contents decide whose posts appear in the feed.
     */
    public static List<AVObject> favoriteUsers = new ArrayList<>();
    /**
     * Holds rows where the current user is the "like" side, filled only by fetchFollowers.
     */
    public static List<AVObject> followers = new ArrayList<>();

    // --- Favorite Forums ---

    public static void addFavoriteForum(ForumModel forumModel, final SaveCallback callback) {
        final AVObject favoriteForum = new AVObject("FavoriteForum");
        // Without a signed-in user this only shows a toast and returns; the callback is never
        // called, so callers must not wait on it.
        if (AVUser.getCurrentUser() == null) {
            ToastUtil.showShortToast("请先登录后再关注");
            return;
        }
        favoriteForum.put("user", AVUser.getCurrentUser());
        // A pointer built from the id alone, so the cached row carries the forum id that
        // isFavoriteForum and removeFavoriteForum compare against without fetching the forum.
        favoriteForum.put("forum", AVObject.createWithoutData(ForumModel.class.getSimpleName(), forumModel.objectId));
        favoriteForum.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                // The cache grows only on success; on failure the error still reaches the callback
                // and the list is untouched.
                if (e == null) {
                    favoriteForums.add(favoriteForum);
                }
                callback.done(e);
                // Runs after the caller's callback has already fired; it refetches the saved row
                // with its forum key, and the empty callback ignores the outcome.
                favoriteForum.fetchInBackground("forum", new GetCallback<AVObject>() {
                    @Override
                    public void done(AVObject object, AVException e) {
                    }
                });
            }
        });
    }

    /**
     * Looks only in the cache: returns false with no server call and no callback when the forum is
     * not cached, and true as soon as the delete of the first match has started, before its
     * outcome is known.
     */
    public static boolean removeFavoriteForum(ForumModel forumModel, final DeleteCallback callback) {
        for (int i = 0; i < favoriteForums.size(); i++) {
            final AVObject favoriteForum = favoriteForums.get(i);
            if (forumModel.objectId.equals(favoriteForum.getAVObject("forum").getObjectId())) {
                favoriteForum.deleteInBackground(new DeleteCallback() {
                    @Override
                    public void done(AVException e) {
                        if (e == null) {
                            // Removes by object rather than index because the loop has already
                            // returned and the list may have shifted by the time the delete
                            // finishes.
                            favoriteForums.remove(favoriteForum);
                        }
                        callback.done(e);
                    }
                });
                return true;
            }
        }
        return false;
    }

    /**
     * Answers from the cache only, so it returns false for any forum whose FavoriteForum row is
     * not in favoriteForums.
     */
    public static boolean isFavoriteForum(ForumModel forumModel) {
        for (int i = 0; i < favoriteForums.size(); i++) {
            AVObject favoriteForum = favoriteForums.get(i);
            if (forumModel.objectId.equals(favoriteForum.getAVObject("forum").getObjectId())) {
                return true;
            }
        }
        return false;
    }

    // --- Favorite Users ---

    public static void fetchFavoriteUsers(final RemoteRepository.ResultCallback callback) {
        // Cleared before the query so readers see an empty list while it runs; on an empty or
        // failed result it stays empty and that empty list goes to the callback with the error.
        favoriteUsers.clear();
        AVQuery<AVObject> query = new AVQuery<>("FavoriteUser");
        query.whereEqualTo("user", AVUser.getCurrentUser());
        // The followed user's full record is loaded with each row instead of a bare pointer.
        query.include("like");
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> avObjects, AVException e) {
                if (avObjects != null && avObjects.size() > 0) {
                    favoriteUsers.clear();
                    favoriteUsers.addAll(avObjects);
                }
                if (callback != null) {
                    callback.onResult(favoriteUsers, e);
                }
            }
        });
    }

    public static void addFavoriteUser(AVUser user, final SaveCallback callback) {
        final AVObject favoriteUser = new AVObject("FavoriteUser");
        // Same login rule as addFavoriteForum: no user means a toast, an early return and no
        // callback.
        if (AVUser.getCurrentUser() == null) {
            ToastUtil.showShortToast("请先登录后再关注");
            return;
        }
        favoriteUser.put("user", AVUser.getCurrentUser());
        favoriteUser.put("like", user);
        favoriteUser.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                if (e == null) {
                    favoriteUsers.add(favoriteUser);
                }
                callback.done(e);
            }
        });
    }

    /**
     * Same contract as removeFavoriteForum, matching on the followed user's id: false with no
     * callback if nothing cached matches, otherwise true once the delete has started.
     */
    public static boolean removeFavoriteUser(AVUser user, final DeleteCallback callback) {
        for (int i = 0; i < favoriteUsers.size(); i++) {
            final AVObject fUser = favoriteUsers.get(i);
            if (user.getObjectId().equals(fUser.getAVObject("like").getObjectId())) {
                fUser.deleteInBackground(new DeleteCallback() {
                    @Override
                    public void done(AVException e) {
                        if (e == null) {
                            favoriteUsers.remove(fUser);
                        }
                        callback.done(e);
                    }
                });
                return true;
            }
        }
        return false;
    }

    public static boolean isFavoriteUser(AVUser user) {
        for (int i = 0; i < favoriteUsers.size(); i++) {
            AVObject fUser = favoriteUsers.get(i);
            if (user.getObjectId().equals(fUser.getAVObject("like").getObjectId())) {
                return true;
            }
        }
        return false;
    }

    // --- Posts of a user ---

    /**
     * Queries a user's posts with pagination, loads votes of locked posts, filters forbidden users.
     */
    public static void loadUserPosts(AVUser user, int skip, long lastUpdateTime,
            final RemoteRepository.ResultCallback<PostModel> callback) {
        AVQuery<AVObject> query = new AVQuery<>(PostModel.class.getSimpleName());
        query.orderByDescending("lastUpdateTime");
        query.limit(skip);
        query.include("user");
        query.include("forum");
        // Other viewers never see anonymous posts; the author viewing their own posts gets them
        // too.
        if (!UserInfoHelper.getInstance().isSameUser(user)) {
            query.whereEqualTo("anonymous", false);
        }
        query.whereEqualTo("tag", "normal");
        query.whereEqualTo("delete", 0);
        query.whereEqualTo("user", user);
        // Zero marks the first page; later pages pass the oldest lastUpdateTime already shown, and
        // the strict less-than keeps that post from repeating, e.g. a page ending at 1700 asks
        // next for posts below 1700.
        if (lastUpdateTime != 0) {
            query.whereLessThan("lastUpdateTime", lastUpdateTime);
        }

        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(final List<AVObject> list, final AVException exception) {
                if (exception == null) {
                    // A null list with no error is passed on as a null result on the callback
                    // thread.
                    if (list == null) {
                        callback.onResult(null, exception);
                        return;
                    }
                    // query2.find() below blocks, so the per-post vote lookups run as a
                    // TaskExecutor task and the finished list is handed back through
                    // BaseApplication.post.
                    TaskExecutor.execute(new Runnable() {
                        @Override public void run() {
                            final List<PostModel> resultList = new ArrayList<>();
                    for (int i = 0; i < list.size(); i++) {
                        PostModel m = ModelConverter.toPostModel(list.get(i));
                        // One extra query per voting post; if it fails the exception is printed
                        // and the post is still listed without votes from this lookup.
                        if (m.hasVote) {
                            AVQuery<AVObject> query2 = new AVQuery<>(VoteModel.class.getSimpleName());
                            query2.whereEqualTo("post", list.get(i));
                            try {
                                List<AVObject> resultList2 = query2.find();
                                ArrayList<VoteModel> votes = new ArrayList<VoteModel>();
                                // Walks the results backwards, so vote rows returned as [a, b, c]
                                // become votes [c, b, a].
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
                    callback.onResult(null, exception);
                }
            }
        });
    }

    // --- Follower / Following queries ---

    public static void countFollowing(AVUser user, CountCallback countCallback) {
        // Counts rows where the given user is the follower, that is, how many users they follow.
        AVQuery<AVObject> query = new AVQuery<>("FavoriteUser");
        query.whereEqualTo("user", user);
        query.countInBackground(countCallback);
    }

    public static void countFollowers(AVUser user, CountCallback countCallback) {
        AVQuery<AVObject> query = new AVQuery<>("FavoriteUser");
        // Counts rows where the given user is the one followed, that is, their follower count.
        query.whereEqualTo("like", user);
        query.countInBackground(countCallback);
    }

    /**
     * Mirrors fetchFavoriteUsers for the current user's followers, loading each follower's user
     * record and leaving the list empty on an empty or failed result.
     */
    public static void fetchFollowers(final RemoteRepository.ResultCallback callback) {
        followers.clear();
        AVQuery<AVObject> query = new AVQuery<>("FavoriteUser");
        query.whereEqualTo("like", AVUser.getCurrentUser());
        query.include("user");
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> avObjects, AVException e) {
                if (avObjects != null && avObjects.size() > 0) {
                    followers.clear();
                    followers.addAll(avObjects);
                }
                if (callback != null) {
                    callback.onResult(followers, e);
                }
            }
        });
    }
}
