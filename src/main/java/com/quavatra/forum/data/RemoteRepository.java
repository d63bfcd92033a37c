/*
 * Reads and writes forum data on the AVOS cloud backend: forums, posts with optional votes,
 * comments and replies, search keywords and uploaded files. List queries build an AVQuery, run it
 * in the background, convert each AVObject through ModelConverter and pass the list and any
 * AVException to a ResultCallback. On error the comment queries pass an empty list and queryPosts
 * passes null. Post and comment writes run on TaskExecutor so local images in the content can be
 * uploaded first, then save in the background and report through the caller's SaveCallback.
 * queryForums and uploadFile block the calling thread.
 */
package com.quavatra.forum.data;

import android.support.annotation.Nullable;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.CountCallback;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.answer.data.AnswerRemote;
import com.quavatra.base.BaseApplication;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.TaskExecutor;
import com.quavatra.base.util.ToastUtil;
import com.quavatra.forum.model.CommentModel;
import com.quavatra.forum.model.ForumModel;
import com.quavatra.forum.model.PostModel;
import com.quavatra.forum.model.SearchKeyWordModel;
import com.quavatra.forum.model.VoteModel;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 远程数据仓库类
 */
public class RemoteRepository {

    /**
     * Gets the converted list together with the error, which is null on success.
     */
    public interface ResultCallback<T> {
        void onResult(List<T> data, AVException e);
    }

    /**
     * A null varargs array returns without calling the callback. Otherwise each model becomes a
     * published forum with weight 0 and the current user as creator, and all are saved in one
     * batch.
     */
    public static void saveForums(final SaveCallback callback, ForumModel... models) {
        if (models == null) {
            return;
        }
        ArrayList<AVObject> forums = new ArrayList<AVObject>();
        for (int i = 0; i < models.length; i++) {
            ForumModel model = models[i];
            // Server class names come from getSimpleName, so renaming a model class changes which
            // server table is used.
            AVObject forum = new AVObject(ForumModel.class.getSimpleName());
            forum.put("nameCn", model.name);
            forum.put("nameEng", model.nameEng);
            forum.put("iconUrl", model.iconUrl);
            forum.put("discription", model.description);
            forum.put("minAge", model.minAge);
            forum.put("maxAge", model.maxAge);
            forum.put("publish", true);
            forum.put("creator", AVUser.getCurrentUser());
            forum.put("weight", 0);
            forums.add(forum);
        }
        AVObject.saveAllInBackground(forums, callback);
    }

    @Nullable
    public static List<ForumModel> queryForums(int minAge) {
        String packageName = BaseApplication.instance.getPackageName();
        AVQuery<AVObject> forumQuery = new AVQuery<>(ForumModel.class.getSimpleName());
        forumQuery.whereEqualTo("publish", true);
        // For com.quavatra.anquanqi the age filter is left out and all published forums of the
        // package are returned.
        if (!"com.quavatra.anquanqi".equals(packageName)) {
            // Forums must match minAge exactly, not fall within a range.
            forumQuery.whereEqualTo("minAge", minAge);
        }
        // Only forums tagged with the running app's package name are returned.
        forumQuery.whereEqualTo("package_name", packageName);
        forumQuery.orderByDescending("weight");
        try {
            List<AVObject> objects = forumQuery.find();
            List<ForumModel> forums = new ArrayList<>();
            for (int i = 0; i < objects.size(); i++) {
                forums.add(ModelConverter.toForumModel(objects.get(i)));
            }
            return forums;
        } catch (AVException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void savePost(final PostModel model, final SaveCallback callback) {
        // The work runs on TaskExecutor so the image upload happens off the calling thread.
        // model.content is replaced with the uploaded version, so the caller's model changes too.
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final AVObject post = new AVObject(PostModel.class.getSimpleName());
                post.put("title", model.title);
                // 处理内容中的图片
                model.content = AnswerRemote.uploadLocalImages(model.content);
                post.put("content", model.content);
                post.put("anonymous", model.anonymous);
                post.put("canReply", model.canReply);
                // upCount is stored in the "replyCount" column, which ModelConverter.toPostModel
                // reads back into upCount.
                post.put("replyCount", model.upCount);
                post.put("hasVote", model.hasVote);
                post.put("user", model.author);
                // model.forum must be non-null; only its objectId is stored, as a pointer.
                post.put("forum", AVObject.createWithoutData(ForumModel.class.getSimpleName(), model.forum.objectId));
                post.put("delete", model.delete);
                post.put("reportCount", model.reportCount);
                post.put("lastUpdateTime", model.lastUpdateTime);
                post.put("lastReplyTime", model.lastReplyTime);
                post.put("tag", model.tag);
                post.put("status", model.status);
                // Only posts from this one package get a package_name field.
                if ("com.quavatra.anquanqi".equals(AppConfig.packageName)) {
                    post.put("package_name", AppConfig.packageName);
                }
                post.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(AVException e) {
                        // On failure the callback gets the error and no votes are written.
                        if (e != null) {
                            callback.done(e);
                            return;
                        }
                        // The new objectId is copied into the model once the post is saved, before
                        // any votes point at it.
                        model.objectId = post.getObjectId();
                        if (model.hasVote) { // 若发起调查
                            List<AVObject> objs = new ArrayList<AVObject>();
                            // model.votes must be non-null when hasVote is set. All votes are
                            // saved in one batch, and that batch's result is what the callback
                            // reports.
                            for (int i = 0; i < model.votes.size(); i++) {
                                AVObject vote = new AVObject(VoteModel.class.getSimpleName());
                                vote.put("post", post);
                                vote.put("content", model.votes.get(i).content);
                                vote.put("value", model.votes.get(i).value);
                                objs.add(vote);
                            }
                            AVObject.saveAllInBackground(objs, callback);
                        } else {
                            callback.done(e);
                        }
                    }
                });
            }
        });

    }

    /**
     * The save's result is ignored. The current user is also written into the model as a side
     * effect, and model.category is stored under "keyWord".
     */
    public static void saveSearchKeyWord(final SearchKeyWordModel model) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                AVObject keyWordModel = new AVObject(SearchKeyWordModel.class.getSimpleName());
                keyWordModel.put("keyWord", model.category);
                keyWordModel.put("packageName", model.packageName);
                keyWordModel.put("version", model.version);
                model.user = AVUser.getCurrentUser();
                keyWordModel.put("user", model.user);
                keyWordModel.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(AVException e) {
                    }
                });
            }
        });
    }

    /**
     * order 0 gives oldest first, newer than time; order 1 gives newest first, older than time;
     * any other value sorts by replyCount, highest first. In that last case offset is applied only
     * when time is non-null, so a null time returns the first page.
     */
    public static void queryPostComments(int pageSize, int offset, int order, Date time, PostModel post, final ResultCallback callback) {
        AVQuery<AVObject> query = new AVQuery<>(CommentModel.class.getSimpleName());
        if (order == 0) {
            query.orderByAscending("createdAt");
            if (time != null) {
                query.whereGreaterThan("createdAt", time);
            }
        } else if (order == 1) {
            query.orderByDescending("createdAt");
            if (time != null) {
                query.whereLessThan("createdAt", time);
            }
        } else { // 根据回复数降序排列
            query.orderByDescending("replyCount");
            if (time != null) {
                query.skip(offset);
            }
        }
        query.limit(pageSize);
        query.include("user");
        query.include("post");
        query.include("receiver");
        // Only non-deleted comments whose replyModel is "PostModel" and whose replyId is this post
        // are matched, so replies to comments are left out.
        query.whereEqualTo("delete", 0);
        query.whereEqualTo("replyModel", PostModel.class.getSimpleName());
        query.whereEqualTo("replyId", post.objectId);
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> objects, AVException e) {
                // On error an empty list is passed along with the exception.
                List<CommentModel> result = new ArrayList<>();
                if (e == null) {
                    for (int i = 0; i < objects.size(); i++) {
                        result.add(ModelConverter.toCommentModel(objects.get(i)));
                    }
                }
                callback.onResult(result, e);
            }
        });
    }

    /**
     * Fetches replies to one comment, oldest first by lastUpdateTime. A time above 0 returns only
     * later replies, so passing the last reply's time fetches the next page; 0 starts from the
     * beginning.
     */
    public static void queryCommentReplies(int pageSize, long time, CommentModel comment, final ResultCallback callback) {
        AVQuery<AVObject> query = new AVQuery<>(CommentModel.class.getSimpleName());
        query.orderByAscending("lastUpdateTime");
        query.limit(pageSize);
        query.include("user");
        query.include("receiver");
        query.include("post");
        query.whereEqualTo("delete", 0);
        query.whereEqualTo("replyModel", CommentModel.class.getSimpleName());
        query.whereEqualTo("replyId", comment.objectId);
        if (time > 0) {
            query.whereGreaterThan("lastUpdateTime", time);
        }
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> objects, AVException e) {
                List<CommentModel> result = new ArrayList<>();
                if (e == null) {
                    for (int i = 0; i < objects.size(); i++) {
                        result.add(ModelConverter.toCommentModel(objects.get(i)));
                    }
                }
                callback.onResult(result, e);
            }
        });
    }

    /**
     * 查询用户收到的评论
     */
    public static void queryReceivedComments(int pageSize, long time, AVUser receivedCommentQuery, final ResultCallback callBack) {
        // Newest first; a time above 0 returns only older comments, paging backwards. Including
        // post.user and post.forum fills the nested post's author and forum.
        AVQuery<AVObject> query = new AVQuery<>(CommentModel.class.getSimpleName());
        query.orderByDescending("lastUpdateTime");
        query.limit(pageSize);
        query.include("user");
        query.include("post");
        query.include("post.user");
        query.include("post.forum");
        query.whereEqualTo("delete", 0);
        query.whereEqualTo("receiver", receivedCommentQuery);
        if (time > 0) {
            query.whereLessThan("lastUpdateTime", time);
        }
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> objects, AVException e) {
                List<CommentModel> result = new ArrayList<>();
                if (e == null) {
                    for (int i = 0; i < objects.size(); i++) {
                        result.add(ModelConverter.toCommentModel(objects.get(i)));
                    }
                }
                callBack.onResult(result, e);
            }
        });
    }

    /**
     * A null user returns without calling the callback. The count covers non-deleted comments sent
     * to that user, excluding ones the user wrote, with lastUpdateTime after time.
     */
    public static void countUnreadComments(long time, AVUser receivedCommentQuery, CountCallback callback) {
        if (receivedCommentQuery == null) {
            return;
        }
        AVQuery<AVObject> query = new AVQuery<>(CommentModel.class.getSimpleName());
        query.orderByDescending("lastUpdateTime");
        query.whereEqualTo("delete", 0);
        query.whereEqualTo("receiver", receivedCommentQuery);
        query.whereNotEqualTo("user", receivedCommentQuery);
        query.whereGreaterThan("lastUpdateTime", time);
        query.countInBackground(callback);
    }

    public static void saveComment(final CommentModel model, final SaveCallback callback) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                model.content = AnswerRemote.uploadLocalImages(model.content);
                // The literal "CommentModel" equals CommentModel's simple name, which the queries
                // use. model.post must be non-null.
                final AVObject comment = new AVObject("CommentModel");
                comment.put("anonymous", model.anonymous);
                comment.put("content", model.content);
                comment.put("user", model.author);
                comment.put("receiver", model.replyTo);
                comment.put("lastUpdateTime", model.lastUpdateTime);
                comment.put("post", AVObject.createWithoutData(PostModel.class.getSimpleName(), model.post.objectId));
                comment.put("replyModel", model.replyModel);
                comment.put("replyId", model.replyId);
                comment.put("replyCount", 0);
                comment.put("delete", 0);
                comment.put("like", 0);
                comment.put("viewCount", 0);
                comment.put("status", model.status);

                comment.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(AVException e) {
                        if (e == null) { // 增加回复数
                            model.objectId = comment.getObjectId();
                            // After the comment is saved, its parent (named by replyModel and
                            // replyId) has replyCount incremented on the server. A post gets a new
                            // lastReplyTime, which queryPosts sorts by; a comment gets a new
                            // lastUpdateTime.
                            AVObject object = AVObject.createWithoutData(model.replyModel, model.replyId);
                            object.increment("replyCount");
                            if (model.replyModel.equals(PostModel.class.getSimpleName())) {
                                object.put("lastReplyTime", System.currentTimeMillis());
                            } else {
                                object.put("lastUpdateTime", System.currentTimeMillis());
                            }
                            object.setFetchWhenSave(true);
                            // The parent update is not awaited; the callback reports only whether
                            // the comment itself was saved.
                            object.saveInBackground();
                        }
                        callback.done(e);
                    }
                });
            }
        });
    }

    /**
     * Matches posts in one forum that are tagged "normal" and not deleted, newest reply first. A
     * time above 0 returns posts whose lastReplyTime is earlier, paging backwards.
     */
    public static void queryPosts(int pageSize, long time, ForumModel forumModel, final ResultCallback<PostModel> callback) {
        AVQuery<AVObject> query = new AVQuery<>(PostModel.class.getSimpleName());
        query.orderByDescending("lastReplyTime");
        query.limit(pageSize);
        query.include("user");
        query.include("forum");
        query.whereEqualTo("tag", "normal");
        query.whereLessThanOrEqualTo("reportCount", AppConfig.maxRetries); // 被举报次数不超过上限的帖子
        query.whereEqualTo("delete", 0);
        query.whereEqualTo("forum", AVObject.createWithoutData(ForumModel.class.getSimpleName(), forumModel.objectId));
        if (time > 0) {
            query.whereLessThan("lastReplyTime", time);
        }
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(final List<AVObject> objects, final AVException error) {
                if (error == null) {
                    if (objects == null) {
                        callback.onResult(null, error);
                        return;
                    }
                    TaskExecutor.execute(new Runnable() { // 在子线程中查询投票，再回到主线程回调
                        @Override
                        public void run() {
                            final List<PostModel> result = new ArrayList<>();
                            for (int i = 0; i < objects.size(); i++) {
                                final PostModel topic = ModelConverter.toPostModel(objects.get(i));
                                // For posts with votes, a blocking find fetches them and stores
                                // them in reverse of the returned order. If that find fails, the
                                // post is kept without votes.
                                if (topic.hasVote) {
                                    AVQuery<AVObject> query = new AVQuery<>(VoteModel.class.getSimpleName());
                                    query.whereEqualTo("post", objects.get(i));
                                    try {
                                        List<AVObject> votes = query.find();
                                        ArrayList<VoteModel> votedModels = new ArrayList<>();
                                        for (int j = votes.size() - 1; j >= 0; j--) {
                                            votedModels.add(ModelConverter.toVoteModel(votes.get(j)));
                                        }
                                        topic.votes = votedModels;
                                    } catch (AVException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Posts whose author is marked forbidden are dropped, so a page
                                // can hold fewer than pageSize posts.
                                if (topic.author != null && topic.author.getBoolean("forbidden")) { // 被禁言
                                    continue;
                                }
                                result.add(topic);
                            }
                            BaseApplication.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onResult(result, error);
                                }
                            });
                        }
                    });
                    return;
                }
                // When the query fails, the callback gets a null list.
                callback.onResult(null, error);
            }
        });
    }

    /**
     * Increments the vote count on the server only; the VoteModel passed in is not updated.
     */
    public static void incrementVote(VoteModel vote, SaveCallback callback) {
        AVObject voteObject = AVObject.createWithoutData(VoteModel.class.getSimpleName(), vote.objectId);
        voteObject.increment("value");
        voteObject.setFetchWhenSave(true);
        voteObject.saveInBackground(callback);
    }

    /**
     * Blocks while uploading and names the file after path's hashCode. Returns the URL, or null
     * after showing a toast on failure.
     */
    public static String uploadFile(String path) {
        AVFile file = null;
        try {
            file = AVFile.withAbsoluteLocalPath(path.hashCode() + "", path);
            file.save();
            return file.getUrl();
        } catch (AVException e) {
            ToastUtil.showShortToast("上传失败：" + e.getMessage());
        } catch (FileNotFoundException e) {
            ToastUtil.showShortToast("文件不存在：" + e.getMessage());
        }
        return null;
    }
}
