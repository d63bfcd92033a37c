/*
 * Turns AVObject records from the cloud backend into the app's model objects, and pulls image
 * sources out of post HTML. Each to...Model method returns null for null input and copies named
 * columns into fields. Conversion nests: a comment's post goes through toPostModel, and a post's
 * forum goes through toForumModel. extractImageUrls works on its own: it scans the HTML for img
 * tags and returns file URIs or remote URLs, preferring an image already stored under
 * ImageDownloader.picDir.
 */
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
    public static PostModel toPostModel(AVObject post) {
        if (post == null) {
            return null;
        }
        PostModel postModel = new PostModel();
        postModel.objectId = post.getObjectId();
        postModel.title = post.getString("title");
        postModel.content = post.getString("content");
        postModel.anonymous = post.getBoolean("anonymous");
        postModel.canReply = post.getBoolean("canReply");
        postModel.hasVote = post.getBoolean("hasVote");
        postModel.author = post.getAVUser("user");
        // The forum pointer is converted through toForumModel, which gives null when no forum
        // object is passed.
        postModel.forum = toForumModel(post.getAVObject("forum"));
        postModel.delete = post.getInt("delete");
        postModel.lastUpdateTime = post.getLong("lastUpdateTime");
        postModel.lastReplyTime = post.getLong("lastReplyTime");
        postModel.tag = post.getString("tag");
        // upCount is filled from the server column "replyCount"; RemoteRepository.savePost writes
        // upCount back to that same column.
        postModel.upCount = post.getInt("replyCount");
        return postModel;
    }

    public static ForumModel toForumModel(AVObject forum) {
        if (forum == null) {
            return null;
        }
        ForumModel forumModel = new ForumModel();
        forumModel.name = forum.getString("nameCn");
        forumModel.minAge = forum.getInt("minAge");
        forumModel.maxAge = forum.getInt("maxAge");
        // The key spelling "discription" matches the one RemoteRepository.saveForums writes, so
        // the two must change together.
        forumModel.description = forum.getString("discription");
        forumModel.iconUrl = forum.getString("iconUrl");
        // Every converted forum is marked pinned, whatever the server data holds.
        forumModel.pinned = true;
        forumModel.objectId = forum.getObjectId();
        return forumModel;
    }

    public static VoteModel toVoteModel(AVObject vote) {
        if (vote == null) {
            return null;
        }
        VoteModel voteModel = new VoteModel();
        voteModel.value = vote.getInt("value");
        voteModel.objectId = vote.getObjectId();
        voteModel.content = vote.getString("content");
        return voteModel;
    }

    public static CommentModel toCommentModel(AVObject comment) {
        if (comment == null) {
            return null;
        }
        CommentModel commentModel = new CommentModel();
        commentModel.objectId = comment.getObjectId();
        commentModel.content = comment.getString("content");
        commentModel.anonymous = comment.getBoolean("anonymous");
        commentModel.author = comment.getAVUser("user");
        commentModel.replyTo = comment.getAVUser("receiver");
        commentModel.replyModel = comment.getString("replyModel");
        commentModel.replyId = comment.getString("replyId");
        commentModel.replyCount = comment.getInt("replyCount");
        commentModel.viewCount = comment.getInt("viewCount");
        commentModel.likeCount = comment.getInt("like");
        commentModel.delete = comment.getInt("delete");
        commentModel.lastUpdateTime = comment.getLong("lastUpdateTime");
        // The post is converted in full, including its forum, when the query included those
        // pointers.
        commentModel.post = toPostModel(comment.getAVObject("post"));
        commentModel.createdAt = comment.getCreatedAt();
        return commentModel;
    }

    /**
     * index1 is where the next search for an img tag starts; each branch moves it forward so the
     * loop ends. Replacing "local:" with "file:" first makes local images come out as file URIs.
     */
    public static List<String> extractImageUrls(String fixedHtml) {
        fixedHtml = fixedHtml.replaceAll("local:", "file:");
        List<String> result = new ArrayList<String>();
        int index1 = 0;
        int index2 = 0;
        while (fixedHtml.indexOf("<img src=", index1) != -1) {
            int start = fixedHtml.indexOf("<img src=", index1);
            index2 = fixedHtml.indexOf("://", start);
            // With no "://" after the tag, index2 is -1 and less than start; index1 is first set
            // to the tag and, on the next pass, moved past it.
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
                // A file tag must close with "/> ; if no closing is found, scanning stops and the
                // URLs found so far are returned.
                int index3 = fixedHtml.indexOf("\"/>", start + "<img src=\"file://".length());
                if (index3 == -1) {
                    break;
                }
                String file = fixedHtml.substring(start + "<img src=\"file://".length(), index3);
                // Skips the three characters of the closing "/> so the next search starts after
                // this tag.
                index1 = index3 + 3;
                result.add("file://" + file);
            } else if (protocol.equals("http") || protocol.equals("https")) {
                int index3 = fixedHtml.indexOf("\"/>", start + "<img src=\"".length());
                // When no closing "/> exists, index3 is -1 and this test ends the scan.
                if (start + "<img src=\"".length() > index3) {
                    break;
                }
                String url = fixedHtml.substring(start + "<img src=\"".length(), index3);
                // A stored copy is looked up under picDir plus the URL's hashCode; the hash can be
                // negative, so the name may begin with a minus sign. If that file exists, its file
                // URI replaces the remote URL.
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
        // URLs appear in the same order as their tags in the HTML.
        return result;
    }
}
