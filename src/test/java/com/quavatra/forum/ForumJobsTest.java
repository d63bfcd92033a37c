/*
 * Runs the forum screens end to end under Robolectric, seeding boards, users, posts, comments and
 * votes through the ForumTestSupport helpers and then acting as a user on the real activities.
 * Each test starts an activity, clicks views, reads the Intent it fired with next, and starts the
 * target activity by hand with that Intent, since Robolectric does not follow launches. Background
 * loads are awaited with waitFor on a visible condition before any assertion, and the main looper
 * is idled after starts and clicks. Stored results are checked by querying rows from the backing
 * tables, including soft deletes marked by a delete field and moderation held in a status field.
 */
package com.quavatra.forum;

import static com.quavatra.forum.ForumTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.quavatra.base.filter.SensitiveWordFilter;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.AppHelper;
import com.quavatra.bill.BillMainActivity;
import com.quavatra.forum.activity.CommentDetailActivity;
import com.quavatra.forum.activity.CommentToMeActivity;
import com.quavatra.forum.activity.CreateForumActivity;
import com.quavatra.forum.activity.PostDetailActivity;
import com.quavatra.forum.activity.PostListActivity;
import com.quavatra.forum.activity.WriteCommentActivity;
import com.quavatra.forum.activity.WritePostActivity;
import com.quavatra.forum.activity.search.SearchActivity;
import com.quavatra.forum.activity.user.UserListActivity;
import com.quavatra.forum.activity.user.UserMainPageActivity;
import com.quavatra.forum.cache.CacheStore;
import com.quavatra.forum.data.ModelConverter;
import com.quavatra.forum.model.CommentModel;
import com.quavatra.forum.model.PostModel;
import com.quavatra.forum.span.ClickableImageSpan;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ForumJobsTest {

    @Before
    public void freshPrefs() {
        // Drops the cached preferences handle before each test so a value held from an earlier
        // test's run is not read back.
        AppHelper.prefs = null;
    }

    private static <T extends android.app.Activity> T start(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start and resume; idling the main looper then
        // runs what those steps posted, so views are filled before the caller looks at them.
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Intent next(android.app.Activity from, Class<?> expected) {
        // Consumes the next launch recorded on the source activity and checks its target class,
        // returning the Intent so the caller can start that activity with it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Presses the positive button of the newest alert dialog, used for every 确定 style
     * confirmation.
     */
    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static BillMainActivity discoveryTab() {
        BillMainActivity main = Robolectric.buildActivity(BillMainActivity.class).setup().get();
        // layout3 is the bottom tab the forum tests use as the discovery tab holding the board
        // list.
        main.findViewById(com.quavatra.bill.R.id.layout3).performClick();
        return main;
    }

    private static PostDetailActivity openPost(AVObject post) throws Exception {
        // Opens the detail screen directly with a parcelable PostModel built from the saved post,
        // skipping the board list.
        return start(PostDetailActivity.class, new Intent().putExtra("post", postModel(post)));
    }

    @Test
    public void boardFromDiscoveryListsPinnedAndNormalPosts() throws Exception {
        // The forum board cache lives in a private static directory; deleting its file forces the
        // board list to load from the backend instead of from an earlier test.
        Field cacheDir = CacheStore.class.getDeclaredField("cacheDir");
        cacheDir.setAccessible(true);
        new File(cacheDir.get(null) + CacheStore.forumKey).delete();
        AVObject board = board("记账心得");
        AVUser author = user("小红");
        // The final argument orders posts: the assertions expect higher values first, and the top
        // tag keeps the pinned post out of the normal rows.
        post(board, author, "置顶公告", "版规", "top", 1);
        post(board, author, "旧帖", "旧帖内容", "normal", 1000);
        post(board, author, "新帖", "新帖内容<img src=\"http://files.avoscloud.local/x.png\"/>", "normal", 2000);

        BillMainActivity main = discoveryTab();
        final ListView boards = (ListView) main.findViewById(R.id.listview);
        waitFor(() -> boards.getAdapter().getCount() == 3);
        // Position 1 is the first board row; clicking it records a PostListActivity launch on the
        // main activity.
        boards.performItemClick(boards.getAdapter().getView(1, null, boards), 1, 0);
        PostListActivity list = start(PostListActivity.class, next(main, PostListActivity.class));

        assertEquals("记账心得", text(list, R.id.tvTitle));
        final ListView posts = (ListView) list.findViewById(R.id.list);
        // Row 0 is not a post, so two normal posts give three rows and the newest, 新帖, is at
        // position 1.
        waitFor(() -> posts.getAdapter().getCount() == 3);
        View row = posts.getAdapter().getView(1, null, posts);
        assertEquals("新帖", ((TextView) row.findViewById(R.id.title)).getText().toString());
        // The list row shows the content with the img tag removed, leaving only 新帖内容.
        assertEquals("新帖内容", ((TextView) row.findViewById(R.id.content)).getText().toString());
        assertEquals("小红", ((TextView) row.findViewById(R.id.username)).getText().toString().trim());
        assertEquals("旧帖", ((TextView) posts.getAdapter().getView(2, null, posts).findViewById(R.id.title)).getText().toString());
        // Pinned posts go into the container with id 10002 rather than the list rows.
        ViewGroup pinned = (ViewGroup) list.findViewById(10002);
        assertEquals(1, pinned.getChildCount());
        assertEquals("置顶公告", ((TextView) pinned.getChildAt(0).findViewById(R.id.name)).getText().toString());

        posts.performItemClick(row, 1, 0);
        // The clicked row's post travels to the detail screen as a parcelable extra named post.
        PostModel opened = next(list, PostDetailActivity.class).getParcelableExtra("post");
        assertEquals("新帖", opened.title);
    }

    /** Scrolls to the last row and lays the list out at once, as the user's fling does. */
    private static void scrollToEnd(ListView list) {
        list.setSelection(list.getCount() - 1);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
    }

    @Test
    public void pullToRefreshWhileNextPageLoadsShowsFirstPage() throws Exception {
        AVObject board = board("记账心得");
        AVUser author = user("小红");
        // Eleven posts make the first load stop at eleven rows, the leading row plus ten posts, so
        // one post is still left for the next page.
        for (int i = 1; i <= 11; i++) {
            post(board, author, "帖" + i, "内容" + i, "normal", i);
        }
        PostListActivity list = start(PostListActivity.class, new Intent().putExtra("forum", forumModel(board)));
        final ListView posts = (ListView) list.findViewById(R.id.list);
        waitFor(() -> posts.getAdapter().getCount() == 11);
        scrollToEnd(posts); // the next page is on its way
        // Refreshing while the next page is still loading must reset to the first page rather than
        // let the late page land on top of it.
        list.onRefresh(); // pulled down before it arrives
        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.findViewById(R.id.swipeRefreshLayout);
        waitFor(() -> !swipe.isRefreshing());
        // After the refresh, position 1 holds 帖11, the post with the highest ordering value.
        assertEquals("帖11", ((TextView) posts.getAdapter().getView(1, null, posts).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void writePostChecksTextRiskAndSavesTitleBodyAndPoll() throws Exception {
        AVObject board = board("生活万花筒");
        PostListActivity list = start(PostListActivity.class, new Intent().putExtra("forum", forumModel(board)));
        list.findViewById(R.id.tvAsk).performClick();
        // The click handler shows its prompt after a short delay, so the looper is advanced 300 ms
        // before checking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // not logged in: the login prompt
        assertNull(shadowOf(list).getNextStartedActivity());

        login("u1", "小明");
        list.findViewById(R.id.tvAsk).performClick();
        WritePostActivity write = start(WritePostActivity.class, next(list, WritePostActivity.class));
        ((EditText) write.findViewById(R.id.etName)).setText("今天的账");
        ((EditText) write.findViewById(R.id.etContent)).setText("太短");
        // Content this short is rejected on the spot with a toast, before any confirmation dialog
        // appears.
        write.findViewById(R.id.tvAsk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("字数太少了，再写点内容吧", ShadowToast.getTextOfLatestToast());

        ((EditText) write.findViewById(R.id.etContent)).setText("记账第一百天，收支终于平衡了");
        // layout3 here turns on a poll, which adds two option editors under innerLayoutVote.
        write.findViewById(R.id.layout3).performClick(); // poll with two options
        LinearLayout options = (LinearLayout) write.findViewById(R.id.innerLayoutVote);
        ((EditText) options.getChildAt(0).findViewById(R.id.edit)).setText("坚持");
        ((EditText) options.getChildAt(1).findViewById(R.id.edit)).setText("放弃");
        write.findViewById(R.id.tvAsk).performClick();
        // The first dialog shown may be the login prompt left over from earlier; waiting for an
        // AlertDialog targets the publish confirmation.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog); // past the login prompt
        confirm();
        waitFor(() -> write.isFinishing());

        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
        AVObject saved = rows("PostModel", null, null).get(0);
        assertEquals("今天的账", saved.getString("title"));
        assertEquals("记账第一百天，收支终于平衡了", saved.getString("content"));
        // Status 0 and the normal tag mark a post that passed the text check and was published as
        // a regular post.
        assertEquals(0, saved.getInt("status"));
        assertEquals("normal", saved.getString("tag"));
        assertTrue(saved.getBoolean("hasVote"));
        // Each poll option becomes its own VoteModel row pointing back at the saved post.
        assertEquals(2, rows("VoteModel", "post", saved).size());
    }

    @Test
    public void postDetailShowsPostVotesAndCommentsByOrder() throws Exception {
        AVObject board = board("爱情来了");
        AVUser author = user("小红");
        AVObject post = post(board, author, "选哪个", "两个都喜欢，怎么选呢", "normal", 1);
        post.put("hasVote", true);
        post.save();
        // Two options, both starting at value 0, so after one vote their values sum to 1.
        for (String option : new String[] { "A", "B" }) {
            AVObject vote = new AVObject("VoteModel");
            vote.put("post", post);
            vote.put("content", option);
            vote.put("value", 0);
            vote.save();
        }
        comment(post, user("甲"), author, "先来的", "PostModel", post.getObjectId(), 0);
        // The last argument of the second comment is 5, making it the one the 最热 order lists
        // first, while the default order puts 先来的 first.
        comment(post, user("乙"), author, "热门的", "PostModel", post.getObjectId(), 5);
        login("u2", "小明");

        PostListActivity list = start(PostListActivity.class, new Intent().putExtra("forum", forumModel(board)));
        final ListView posts = (ListView) list.findViewById(R.id.list);
        waitFor(() -> posts.getAdapter().getCount() == 2);
        posts.performItemClick(posts.getAdapter().getView(1, null, posts), 1, 0);
        PostDetailActivity detail = start(PostDetailActivity.class, next(list, PostDetailActivity.class));

        assertEquals("选哪个", text(detail, R.id.title_question));
        assertEquals("两个都喜欢，怎么选呢", text(detail, R.id.content));
        assertEquals("小红", text(detail, R.id.username));
        final ListView comments = (ListView) detail.findViewById(R.id.scrollView);
        // One header row plus two comments gives three rows; the header names the board the post
        // came from.
        waitFor(() -> comments.getAdapter().getCount() == 3);
        View header = comments.getAdapter().getView(0, null, comments);
        assertEquals("爱情来了", ((TextView) header.findViewById(R.id.from)).getText().toString());
        assertEquals("先来的", commentText(comments, 1));

        detail.findViewById(R.id.order).performClick(); // 最热: most replies first
        ShadowDialog.getLatestDialog().findViewById(R.id.hot).performClick();
        waitFor(() -> "热门的".equals(commentText(comments, 1)));
        assertEquals("热门的", commentText(comments, 1));

        LinearLayout votes = (LinearLayout) detail.findViewById(R.id.voteLayout);
        // Child 1 is the first option and child 2 the 投票 button; after voting, child 0 turns into
        // a TextView with the participant count.
        votes.getChildAt(1).performClick();
        votes.getChildAt(2).performClick(); // 投票
        waitFor(() -> votes.getChildAt(0) instanceof TextView);
        assertEquals("共1人参与投票", ((TextView) votes.getChildAt(0)).getText().toString());
        List<AVObject> counts = rows("VoteModel", null, null);
        assertEquals(1, counts.get(0).getInt("value") + counts.get(1).getInt("value"));
    }

    private static String commentText(ListView comments, int position) {
        View row = comments.getAdapter().getView(position, null, comments);
        return ((TextView) row.findViewById(R.id.content)).getText().toString();
    }

    @Test
    public void commentOnPostIsSavedMaskedAndCounted() throws Exception {
        File downloaded = new File(AppConfig.deviceId + "sensitive_words");
        // Waits until the startup download of the word list has finished or was never requested,
        // so the delete below is not raced by a late write.
        waitFor(() -> AppHelper.getString("getSensitiveWordsFile").isEmpty() || downloaded.exists());
        downloaded.delete(); // offline: no downloaded list, and the list is read afresh as on a new start
        Field words = SensitiveWordFilter.class.getDeclaredField("sensitiveWords");
        words.setAccessible(true);
        ((List<?>) words.get(null)).clear();
        AVUser author = user("小红");
        AVObject post = post(board("健康养生"), author, "早睡", "早睡早起身体好，大家几点睡", "normal", 1);
        login("u3", "小明");
        PostDetailActivity detail = openPost(post);
        detail.findViewById(R.id.text).performClick();
        WriteCommentActivity write = start(WriteCommentActivity.class, next(detail, WriteCommentActivity.class));
        ((EditText) write.findViewById(R.id.etSaveContent)).setText("十点就睡，熬夜的都是笨蛋");
        write.findViewById(R.id.tvEdit).performClick();
        waitFor(() -> write.isFinishing());

        AVObject saved = rows("CommentModel", null, null).get(0);
        // The last two characters are masked by two asterisks, one per masked character.
        assertEquals("十点就睡，熬夜的都是**", saved.getString("content")); // the shipped word list
        assertEquals(post.getObjectId(), saved.getString("replyId"));
        // A top-level comment on a post points at the post by replyId and names the post's author
        // as receiver.
        assertEquals(author.getObjectId(), saved.getAVUser("receiver").getObjectId());
        assertEquals(0, saved.getInt("status"));
        // The post's reply counter is raised asynchronously, so the test polls for it.
        waitFor(() -> rows("PostModel", null, null).get(0).getInt("replyCount") == 1);
        // The activity hands the saved comment back to its caller, with the same object id as the
        // stored row.
        CommentModel result = shadowOf(write).getResultIntent().getParcelableExtra("comment");
        assertEquals(saved.getObjectId(), result.objectId);
    }

    @Test
    public void authorDeletesOwnPost() throws Exception {
        AVUser me = login("u4", "小明");
        AVObject post = post(board("一起旅行"), me, "去哪", "国庆去哪里玩比较好", "normal", 1);
        PostDetailActivity detail = openPost(post);
        // The delete button is visible only because the logged-in user wrote the post.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.delete).getVisibility());
        detail.findViewById(R.id.delete).performClick();
        confirm();
        waitFor(() -> detail.isFinishing());
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        // 10000 is the result code the detail screen returns after a delete.
        assertEquals(10000, shadowOf(detail).getResultCode());
        // Deletion keeps the row and sets its delete field to 1.
        assertEquals(1, rows("PostModel", null, null).get(0).getInt("delete"));
    }

    @Test
    public void commentThreadTakesRepliesAndItsAuthorDeletesIt() throws Exception {
        AVUser other = user("小红");
        AVObject post = post(board("电影发烧友"), other, "好片", "最近有什么好看的电影", "normal", 1);
        AVUser me = login("u5", "小明");
        AVObject mine = comment(post, me, other, "我推荐一部", "PostModel", post.getObjectId(), 0);
        CommentDetailActivity thread = start(CommentDetailActivity.class,
                new Intent().putExtra("model", ModelConverter.toCommentModel(withIncludes(mine.getObjectId()))));
        ListView replies = (ListView) thread.findViewById(R.id.listView);
        // Tapping the thread's first row makes the next reply answer that comment, shown in the
        // editor hint.
        replies.performItemClick(replies.getAdapter().getView(0, null, replies), 0, 0);
        EditText editor = ((com.quavatra.forum.view.EmojiEditText) thread.findViewById(R.id.edittext)).getEditText();
        assertEquals("回复小明", editor.getHint().toString());
        editor.setText("叫什么名字");
        thread.findViewById(R.id.send).performClick();
        waitFor(() -> "成功".equals(ShadowToast.getTextOfLatestToast()));
        // A reply inside a thread is stored with replyModel set to CommentModel and replyId
        // pointing at the parent comment.
        AVObject reply = rows("CommentModel", "replyModel", "CommentModel").get(0);
        assertEquals(mine.getObjectId(), reply.getString("replyId"));
        assertEquals(2, replies.getAdapter().getCount());

        // In an own comment thread the commentCount view acts as the delete button.
        thread.findViewById(R.id.commentCount).performClick(); // 删除
        confirm();
        waitFor(() -> thread.isFinishing());
        // The caller learns which comment went away through the objectId extra.
        assertEquals(mine.getObjectId(), shadowOf(thread).getResultIntent().getStringExtra("objectId"));
        assertEquals(1, rows("CommentModel", "objectId", mine.getObjectId()).get(0).getInt("delete"));
    }

    /**
     * Loads the comment with its user, post and the post's user included, so ModelConverter has
     * the nested objects the thread screen reads.
     */
    private static AVObject withIncludes(String id) throws Exception {
        com.avos.avoscloud.AVQuery<AVObject> q = new com.avos.avoscloud.AVQuery<>("CommentModel");
        q.whereEqualTo("objectId", id);
        q.include("user");
        q.include("post");
        q.include("post.user");
        return q.find().get(0);
    }

    @Test
    public void replyInThreadNamesTheUserItAnswers() throws Exception {
        AVUser other = user("小红");
        AVObject post = post(board("电影发烧友"), other, "好片", "最近有什么好看的电影", "normal", 1);
        AVUser me = login("u12", "小明");
        AVObject mine = comment(post, me, other, "我推荐一部", "PostModel", post.getObjectId(), 1);
        comment(post, other, me, "叫什么名字", "CommentModel", mine.getObjectId(), 0);
        CommentDetailActivity thread = start(CommentDetailActivity.class,
                new Intent().putExtra("model", ModelConverter.toCommentModel(withIncludes(mine.getObjectId()))));
        final ListView replies = (ListView) thread.findViewById(R.id.listView);
        // The parent comment plus one reply gives two rows.
        waitFor(() -> replies.getAdapter().getCount() == 2);
        View row = replies.getAdapter().getView(1, null, replies);
        assertEquals("小红", ((TextView) row.findViewById(R.id.name)).getText().toString());
        // A reply row shows the answered user's name after 回复 and a colon before the reply text.
        assertEquals("回复小明:叫什么名字", ((TextView) row.findViewById(R.id.comment)).getText().toString());
    }

    @Test
    public void replyUnderACommentKeepsItsTextWhenTheRowIsShownAgain() throws Exception {
        AVUser author = user("小红");
        AVObject post = post(board("早起打卡"), author, "几点起", "大家几点起床", "normal", 1);
        AVUser first = user("甲");
        AVObject top = comment(post, first, author, "六点", "PostModel", post.getObjectId(), 1);
        // This reply's stored text has a colon of its own; the assertion below expects only the
        // part after 时间: to follow the 小红回复甲: prefix.
        comment(post, author, first, "时间:早上7:30", "CommentModel", top.getObjectId(), 0);
        login("u13", "小明");
        PostDetailActivity detail = openPost(post);
        final ListView comments = (ListView) detail.findViewById(R.id.scrollView);
        waitFor(() -> comments.getAdapter().getCount() == 2);
        // The reply list under a comment fills in asynchronously; waiting on the first view's
        // layout shows the load has finished.
        final LinearLayout replies = (LinearLayout) comments.getAdapter().getView(1, null, comments).findViewById(R.id.reply_layout);
        waitFor(() -> replies.getChildCount() == 1);
        // Asking for the same row again builds a fresh view, which must show the already loaded
        // reply with the same text.
        LinearLayout again = (LinearLayout) comments.getAdapter().getView(1, null, comments).findViewById(R.id.reply_layout);
        assertEquals("小红回复甲:早上7:30", ((TextView) again.getChildAt(0).findViewById(R.id.comment)).getText().toString());
    }

    @Test
    public void commentsToMeFromDiscoveryTab() throws Exception {
        AVUser me = login("u6", "小明");
        AVObject post = post(board("美肤穿搭馆"), me, "穿什么", "明天面试穿什么好呢", "normal", 1);
        comment(post, user("小红"), me, "白衬衫", "PostModel", post.getObjectId(), 0);
        BillMainActivity main = discoveryTab();
        // tvLeft on the discovery tab opens the list of comments addressed to the logged-in user.
        main.findViewById(R.id.tvLeft).performClick();
        CommentToMeActivity toMe = start(CommentToMeActivity.class, next(main, CommentToMeActivity.class));
        final ListView list = (ListView) toMe.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("小红", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals("白衬衫", ((TextView) row.findViewById(R.id.comment)).getText().toString());
        // The row also shows the title of the post the comment was left on.
        assertEquals("穿什么", ((TextView) row.findViewById(R.id.postcontent)).getText().toString());
        // Opening the list stores an unread marker, which must no longer be empty.
        assertFalse(AppHelper.getString("LAST_FORUM_UNREAD").isEmpty());
    }

    @Test
    public void commentDeletedFromCommentsToMeLeavesTheList() throws Exception {
        AVUser me = login("u10", "小明");
        AVObject post = post(board("美肤穿搭馆"), me, "穿什么", "明天面试穿什么好呢", "normal", 1);
        // The comment is from the user to themselves, so its thread offers delete.
        comment(post, me, me, "补充一下", "PostModel", post.getObjectId(), 0);
        BillMainActivity main = discoveryTab();
        main.findViewById(R.id.tvLeft).performClick();
        CommentToMeActivity toMe = start(CommentToMeActivity.class, next(main, CommentToMeActivity.class));
        final ListView list = (ListView) toMe.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ShadowActivity.IntentForResult opened = shadowOf(toMe).getNextStartedActivityForResult();
        // Rows are opened for a result with request code 20002, so a deletion can be reported
        // back.
        assertEquals(20002, opened.requestCode);
        CommentDetailActivity thread = start(CommentDetailActivity.class, opened.intent);
        thread.findViewById(R.id.commentCount).performClick(); // 删除
        confirm();
        waitFor(() -> thread.isFinishing());
        // Robolectric does not deliver results on its own; the thread's result code and Intent are
        // passed back by hand.
        shadowOf(toMe).receiveResult(opened.intent, shadowOf(thread).getResultCode(), shadowOf(thread).getResultIntent());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void createBoardFromDiscoveryTab() throws Exception {
        login("u7", "小明");
        BillMainActivity main = discoveryTab();
        main.findViewById(R.id.imgRight).performClick();
        CreateForumActivity create = start(CreateForumActivity.class, next(main, CreateForumActivity.class));
        create.findViewById(R.id.tvAsk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // An empty board name is rejected with a toast before anything is saved.
        assertEquals("请输入板块名", ShadowToast.getTextOfLatestToast());
        ((EditText) create.findViewById(R.id.etName)).setText("理财");
        ((EditText) create.findViewById(R.id.etDes)).setText("聊聊理财");
        // Creating a board without picking an icon must still succeed.
        create.findViewById(R.id.tvAsk).performClick(); // no icon picked
        waitFor(() -> create.isFinishing());
        assertEquals("创建成功", ShadowToast.getTextOfLatestToast());
        AVObject board = rows("ForumModel", null, null).get(0);
        assertEquals("理财", board.getString("nameCn"));
        // discription is the stored field name as the board row spells it.
        assertEquals("聊聊理财", board.getString("discription"));
        assertTrue(board.getBoolean("publish"));
    }

    @Test
    public void searchFindsPostsAndKeepsHistory() throws Exception {
        AVObject board = board("追星一族");
        post(board, user("小红"), "演唱会门票", "周末的演唱会谁去", "normal", 1);
        post(board, user("小蓝"), "新专辑", "新专辑好听", "normal", 2);
        SearchActivity search = start(SearchActivity.class, new Intent());
        EditText edit = (EditText) search.findViewById(R.id.search_edit);
        edit.setText("演唱会");
        // The IME search action starts the search just as the keyboard's search key would.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ExpandableListView results = (ExpandableListView) search.findViewById(R.id.listView);
        // Group 1 of the expandable results holds matching posts; only one title contains the
        // keyword.
        waitFor(() -> results.getExpandableListAdapter().getChildrenCount(1) == 1);
        View row = results.getExpandableListAdapter().getChildView(1, 0, false, null, results);
        assertEquals("演唱会门票", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("演唱会", AppHelper.getString("forum_search_history"));
        // Each search is also logged as a SearchKeyWordModel row, written asynchronously.
        waitFor(() -> rows("SearchKeyWordModel", "keyWord", "演唱会").size() == 1);

        AppHelper.putString("forum_search_history", "k0,k1,k2,k3,k4,k5,k6,k7,k8,k9"); // ten kept, newest first
        edit.setText("新专辑");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The new keyword goes to the front and the oldest, k9, drops off, keeping ten entries.
        assertEquals("新专辑,k0,k1,k2,k3,k4,k5,k6,k7,k8", AppHelper.getString("forum_search_history"));
    }

    @Test
    public void followUserFromProfileAndSeeFollowingList() throws Exception {
        AVUser other = user("小红");
        post(board("健康养生"), other, "跑步", "每天跑五公里", "normal", 1);
        AVUser me = login("u8", "小明");
        UserMainPageActivity page = start(UserMainPageActivity.class, new Intent().putExtra("user", other));
        final ListView posts = (ListView) page.findViewById(R.id.listview);
        // The profile list is the header row plus the user's one post.
        waitFor(() -> posts.getAdapter().getCount() == 2);
        View header = posts.getAdapter().getView(0, null, posts);
        TextView follow = (TextView) header.findViewById(R.id.like_her);
        follow.performClick();
        // Following writes a FavoriteUser row whose user field is the follower; the button text
        // changes to 已关注.
        waitFor(() -> rows("FavoriteUser", null, null).size() == 1);
        assertEquals("已关注", follow.getText().toString());
        assertEquals(me.getObjectId(), rows("FavoriteUser", null, null).get(0).getAVUser("user").getObjectId());

        UserMainPageActivity mine = start(UserMainPageActivity.class, new Intent().putExtra("user", me));
        // The own profile's like count begins with 1 once the follow is counted, and tapping it
        // lists the followed users.
        waitFor(() -> text(mine, R.id.like).startsWith("1"));
        mine.findViewById(R.id.like).performClick();
        UserListActivity following = start(UserListActivity.class, next(mine, UserListActivity.class));
        final ListView users = (ListView) following.findViewById(R.id.list);
        waitFor(() -> users.getAdapter().getCount() == 1);
        assertEquals("小红", ((TextView) users.getAdapter().getView(0, null, users).findViewById(R.id.username)).getText().toString());
    }

    @Test
    public void authorsPageListsEachPostOnceAcrossPages() throws Exception {
        AVObject board = board("健康养生");
        AVUser other = user("小红");
        for (int i = 0; i <= 10; i++) { // each post saved later, but stamped earlier, than the one before
            post(board, other, "帖" + i, "内容" + i, "normal", 2000 - i);
            // A 2 ms pause gives each save its own creation time, so save order and the ordering
            // value run in opposite directions.
            Thread.sleep(2);
        }
        UserMainPageActivity page = start(UserMainPageActivity.class, new Intent().putExtra("user", other));
        final ListView posts = (ListView) page.findViewById(R.id.listview);
        waitFor(() -> posts.getAdapter().getCount() == 11);
        posts.setSelection(posts.getCount() - 1);
        // Selecting the last row pulls the next page; more than eleven rows means the one
        // remaining post has arrived.
        waitFor(() -> posts.getAdapter().getCount() > 11);
        List<String> titles = new ArrayList<>();
        for (int i = 1; i < posts.getAdapter().getCount(); i++) {
            titles.add(((TextView) posts.getAdapter().getView(i, null, posts).findViewById(R.id.title)).getText().toString());
        }
        assertEquals(11, titles.size());
        // Eleven titles that are all distinct mean every post appears exactly once across both
        // pages.
        assertEquals(11, new HashSet<>(titles).size());
    }

    @Test
    public void followButtonOnAuthorsPageIsReadable() throws Exception {
        AVObject post = post(board("健康养生"), user("小红"), "跑步", "每天跑五公里", "normal", 1);
        login("u11", "小明");
        PostDetailActivity detail = openPost(post);
        detail.findViewById(R.id.user_icon).performClick();
        UserMainPageActivity page = start(UserMainPageActivity.class, next(detail, UserMainPageActivity.class));
        final ListView posts = (ListView) page.findViewById(R.id.listview);
        TextView follow = (TextView) posts.getAdapter().getView(0, null, posts).findViewById(R.id.like_her);
        // Samples the follow button's background at pixel (8, 8) to compare with its text colour.
        int background = ((BitmapDrawable) follow.getBackground().getCurrent()).getBitmap().getPixel(8, 8);
        // 4.5 is the WCAG contrast ratio for normal-size text.
        assertTrue(ColorUtils.calculateContrast(follow.getCurrentTextColor(), background) > 4.5);
    }

    @Test
    public void imageViewerSavesTheTappedPicture() throws Exception {
        File picture = new File(RuntimeEnvironment.getApplication().getFilesDir(), "p.png");
        FileOutputStream out = new FileOutputStream(picture);
        // A 40 by 30 PNG in the app's files directory gives the post a local image that loads
        // without a network.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        AVObject post = post(board("生活万花筒"), user("小红"), "晒图", "看图<img src=\"file://" + picture.getPath() + "\"/>", "normal", 1);
        PostDetailActivity detail = openPost(post);
        TextView content = (TextView) detail.findViewById(R.id.content);
        ClickableImageSpan[] images = ((Spanned) content.getText()).getSpans(0, content.length(), ClickableImageSpan.class);
        assertEquals(1, images.length);
        // Clicking the image span opens the viewer dialog, whose 保存 view is found by its text.
        images[0].onSpanClick(content);
        ViewGroup viewer = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        ArrayList<View> save = new ArrayList<>();
        viewer.findViewsWithText(save, "保存", View.FIND_VIEWS_WITH_TEXT);
        save.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.startsWith("图片已经保存至："));
        // The toast names the saved path after its prefix; the file there must not be empty.
        assertTrue(new File(toast.substring("图片已经保存至：".length())).length() > 0);
    }

    @Test
    public void postsWithSeveralImagesOrAnUnclosedTagShowInListAndDetail() throws Exception {
        File picture = new File(RuntimeEnvironment.getApplication().getFilesDir(), "p.png");
        FileOutputStream out = new FileOutputStream(picture);
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        String tag = "<img src=\"file://" + picture.getPath() + "\"/>";
        AVObject board = board("生活万花筒");
        AVObject two = post(board, user("小红"), "两张", "两张" + tag + "和" + tag, "normal", 3);
        AVObject web = post(board, user("小红"), "网图", "网图<img src=\"https://files.avoscloud.local/y.png\"/>", "normal", 2);
        // This post's img tag is never closed, with no quote or closing bracket.
        AVObject broken = post(board, user("小红"), "半截", "半截<img src=\"file://" + picture.getPath(), "normal", 1);
        PostListActivity list = start(PostListActivity.class, new Intent().putExtra("forum", forumModel(board)));
        final ListView posts = (ListView) list.findViewById(R.id.list);
        waitFor(() -> posts.getAdapter().getCount() == 4);
        // Position 2 is the web-image post, second by ordering value, and its row shows the image
        // view.
        assertEquals(View.VISIBLE, posts.getAdapter().getView(2, null, posts).findViewById(R.id.img).getVisibility());
        // Building the row for the unclosed tag must not throw; nothing else is asserted about it.
        posts.getAdapter().getView(3, null, posts); // the unclosed tag

        TextView content = (TextView) openPost(two).findViewById(R.id.content);
        // Both copies of the same tag become their own clickable image span.
        assertEquals(2, ((Spanned) content.getText()).getSpans(0, content.length(), ClickableImageSpan.class).length);
        assertEquals("网图", text(openPost(web), R.id.content).substring(0, 2));
        // The broken tag must not stop the text before it from showing.
        assertTrue(text(openPost(broken), R.id.content).startsWith("半截"));
    }

    @Test
    public void postRulesRiskyTextTooFrequentAndForbiddenAuthors() throws Exception {
        AVObject board = board("爱情来了");
        AVUser banned = user("禁言");
        // The forbidden flag on the user hides their posts from the board list, leaving only 正常.
        banned.put("forbidden", true);
        banned.save();
        post(board, banned, "广告", "广告内容", "normal", 5);
        post(board, user("小红"), "正常", "正常内容", "normal", 1);
        login("u9", "小明");
        PostListActivity list = start(PostListActivity.class, new Intent().putExtra("forum", forumModel(board)));
        final ListView posts = (ListView) list.findViewById(R.id.list);
        waitFor(() -> posts.getAdapter().getCount() == 2);
        assertEquals("正常", ((TextView) posts.getAdapter().getView(1, null, posts).findViewById(R.id.title)).getText().toString());

        // The same risky text is submitted twice in a row; the first goes through, the second is
        // refused as too frequent.
        for (int round = 0; round < 2; round++) {
            WritePostActivity write = start(WritePostActivity.class, new Intent().putExtra("forum", forumModel(board)));
            ((EditText) write.findViewById(R.id.etName)).setText("赚钱");
            ((EditText) write.findViewById(R.id.etContent)).setText("在家刷单，一天赚两百块钱");
            write.findViewById(R.id.tvAsk).performClick();
            waitFor(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing());
            confirm();
            // Each round ends either when the write screen closes or when the too-frequent toast
            // appears.
            waitFor(() -> write.isFinishing() || "发帖太频繁了，请稍候重试！".equals(ShadowToast.getTextOfLatestToast()));
        }
        assertEquals("发帖太频繁了，请稍候重试！", ShadowToast.getTextOfLatestToast());
        List<AVObject> saved = rows("PostModel", "title", "赚钱");
        assertEquals(1, saved.size());
        // Status 2 marks a post held back by the text risk check, while status 0 was a published
        // one.
        assertEquals(2, saved.get(0).getInt("status")); // the risk check rejected the text
    }
}
