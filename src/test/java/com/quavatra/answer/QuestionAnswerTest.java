/*
 * Exercises the question-and-answer screens end to end under Robolectric: each test seeds users,
 * questions and answers through QaTestSupport, opens an activity from an intent, waits for its
 * asynchronous load, and then reads the rendered rows or the stored objects. The small helpers
 * find the shared list view, count its adapter rows and inflate a row by position, so assertions
 * work on rows that are scrolled off screen. A screen started by another screen is opened by
 * taking the recorded intent from the starting activity's shadow and building it as a new
 * activity. Results are passed back by hand through receiveResult, which is what makes the calling
 * list reload.
 */
package com.quavatra.answer;

import static com.quavatra.answer.QaTestSupport.answer;
import static com.quavatra.answer.QaTestSupport.fetch;
import static com.quavatra.answer.QaTestSupport.idle;
import static com.quavatra.answer.QaTestSupport.login;
import static com.quavatra.answer.QaTestSupport.question;
import static com.quavatra.answer.QaTestSupport.user;
import static com.quavatra.answer.QaTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.quavatra.answer.model.BaseModel;
import com.quavatra.base.filter.SensitiveWordFilter;
import com.quavatra.base.util.AppConfig;
import com.quavatra.common.ImageUtils;
import com.quavatra.forum.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QuestionAnswerTest {

    @Before
    public void setUp() {
        // Runs before each test, and every test seeds its own data after this call.
        QaTestSupport.reset();
    }

    private static ListView list(Activity a) {
        return a.findViewById(R.id.list);
    }

    private static int rows(Activity a) {
        // Counts through the list's own adapter, so on the answer screen the question header
        // counts as a row: one question with one answer gives two.
        return list(a).getAdapter().getCount();
    }

    private static View row(Activity a, int position) {
        ListView list = list(a);
        // Passing a null convert view inflates a fresh row from the adapter's current data. This
        // works for positions that are not laid out on screen, such as row 10 after a scroll.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static <T extends Activity> T open(Class<T> c, Intent intent) {
        // setup() drives the activity through create, start and resume, so its first load has
        // begun when this returns.
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    /** Opens the list of all questions, as its manifest entry starts it, and waits for the first page. */
    private static QuestionListActivity openQuestions(int expected) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuestionListActivity.class);
        // Fails at once if the manifest declares no activity that the intent resolves to, instead
        // of timing out later.
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
        QuestionListActivity a = open(QuestionListActivity.class, intent);
        waitFor(() -> rows(a) == expected);
        return a;
    }

    /** Taps the first question and opens the screen that the tap starts. */
    private static AnswerListActivity openFirstQuestion(QuestionListActivity questions, int rowsWithHeader) throws Exception {
        // Robolectric only records the activity that a click starts, so the recorded intent is
        // built into a real activity here.
        list(questions).performItemClick(row(questions, 0), 0, 0);
        AnswerListActivity a = open(AnswerListActivity.class, shadowOf(questions).getNextStartedActivity());
        waitFor(() -> rows(a) == rowsWithHeader);
        return a;
    }

    /** Scrolls to the end, and pulls to refresh while the next page is still loading. */
    private static void refreshWhileNextPageLoads(Activity a) throws Exception {
        View footer = a.findViewById(R.id.loading);
        // Selecting row 9, the last of a ten-row page, starts the next page's load.
        list(a).setSelection(9);
        // Runs at most 100 main-looper tasks until the loading footer shows, so the refresh below
        // lands while that page is still in flight.
        for (int i = 0; i < 100 && footer.getVisibility() != View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        ((SwipeRefreshLayout.OnRefreshListener) a).onRefresh();
        // The footer hides once loading settles; only then are the rows read.
        waitFor(() -> footer.getVisibility() == View.GONE);
    }

    @Test
    public void allQuestionsArePagedWithViewerAndAnswerCounts() throws Exception {
        AVUser asker = user("小红");
        AVObject q = question(asker, "今天吃什么", 3);
        answer(user("小明"), q, "火锅");
        answer(user("小刚"), q, "面条");
        for (int i = 0; i < 10; i++) {
            question(asker, "问题" + i, 0);
        }
        // Eleven questions are seeded, but only ten arrive in the first page.
        QuestionListActivity a = openQuestions(10);
        list(a).setSelection(9);
        waitFor(() -> rows(a) == 11);
        // The question created first ends up at position 10, after the ten newer ones, so the list
        // runs newest first.
        View first = row(a, 10);
        assertEquals("今天吃什么", text(first, R.id.content));
        assertEquals("小红", text(first, R.id.username));
        // The viewer count of 3 is the seeded value, and the reply count of 2 comes from the two
        // answers.
        assertEquals("3人看过", text(first, R.id.like));
        assertEquals("2人回复", text(first, R.id.reply));
        assertEquals(View.GONE, first.findViewById(R.id.delete).getVisibility());
    }

    @Test
    public void myQuestionsListsMineAndDeletesOne() throws Exception {
        AVUser me = login("u1", "我");
        AVObject mine = question(me, "我的问题", 0);
        question(user("小红"), "别人的问题", 0);
        MyQuestionListActivity a = open(MyQuestionListActivity.class, new Intent(RuntimeEnvironment.getApplication(), MyQuestionListActivity.class));
        waitFor(() -> rows(a) == 1);
        View r = row(a, 0);
        assertEquals("我的问题", text(r, R.id.content));
        r.findViewById(R.id.delete).performClick();
        idle();
        assertEquals(0, rows(a));
        // The deleted question can still be fetched, with its "delete" flag set, so deletion marks
        // the object instead of removing it.
        assertTrue(fetch("QuestionModel", mine.getObjectId()).getBoolean("delete"));
    }

    @Test
    public void askFromTheListSavesAMaskedQuestionAndReloads() throws Exception {
        login("u1", "我");
        // the start's download of the word list, which an earlier test's prefs held back
        SensitiveWordFilter.updateWords();
        // The word list is stored under the device id plus "sensitive_words"; asking before it
        // exists would save the text unmasked.
        waitFor(() -> new File(AppConfig.deviceId + "sensitive_words").exists());
        QuestionListActivity questions = openQuestions(0);
        waitFor(() -> questions.findViewById(R.id.empty_bg).getVisibility() == View.VISIBLE);
        questions.findViewById(R.id.tvAsk).performClick();
        ShadowActivity.IntentForResult ask = shadowOf(questions).getNextStartedActivityForResult();
        // Tapping ask starts the ask screen for a result with request code 30001.
        assertEquals(30001, ask.requestCode);
        AskActivity a = open(AskActivity.class, ask.intent);
        ((EditText) a.findViewById(R.id.edit)).setText("你是笨蛋吗");
        a.findViewById(R.id.tvSend).performClick();
        idle();
        assertEquals("提问成功！", ShadowToast.getTextOfLatestToast());
        // The ask screen finishes only after a delay, so the main looper's clock is moved on 500
        // ms first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        List<AVObject> saved = new AVQuery<AVObject>("QuestionModel").find();
        // The filtered word in the text is replaced by two asterisks before saving.
        assertEquals("你是**吗", saved.get(0).getString("content"));
        assertEquals(AVUser.getCurrentUser().getObjectId(), saved.get(0).getAVUser("user").getObjectId());
        // Handing RESULT_OK back to the list makes it reload and show the new question.
        shadowOf(questions).receiveResult(ask.intent, Activity.RESULT_OK, null);
        waitFor(() -> rows(questions) == 1);
    }

    @Test
    public void questionPageShowsItsAnswersAndCountsOneViewPerDevice() throws Exception {
        AVObject q = question(user("小红"), "今天吃什么", 3);
        answer(user("小明"), q, "火锅");
        QuestionListActivity questions = openQuestions(1);
        // Two rows: the question header and its single answer.
        AnswerListActivity a = openFirstQuestion(questions, 2);
        View header = row(a, 0);
        assertEquals("今天吃什么", text(header, R.id.content));
        // The header shows the seeded 3, while the stored count is already 4 after this one view.
        assertEquals("3人看过", text(header, R.id.viewcount));
        assertEquals("1人回复", text(header, R.id.reply));
        assertEquals("小红", text(header, R.id.username));
        assertEquals("火锅", text(row(a, 1), R.id.content));
        assertEquals("小明", text(row(a, 1), R.id.username));
        assertEquals(4, fetch("QuestionModel", q.getObjectId()).getInt("viewerCount"));
        // Opening the same question again from the same device must not add a second view.
        open(AnswerListActivity.class, a.getIntent());
        idle();
        assertEquals(4, fetch("QuestionModel", q.getObjectId()).getInt("viewerCount"));
    }

    @Test
    public void writeAnAnswerWithAPictureUploadsItAndRefreshes() throws Exception {
        login("u1", "我");
        AVObject q = question(user("小红"), "今天吃什么", 0);
        // One row: the question header with no answers yet.
        AnswerListActivity answers = openFirstQuestion(openQuestions(1), 1);
        waitFor(() -> answers.findViewById(R.id.empty_bg).getVisibility() == View.VISIBLE);
        answers.findViewById(R.id.answerLayout).performClick();
        ShadowActivity.IntentForResult write = shadowOf(answers).getNextStartedActivityForResult();
        // Tapping the answer area starts the writer with request code 30002.
        assertEquals(30002, write.requestCode);
        WriteAnswerActivity w = open(WriteAnswerActivity.class, write.intent);
        EditText editor = w.findViewById(R.id.etSaveContent);
        editor.setText("可以吃火锅");
        editor.setSelection(editor.length());

        // pick a picture from the gallery, then let the crop app write its output
        w.findViewById(R.id.send_pic).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the picker dialog is the gallery choice, which starts a pick for a result.
        shadowOf(picker).clickOnItem(1);
        ShadowActivity.IntentForResult pick = shadowOf(w).getNextStartedActivityForResult();
        shadowOf(w).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        ShadowActivity.IntentForResult crop = shadowOf(w).getNextStartedActivityForResult();
        // After the pick returns a content URI, the writer starts the crop with request code 2.
        assertEquals(2, crop.requestCode);
        File cropped = new File(ImageUtils.cropUri.getPath());
        // No crop app runs under Robolectric, so the test writes a 20 by 20 JPEG to the crop
        // output path itself.
        cropped.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(cropped)) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(w).receiveResult(crop.intent, Activity.RESULT_OK, null);
        // The cropped picture is inserted into the editor as an img tag pointing at the local
        // file.
        assertTrue(editor.getText().toString().startsWith("可以吃火锅<img src=\"file://"));

        w.findViewById(R.id.tvEdit).performClick();
        waitFor(w::isFinishing);
        assertEquals("回复成功", ShadowToast.getTextOfLatestToast());
        AVObject saved = new AVQuery<AVObject>("AnswerModel").find().get(0);
        // On send the local file URL in the saved content is replaced by an http URL, so the
        // picture was uploaded.
        assertTrue(saved.getString("content").startsWith("可以吃火锅<img src=\"http://"));
        // replyTo links the answer to the question it was written under.
        assertEquals(q.getObjectId(), saved.getAVObject("replyTo").getObjectId());
        shadowOf(answers).receiveResult(write.intent, Activity.RESULT_OK, null);
        waitFor(() -> rows(answers) == 2);
    }

    @Test
    public void answerDetailIsLikedOnceAndViewedOnce() throws Exception {
        AVObject q = question(user("小红"), "今天吃什么", 0);
        AVObject ans = answer(user("小明"), q, "火锅");
        AnswerListActivity answers = openFirstQuestion(openQuestions(1), 2);
        list(answers).performItemClick(row(answers, 1), 1, 0);
        Intent detail = shadowOf(answers).getNextStartedActivity();
        AnswerDetailActivity d = open(AnswerDetailActivity.class, detail);
        assertEquals("今天吃什么", text(d.getWindow().getDecorView(), R.id.title_question));
        assertEquals("火锅", text(d.getWindow().getDecorView(), R.id.content));
        assertEquals("小明", text(d.getWindow().getDecorView(), R.id.username));
        // The like label before any like, compared with the label after one.
        assertEquals("赞一个", text(d.getWindow().getDecorView(), R.id.like));
        d.findViewById(R.id.likeLayout).performClick();
        idle();
        assertEquals("已赞过", text(d.getWindow().getDecorView(), R.id.like));

        // A second detail screen from the same intent already shows the liked state, and its like
        // tap must not count again.
        AnswerDetailActivity again = open(AnswerDetailActivity.class, detail);
        assertEquals("已赞过", text(again.getWindow().getDecorView(), R.id.like));
        again.findViewById(R.id.likeLayout).performClick();
        idle();
        AVObject stored = fetch("AnswerModel", ans.getObjectId());
        // Two openings and two like taps leave both stored counts at 1.
        assertEquals(1, stored.getInt("like"));
        assertEquals(1, stored.getInt("viewerCount"));
    }

    @Test
    public void aReplyWrittenToAnAnswerIsSavedAgainstThatAnswer() throws Exception {
        login("u1", "我");
        AVObject q = question(user("小红"), "今天吃什么", 0);
        AVObject ans = answer(user("小明"), q, "火锅");
        AnswerListActivity answers = openFirstQuestion(openQuestions(1), 2);
        list(answers).performItemClick(row(answers, 1), 1, 0);
        // The answer object that the detail screen would receive is copied into the writer's
        // intent, making the new text a reply to that answer.
        Parcelable answer = shadowOf(answers).getNextStartedActivity().getParcelableExtra("answer");
        WriteAnswerActivity w = open(WriteAnswerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WriteAnswerActivity.class).putExtra("answer", answer));
        ((EditText) w.findViewById(R.id.etSaveContent)).setText("我也想吃");
        w.findViewById(R.id.tvEdit).performClick();
        waitFor(w::isFinishing);
        // Filtered by content, since the seeded answer is also an AnswerModel.
        AVObject saved = new AVQuery<AVObject>("AnswerModel").whereEqualTo("content", "我也想吃").find().get(0);
        // A reply to an answer is saved with type 1 and replyTo pointing at the AnswerModel, not
        // the question.
        assertEquals(1, saved.getInt("type"));
        assertEquals("AnswerModel", saved.getAVObject("replyTo").getClassName());
        assertEquals(ans.getObjectId(), saved.getAVObject("replyTo").getObjectId());
    }

    @Test
    public void myAnswersListMineWithTheirQuestionAndDeleteOne() throws Exception {
        AVUser me = login("u1", "我");
        AVObject q = question(user("小红"), "今天吃什么", 0);
        AVObject mine = answer(me, q, "火锅");
        answer(user("小明"), q, "面条");
        MyAnswerListActivity a = open(MyAnswerListActivity.class, new Intent(RuntimeEnvironment.getApplication(), MyAnswerListActivity.class));
        // Only the logged-in user's answer is listed; the other user's answer to the same question
        // is left out.
        waitFor(() -> rows(a) == 1);
        assertEquals("火锅", text(row(a, 0), R.id.content));
        list(a).performItemClick(row(a, 0), 0, 0);
        // Tapping one of my answers starts a screen with the parent question passed as the
        // "question" extra.
        BaseModel question = shadowOf(a).getNextStartedActivity().getParcelableExtra("question");
        assertEquals("今天吃什么", question.content);

        row(a, 0).findViewById(R.id.delete).performClick();
        idle();
        assertEquals(0, rows(a));
        // As with questions, deleting an answer sets its "delete" flag.
        assertTrue(fetch("AnswerModel", mine.getObjectId()).getBoolean("delete"));
    }

    @Test
    public void answersToMyQuestionsLeaveOthersOut() throws Exception {
        AVUser me = login("u1", "我");
        answer(user("小明"), question(me, "我的问题", 0), "答案一");
        answer(user("小刚"), question(user("小红"), "别人的问题", 0), "答案二");
        UnReadAnswerListActivity a = open(UnReadAnswerListActivity.class, new Intent(RuntimeEnvironment.getApplication(), UnReadAnswerListActivity.class));
        // Only the answer to a question the logged-in user asked appears.
        waitFor(() -> rows(a) == 1);
        assertEquals("答案一", text(row(a, 0), R.id.content));
        assertEquals("小明", text(row(a, 0), R.id.username));
    }

    @Test
    public void pullToRefreshWhileTheNextPageLoadsShowsTheFirstPage() throws Exception {
        AVUser me = login("u1", "我");
        AVObject q = question(user("小红"), "今天吃什么", 0);
        // The inclusive bound seeds eleven questions and eleven answers, one more than a page, so
        // a second page exists to load.
        for (int i = 0; i <= 10; i++) {
            question(me, "问题" + i, 0);
            answer(me, q, "答案" + i);
        }
        MyQuestionListActivity questions = open(MyQuestionListActivity.class, new Intent(RuntimeEnvironment.getApplication(), MyQuestionListActivity.class));
        waitFor(() -> rows(questions) == 10);
        refreshWhileNextPageLoads(questions);
        // Rows are checked with at least 10, and row 0 must be the newest item, so the refresh
        // shows the first page instead of leaving the list on the later page.
        assertTrue(rows(questions) >= 10);
        assertEquals("问题10", text(row(questions, 0), R.id.content));

        MyAnswerListActivity answers = open(MyAnswerListActivity.class, new Intent(RuntimeEnvironment.getApplication(), MyAnswerListActivity.class));
        waitFor(() -> rows(answers) == 10);
        refreshWhileNextPageLoads(answers);
        assertTrue(rows(answers) >= 10);
        assertEquals("答案10", text(row(answers, 0), R.id.content));
    }
}
