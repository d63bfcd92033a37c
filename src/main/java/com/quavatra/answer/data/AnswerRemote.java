/*
 * Reads and writes question and answer rows in the AVOS cloud store and calls one signed HTTP
 * endpoint. Each loader runs on TaskExecutor, pages with skip equal to page times size, maps each
 * row field by field into a model, and hands the list to its ListCallback through
 * BaseApplication.post. A null list stands for a failure, and for answer loaders also for an empty
 * page. The view and like counters change at most once per device, tracked by PrefsHelper marker
 * keys. saveAnswer first runs uploadLocalImages, which swaps local img sources for uploaded file
 * URLs.
 */
package com.quavatra.answer.data;

import android.text.TextUtils;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.answer.model.AnswerModel;
import com.quavatra.answer.model.BaseModel;
import com.quavatra.answer.model.QuestionModel;
import com.quavatra.answer.util.PrefsHelper;
import com.quavatra.answer.util.RequestSigner;
import com.quavatra.base.BaseApplication;
import com.quavatra.base.listener.ResultCallback;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.TaskExecutor;
import com.quavatra.base.util.ToastUtil;
import com.quavatra.common.ImageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import com.quavatra.base.util.HttpHelper;

/**
 * Remote access for questions and answers. Model fields are mapped onto the columns of the same
 * name, except isDeleted, which is stored as "delete", and likeCount, stored as "like". Readers and
 * writers must keep this mapping in sync.
 */
public class AnswerRemote {

    /**
     * Runs on the caller's thread. No objectId is set, so the save creates a new row. viewCount is
     * not written because loadQuestions derives it from a count of answers.
     */
    public static void saveQuestion(QuestionModel model, SaveCallback callback) {
        AVObject object = new AVObject(QuestionModel.class.getSimpleName());
        object.put("version", model.version);
        object.put("user", model.user);
        object.put("content", model.content);
        object.put("anonymous", model.anonymous);
        object.put("checked", model.checked);
        object.put("delete", model.isDeleted);
        object.put("createTime", model.createTime);
        object.put("updateTime", model.updateTime);
        object.put("viewerCount", model.viewerCount);
        object.saveInBackground(callback);
    }

    /**
     * The work runs on TaskExecutor because uploadLocalImages blocks while each image uploads. The
     * caller's model.content is overwritten with the rewritten HTML before the row is built.
     */
    public static void saveAnswer(final AnswerModel model, final int type,
            final String replyToId, final SaveCallback callback) {
        TaskExecutor.execute(new Runnable() {
            public void run() {
                model.content = uploadLocalImages(model.content);
                AVObject object = new AVObject(
                        AnswerModel.class.getSimpleName());
                object.put("version", model.version);
                object.put("user", model.user);
                object.put("content", model.content);
                object.put("anonymous", model.anonymous);
                object.put("checked", model.checked);
                object.put("delete", model.isDeleted);
                object.put("createTime", model.createTime);
                object.put("updateTime", model.updateTime);
                object.put("type", type);

                // type 0 replies to a question, anything else to an answer
                if (type == 0) {
                    // The replyTo pointer's class follows type. loadQuestions counts answers by
                    // this pointer, so only type 0 answers count as replies to a question.
                    object.put("replyTo", AVObject
                            .createWithoutData(QuestionModel.class
                                    .getSimpleName(), replyToId));
                } else {
                    object.put("replyTo", AVObject
                            .createWithoutData(AnswerModel.class
                                    .getSimpleName(), replyToId));
                }
                object.put("type", type);
                object.saveInBackground(callback);
            }
        });
    }

    /**
     * Loads one page of questions that are not marked deleted, newest first by the server
     * createdAt field. For example, size 20 and page 2 give skip 40, which means rows 41 to 60.
     * With my set, only the current user's questions are returned.
     */
    public static void loadQuestions(final int size, final int page,
            final boolean my, final ListCallback callback) {
        TaskExecutor.execute(new Runnable() {
            public void run() {
                final int skip = page * size;
                final int limit = size;
                final ArrayList<BaseModel> items = new ArrayList<BaseModel>();
                AVQuery<AVObject> query = new AVQuery<AVObject>(
                        QuestionModel.class.getSimpleName());
                query.orderByDescending("createdAt");
                query.limit(limit);
                query.skip(skip);
                query.whereEqualTo("delete", false);
                // Including user makes getAVUser below return the full user, which the adapters
                // need for the avatar and nickname.
                query.include("user");

                if (my) {
                    query.whereEqualTo("user", AVUser.getCurrentUser());
                }
                try {
                    List<AVObject> list = query.find();
                    // A null list falls through to onResult(null), while an empty list is
                    // delivered as an empty list. loadAnswers treats an empty result as null
                    // instead.
                    if (list != null) {
                        QuestionModel model = null;
                        for (int i = 0; i < list.size(); i++) {
                            AVObject object = list.get(i);
                            model = new QuestionModel();
                            model.version = object.getInt("version");
                            model.objectId = object.getObjectId();
                            model.user = object.getAVUser("user");
                            model.content = object.getString("content");
                            model.anonymous = object.getBoolean("anonymous");
                            model.checked = object.getBoolean("checked");
                            model.isDeleted = object.getBoolean("delete");
                            model.createTime = object.getLong("createTime");
                            model.updateTime = object.getLong("updateTime");
                            model.viewerCount = object.getInt("viewerCount");

                            // One blocking count query is made per question, so a page of 20
                            // questions costs 21 requests. The count matches every answer whose
                            // replyTo points at this question.
                            AVQuery<AVObject> queryView = new AVQuery<AVObject>(
                                    AnswerModel.class.getSimpleName());
                            queryView.whereEqualTo("replyTo", object);
                            int viewCount = queryView.count();

                            model.viewCount = viewCount;
                            items.add(model);
                        }
                        BaseApplication.post(new Runnable() {
                            public void run() {
                                callback.onResult(items);
                            }
                        });
                        return;
                    }
                } catch (AVException e) {
                    // After the toast, control falls through to the onResult(null) post below, so
                    // the callback still runs exactly once.
                    ToastUtil.showShortToast("查询失败：" + e.getMessage());
                }
                BaseApplication.post(new Runnable() {
                    public void run() {
                        callback.onResult(null);
                    }
                });
            }
        });
    }

    /**
     * Loads a page of answers that are not marked deleted, newest first. With my set, it loads the
     * current user's answers to any question and ignores questionId. Otherwise it loads the
     * answers whose replyTo is that question. An empty page or a failure delivers null.
     */
    public static void loadAnswers(final String questionId, final int size,
            final int page, final boolean my, final ListCallback callback) {
        TaskExecutor.execute(new Runnable() {
            public void run() {
                final int skip = page * size;
                final int limit = size;
                final ArrayList<BaseModel> items = new ArrayList<BaseModel>();
                AVQuery<AVObject> query = new AVQuery<AVObject>(
                        AnswerModel.class.getSimpleName());
                if (my) {
                    query.whereEqualTo("user", AVUser.getCurrentUser());
                    // Both branches include replyTo, but only the my branch reads the question
                    // fields below.
                    query.include("replyTo");
                } else {
                    query.whereEqualTo("replyTo", AVObject
                            .createWithoutData(QuestionModel.class.getSimpleName(),
                                    questionId));
                    query.include("replyTo");
                }
                query.whereEqualTo("delete", false);
                query.orderByDescending("createdAt");
                query.limit(limit);
                query.skip(skip);
                query.include("user");
                try {
                    List<AVObject> list = query.find();
                    if (list != null && list.size() > 0) {
                        AnswerModel model = null;
                        for (int i = 0; i < list.size(); i++) {
                            AVObject object = list.get(i);
                            model = new AnswerModel();
                            model.version = object.getInt("version");
                            model.objectId = object.getObjectId();
                            model.user = object.getAVUser("user");
                            model.content = object.getString("content");
                            model.anonymous = object.getBoolean("anonymous");
                            model.checked = object.getBoolean("checked");
                            model.isDeleted = object.getBoolean("delete");
                            model.createTime = object.getLong("createTime");
                            model.updateTime = object.getLong("updateTime");
                            model.viewerCount = object.getInt("viewerCount");
                            model.likeCount = object.getInt("like");

                            // Only in my mode is the answered question attached. A missing replyTo
                            // leaves model.question null.
                            if (my) {
                                AVObject question = object
                                        .getAVObject("replyTo");
                                if (question != null) {
                                    QuestionModel questionModel = new QuestionModel();
                                    questionModel.version = question.getInt("version");
                                    questionModel.objectId = question.getObjectId();
                                    questionModel.user = question.getAVUser("user");
                                    questionModel.content = question
                                            .getString("content");
                                    questionModel.anonymous = question
                                            .getBoolean("anonymous");
                                    questionModel.checked = question
                                            .getBoolean("checked");
                                    questionModel.isDeleted = question
                                            .getBoolean("delete");
                                    questionModel.createTime = question
                                            .getLong("createTime");
                                    questionModel.updateTime = question
                                            .getLong("updateTime");
                                    questionModel.viewerCount = question
                                            .getInt("viewerCount");

                                    // Here viewCount receives the answer's index i within the
                                    // page, not a count of answers.
                                    questionModel.viewCount = i;
                                    model.question = questionModel;
                                }
                            }
                            items.add(model);
                        }
                        BaseApplication.post(new Runnable() {
                            public void run() {
                                callback.onResult(items);
                            }
                        });
                        return;
                    }
                } catch (AVException e) {
                    e.getMessage();
                    ToastUtil.showShortToast("查询失败：" + e.getMessage());
                }
                BaseApplication.post(new Runnable() {
                    public void run() {
                        callback.onResult(null);
                    }
                });
            }
        });
    }

    /**
     * Adds one to viewerCount at most once per device. Once the question_viewer_ marker is stored,
     * later calls return at once. increment applies on the server, so the current value is never
     * read first. The marker is written in done whether or not the save failed, so a failed
     * increment is not retried.
     */
    public static void countQuestionView(final String questionId) {
        String viewerString = PrefsHelper.getString("question_viewer_"
                + questionId);
        if (!TextUtils.isEmpty(viewerString)) {
            return;
        }
        AVObject object = AVObject.createWithoutData(
                QuestionModel.class.getSimpleName(), questionId);
        object.increment("viewerCount");
        object.setFetchWhenSave(true);
        object.saveInBackground(new SaveCallback() {
            public void done(AVException e) {
                PrefsHelper.putString("question_viewer_" + questionId, "true");
            }
        });
    }

    /**
     * Uses the same once-per-device scheme as countQuestionView, with answer_viewer_ markers. The
     * marker is also stored after a failed save.
     */
    public static void countAnswerView(final String answerId) {
        String viewerString = PrefsHelper.getString("answer_viewer_"
                + answerId);
        if (!TextUtils.isEmpty(viewerString)) {
            return;
        }
        AVObject object = AVObject.createWithoutData(
                AnswerModel.class.getSimpleName(), answerId);
        object.increment("viewerCount");
        object.setFetchWhenSave(true);
        object.saveInBackground(new SaveCallback() {
            public void done(AVException e) {
                PrefsHelper.putString("answer_viewer_" + answerId, "true");
            }
        });
    }

    /**
     * Unlike the view counters, the answer_like_ marker is stored only when e is null, so a failed
     * like can be tried again and shows a toast.
     */
    public static void likeAnswer(final String answerId) {
        String viewerString = PrefsHelper.getString("answer_like_" + answerId);
        if (!TextUtils.isEmpty(viewerString)) {
            return;
        }
        final AVObject object = AVObject.createWithoutData(
                AnswerModel.class.getSimpleName(), answerId);
        object.increment("like");
        object.setFetchWhenSave(true);
        object.saveInBackground(new SaveCallback() {
            public void done(AVException e) {
                if (e == null) {
                    PrefsHelper.putString("answer_like_" + answerId, "true");
                } else {
                    ToastUtil.showShortToast("点赞失败：" + e.getMessage());
                }
            }
        });
    }

    public static String uploadLocalImages(String content) {
        String notUploadString = "<img src=\"file://";
        int index = 0;
        while (content.indexOf(notUploadString, index) != -1) {
            int start = content.indexOf(notUploadString, index);
            int begin = start + notUploadString.length();
            // The tag is only recognised when it closes with "\"/>"; without one the scan stops.
            int end = content.indexOf("\"/>", start);
            if (end >= start) {
                String localImagePath = content.substring(begin, end);
                String url;
                String newContent;
                try {
                    AVFile file = AVFile.withAbsoluteLocalPath("" + localImagePath
                            .hashCode(), localImagePath);
                    file.save();

                    url = file.getUrl();
                    newContent = content.replace("file://"
                            + localImagePath, url);
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed upload keeps its local src; the scan moves past the tag.
                    index = end + 3;
                    continue;
                }
                // The search starts from the pre-replacement index, which lies before the
                // rewritten tag, so it lands on that tag's closing quote and slash; adding 3 steps
                // past it.
                index = newContent.indexOf("\"/>", index) + 3;
                try {
                    // Moves the uploaded local file into ImageUtils.picDir, named by the hashCode
                    // of its new URL. renameTo reports failure by returning false, which is
                    // ignored, and the content keeps the URL either way.
                    new File(localImagePath).renameTo(new File(
                            ImageUtils.picDir + url.hashCode()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                content = newContent;
            } else {
                break;
            }
        }
        return content;
    }

    /**
     * Loads a page of answers to any question written by the current user, newest first. The
     * question filter runs as a subquery within one find call. Each answer gets its question
     * attached, and the loop reads replyTo without a null check.
     */
    public static void loadRepliesToMyQuestions(final int size, final int page,
            final ListCallback callback) {
        TaskExecutor.execute(new Runnable() {
            public void run() {
                final int skip = page * size;
                final int limit = size;
                final ArrayList<BaseModel> items = new ArrayList<BaseModel>();
                AVQuery<AVObject> query = new AVQuery<AVObject>(
                        QuestionModel.class.getSimpleName());
                query.whereEqualTo("user", AVUser.getCurrentUser());

                AVQuery<AVObject> parentQuery = new AVQuery<AVObject>(
                        AnswerModel.class.getSimpleName());
                parentQuery.whereMatchesQuery("replyTo", query);

                parentQuery.whereEqualTo("delete", false);
                parentQuery.orderByDescending("createdAt");
                parentQuery.limit(limit);
                parentQuery.skip(skip);
                parentQuery.include("user");
                parentQuery.include("replyTo");
                try {
                    List<AVObject> list = parentQuery.find();
                    if (list != null && list.size() > 0) {
                        AnswerModel model = null;
                        for (int i = 0; i < list.size(); i++) {
                            AVObject object = list.get(i);
                            model = new AnswerModel();
                            model.version = object.getInt("version");
                            model.objectId = object.getObjectId();
                            model.user = object.getAVUser("user");
                            model.content = object.getString("content");
                            model.anonymous = object.getBoolean("anonymous");
                            model.checked = object.getBoolean("checked");
                            model.isDeleted = object.getBoolean("delete");
                            model.createTime = object.getLong("createTime");
                            model.updateTime = object.getLong("updateTime");
                            model.viewerCount = object.getInt("viewerCount");
                            model.likeCount = object.getInt("like");

                            AVObject question = object.getAVObject("replyTo");
                            QuestionModel questionModel = new QuestionModel();
                            questionModel.version = question.getInt("version");
                            questionModel.objectId = question.getObjectId();
                            questionModel.user = question.getAVUser("user");
                            questionModel.content = question
                                    .getString("content");
                            questionModel.anonymous = question
                                    .getBoolean("anonymous");
                            questionModel.checked = question
                                    .getBoolean("checked");
                            questionModel.isDeleted = question
                                    .getBoolean("delete");
                            questionModel.createTime = question
                                    .getLong("createTime");
                            questionModel.updateTime = question
                                    .getLong("updateTime");
                            questionModel.viewerCount = question
                                    .getInt("viewerCount");

                            // As in loadAnswers, viewCount is set to the row index i within the
                            // page.
                            questionModel.viewCount = i;
                            model.question = questionModel;
                            items.add(model);
                        }
                        BaseApplication.post(new Runnable() {
                            public void run() {
                                callback.onResult(items);
                            }
                        });
                        return;
                    }
                } catch (AVException e) {
                    e.getMessage();
                    ToastUtil.showShortToast("查询失败：" + e.getMessage());
                }
                BaseApplication.post(new Runnable() {
                    public void run() {
                        callback.onResult(null);
                    }
                });
            }
        });
    }

    /**
     * Sends the mobile number as JSON through getWithRetry, starting at attempt 0. Unlike the
     * loaders, the callback runs on the executor thread and is not posted. It receives an empty
     * string if the JSON could not be built or every attempt failed.
     */
    public static void sendVerifyCode(final String mobile,
            final ResultCallback callback) {
        TaskExecutor.execute(new Runnable() {
            public void run() {
                String result = "";
                try {
                    JSONObject params = new JSONObject();
                    params.put("mobile", mobile);
                    result = AnswerRemote.getWithRetry(
                            "sendVerifyCodeForGirlApp.action?message=",
                            params.toString(), 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
    }

    /**
     * Builds the URL from the base address, the api path and the signed query that RequestSigner
     * produces for params. Each call therefore signs again. Connect and read timeouts are 6000 ms
     * each. HttpClient's own retries are set to 0, so only this method's recursion retries. A
     * non-200 status returns an empty string without a retry.
     */
    private static String getWithRetry(String api, String params, int retry) {
        String result = "";
        String url = "https://api.forum-service.example/" + api
                + RequestSigner.getInstance().buildSignedQuery(params);
        try {
            HttpGet httpGet = new HttpGet(url);
            httpGet.setHeader("User-Agent", AppConfig.USER_AGENT);

            HttpClient httpClient = HttpHelper.createClient();
            httpClient.getParams().setParameter(
                    CoreConnectionPNames.CONNECTION_TIMEOUT, 6000);
            httpClient.getParams().setParameter(
                    CoreConnectionPNames.SO_TIMEOUT, 6000);
            DefaultHttpRequestRetryHandler retryHandler = new DefaultHttpRequestRetryHandler(
                    0, false);
            ((DefaultHttpClient) httpClient).setHttpRequestRetryHandler(retryHandler);

            HttpResponse response = httpClient.execute(httpGet);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                result = EntityUtils.toString(response.getEntity(), "utf-8");
            }
            httpClient.getConnectionManager().shutdown();
        } catch (Exception e) {
            e.printStackTrace();
            retry++;
            // With retry starting at 0, three failures give 1, 2 and then 3, so at most three
            // requests are made before the empty string is returned.
            if (retry == 3) {
                return "";
            }
            return getWithRetry(api, params, retry);
        }
        // Re-signs and retries; "sign invalid!" counts towards the same 3 attempts.
        if (result.equals("sign invalid!") && ++retry < 3) {
            return getWithRetry(api, params, retry);
        }
        return result;
    }

    /**
     * Receives the page's models, or null when the query failed or, for the answer loaders, found
     * nothing.
     */
    public interface ListCallback {
        void onResult(List<BaseModel> list);
    }
}
