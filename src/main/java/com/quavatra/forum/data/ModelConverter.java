package com.quavatra.forum.data;

import com.avos.avoscloud.AVObject;
import com.quavatra.base.util.ImageDownloader;
import com.quavatra.forum.model.CommentModel;
import com.quavatra.forum.model.ForumModel;
import com.quavatra.forum.model.PostModel;
import com.quavatra.forum.model.VoteModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ModelConverter {
    /**
     * Each converter returns null for a null object, so nested pointers that were not included in
     * the query become null fields.
     */
    public static PostModel toPostModel(AVObject post) {
        if (post == null) {
            return null;
        }
        PostModel postModel = new PostModel();
        postModel.a = post.getObjectId();
        postModel.b = post.getString("title");
        postModel.c = post.getString("content");
        postModel.d = post.getBoolean("anonymous");
        postModel.e = post.getBoolean("canReply");
        postModel.f = post.getBoolean("hasVote");
        postModel.g = post.getAVUser("user");
        postModel.h = toForumModel(post.getAVObject("forum"));
        postModel.l = post.getInt("delete");
        postModel.m = post.getLong("lastUpdateTime");
        postModel.n = post.getLong("lastReplyTime");
        postModel.o = post.getString("tag");
        postModel.p = post.getInt("replyCount");
        return postModel;
    }

    public static ForumModel toForumModel(AVObject forum) {
        if (forum == null) {
            return null;
        }
        ForumModel forumModel = new ForumModel();
        forumModel.b = forum.getString("nameCn");
        forumModel.h = forum.getInt("minAge");
        forumModel.i = forum.getInt("maxAge");
        forumModel.e = forum.getString("discription");
        forumModel.d = forum.getString("iconUrl");
        // Always set to true for forums read from the server.
        forumModel.f = true;
        forumModel.a = forum.getObjectId();
        return forumModel;
    }

    public static VoteModel toVoteModel(AVObject vote) {
        if (vote == null) {
            return null;
        }
        VoteModel voteModel = new VoteModel();
        voteModel.b = vote.getInt("value");
        voteModel.a = vote.getObjectId();
        voteModel.c = vote.getString("content");
        return voteModel;
    }

    public static CommentModel toCommentModel(AVObject comment) {
        if (comment == null) {
            return null;
        }
        CommentModel commentModel = new CommentModel();
        commentModel.a = comment.getObjectId();
        commentModel.b = comment.getString("content");
        commentModel.c = comment.getBoolean("anonymous");
        commentModel.d = comment.getAVUser("user");
        commentModel.e = comment.getAVUser("receiver");
        commentModel.g = comment.getString("replyModel");
        commentModel.h = comment.getString("replyId");
        commentModel.i = comment.getInt("replyCount");
        commentModel.j = comment.getInt("viewCount");
        commentModel.k = comment.getInt("like");
        commentModel.l = comment.getInt("delete");
        commentModel.m = comment.getLong("lastUpdateTime");
        commentModel.f = toPostModel(comment.getAVObject("post"));
        commentModel.n = comment.getCreatedAt();
        return commentModel;
    }

    public static List<String> extractImageUrls(String fixedHtml) {
        fixedHtml = fixedHtml.replaceAll("local:", "file:");
        List<String> result = new ArrayList<String>();
        int index1 = 0;
        int index2 = 0;
        while (fixedHtml.indexOf("<img src=", index1) != -1) {
            int start = fixedHtml.indexOf("<img src=", index1);
            index2 = fixedHtml.indexOf("://", start);
            // indexOf returns -1 when no "://" follows, which is less than start; the scan then
            // moves past this tag text.
            if (index2 < start) {
                if (index1 == start) {
                    index1 = start + "<img src=".length();
                    continue;
                }
                index1 = start;
                continue;
            }
            String protocol = fixedHtml.substring(start + "<img src=\"".length(), index2);
            if (protocol.equals("file")) {
                int index3 = fixedHtml.indexOf("\"/>", index1);
                String file = fixedHtml.substring(start + "<img src=\"file://".length(), index3);
                index1 = index3 + 3;
                result.add("file://" + file);
            } else if (protocol.equals("http")) {
                int index3 = fixedHtml.indexOf("\"/>", start + "<img src=\"".length());
                // A missing closing "/> gives index3 = -1, so scanning stops rather than calling
                // substring with a bad range.
                if (start + "<img src=\"".length() > index3) {
                    break;
                }
                String url = fixedHtml.substring(start + "<img src=\"".length(), index3);
                String path = ImageDownloader.picDir + url.hashCode();
                File f = new File(path);
                if (f.exists()) {
                    index1 = index3 + 3;
                    result.add("file://" + path);
                } else {
                    index1 = index3 + 3;
                    result.add(url);
                }
            } else {
                // 其他协议的图片不收集，跳过该标签
                index1 = start + "<img src=".length();
            }
        }
        return result;
    }
}
