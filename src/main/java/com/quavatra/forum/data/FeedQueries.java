/*
 * Builds the feed as one OR query with a clause for each cached favorite forum and a clause for
 * each cached favorite user's non-anonymous posts, all read from FavoriteRepository's static
 * lists, so those lists must be filled before loading. Shared filters, paging and newest-first
 * order sit on the combined query. Results are converted on a TaskExecutor task, which also
 * fetches votes for posts that have them, and handed back through BaseApplication.post.
 */
package com.quavatra.forum.data;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.quavatra.base.BaseApplication;
import com.quavatra.base.util.TaskExecutor;
import com.quavatra.forum.model.ForumModel;
import com.quavatra.forum.model.PostModel;
import com.quavatra.forum.model.VoteModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Feed (timeline) related LeanCloud queries.
 */
public class FeedQueries {

    public static List<ForumModel> subscribedForums = new ArrayList<>();

    /**
     * Loads the feed timeline, merging posts of favorited forums and non-anonymous posts
     * of favorited users, loading votes of locked posts.
     */
    public static void loadFeed(int pageSize, int curPage,
            final RemoteRepository.ResultCallback<PostModel> callback) {
        List<AVQuery<AVObject>> queryList = new ArrayList<>();

        // Posts from favorited forums.
        for (int i = 0; i < FavoriteRepository.favoriteForums.size(); i++) {
            AVQuery<AVObject> query = new AVQuery<>(PostModel.class.getSimpleName());
            // Matches on the forum pointer stored in the cached FavoriteForum row.
            query.whereEqualTo("forum", FavoriteRepository.favoriteForums.get(i).getAVObject("forum"));
            queryList.add(query);
        }
        // Posts from favorited users.
        for (int i = 0; i < FavoriteRepository.favoriteUsers.size(); i++) {
            AVQuery<AVObject> query = new AVQuery<>(PostModel.class.getSimpleName());
            // Uses the like pointer, the followed user; the anonymous clause belongs to this
            // sub-query only, so anonymous posts in favorite forums still match.
            query.whereEqualTo("user", FavoriteRepository.favoriteUsers.get(i).getAVUser("like"));
            query.whereEqualTo("anonymous", false);
            queryList.add(query);
        }
        AVQuery<AVObject> finalQuery = AVQuery.or(queryList);
        // Offset paging with pages counted from zero: pageSize 20 and curPage 2 skip 40 rows and
        // return rows 41 to 60 of the newest-first list.
        finalQuery.skip(curPage * pageSize);
        finalQuery.include("user");
        finalQuery.include("forum");
        finalQuery.orderByDescending("createdAt");
        finalQuery.limit(pageSize);
        // tag and delete apply to the whole OR query, so they filter posts from both forum and
        // user clauses.
        finalQuery.whereEqualTo("tag", "normal");
        finalQuery.whereEqualTo("delete", 0);

        finalQuery.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(final List<AVObject> posts, final AVException exception) {
                if (exception == null) {
                    if (posts == null) {
                        callback.onResult(null, exception);
                        return;
                    }

                    // The vote lookups below use blocking find calls, so conversion runs as a
                    // separate task and the result is delivered later through
                    // BaseApplication.post.
                    TaskExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            final List<PostModel> resultList = new ArrayList<>();
                            for (int i = 0; i < posts.size(); i++) {
                                PostModel m = ModelConverter.toPostModel(posts.get(i));
                                if (m.hasVote) {
                                    AVQuery<AVObject> query2 = new AVQuery<>(VoteModel.class.getSimpleName());
                                    query2.whereEqualTo("post", posts.get(i));
                                    try {
                                        List<AVObject> resultList2 = query2.find();
                                        ArrayList<VoteModel> votes = new ArrayList<>();
                                        // Reverses the returned vote order, as in the other post
                                        // loaders.
                                        for (int j = resultList2.size() - 1; j >= 0; j--) {
                                            votes.add(ModelConverter.toVoteModel(resultList2.get(j)));
                                        }
                                        m.votes = votes;
                                    } catch (AVException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Every converted post is kept; unlike the user and top-post
                                // loaders, this loop does not check the author's forbidden flag.
                                resultList.add(m);
                            }
                            BaseApplication.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onResult(resultList, exception);
                                }
                            });
                        }
                    });
                } else {
                    callback.onResult(null, exception);
                }
            }
        });
    }
}
