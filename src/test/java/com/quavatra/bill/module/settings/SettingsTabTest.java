/*
 * Exercises the Settings tab of BillMainActivity end to end: QQ login, logout, sync of local bills
 * to the cloud, profile edits, daily sign-in, sharing, feedback and the plain link rows. Each test
 * starts from empty bill and book tables and cleared cached prefs, and setUp then builds the main
 * activity. Background work is followed with await, which alternates advancing the main looper
 * with short sleeps until a condition holds. Cloud state is read back with AVQuery. Started
 * screens are taken from the main activity's shadow and built with the same intent.
 */
package com.quavatra.bill.module.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.quavatra.base.db.DbUtils;
import com.quavatra.base.error.ErrorReporter;
import com.quavatra.base.util.AppHelper;
import com.quavatra.bill.BillMainActivity;
import com.quavatra.bill.R;
import com.quavatra.bill.module.bill.model.AccountModel;
import com.quavatra.bill.module.bill.model.BillModel;
import com.quavatra.bill.module.settings.show.ShowSignInActivity;
import com.quavatra.bill.sync.BillSyncManager;
import com.quavatra.bill.vip.VipManager;
import com.quavatra.common.ImageUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The Settings tab of BillMainActivity and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTabTest {

    /**
     * Kept so that a test can pause and resume the activity, which makes the panel count the
     * unsynced bills again.
     */
    private ActivityController<BillMainActivity> controller;
    private BillMainActivity main;
    private SettingMainView settings;

    @Before
    public void setUp() {
        // Static handles would outlive the previous test's application.
        AppHelper.prefs = null;
        AppHelper.todayPrefs = null;
        // Both tables are emptied before the activity is built, so its first count of unsynced
        // bills sees no rows.
        DbUtils.deleteAll(BillModel.class);
        DbUtils.deleteAll(AccountModel.class);
        controller = Robolectric.buildActivity(BillMainActivity.class).setup();
        main = controller.get();
        settings = main.getSettingView();
        // Lets the work posted during setup run before a test reads the panel.
        idle();
    }

    // ---- helpers ----

    private static void idle() {
        // idleFor also moves the looper clock 250 ms ahead, so tasks posted with a delay up to
        // that amount run; plain idle would only run tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    }

    /**
     * Tries up to 200 rounds of 250 ms of looper time plus a 10 ms real sleep, and stops as soon
     * as done returns true. The final assertion fails the test if it never does, after about 2 s
     * of real time plus the looper work. A condition that is already true returns at once without
     * idling.
     */
    private static void await(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // await declares no checked exception, so an interrupt is rethrown wrapped in an
                // unchecked one.
                throw new RuntimeException(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    private View view(int id) {
        return settings.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) {
        view(id).performClick();
        idle();
    }

    /**
     * Searches depth-first in child order and returns the first Button whose own visibility is
     * VISIBLE, or null when the tree holds none; the visibility of its parents is not checked.
     */
    private static Button firstVisibleButton(View v) {
        if (v instanceof Button && v.getVisibility() == View.VISIBLE) return (Button) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = firstVisibleButton(((ViewGroup) v).getChildAt(i));
                if (b != null) return b;
            }
        }
        return null;
    }

    /** Login text, then the QQ button of the login dialog; waits until the cloud sync is done. */
    private void loginWithQq() {
        click(R.id.login);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The QQ button is taken to be the first visible button in the dialog's view tree.
        firstVisibleButton(dialog.getWindow().getDecorView()).performClick();
        // Waits for both the stored status and a shown user name, so that a test may read either
        // one right after.
        await(() -> "qq".equals(AppHelper.getString("LOGIN_STATUS")) && text(R.id.username).length() > 0);
    }

    /**
     * Stores a local bill with no objectId and without setting hasUpLoaded; the panel counts such
     * a bill as one unsynced bill.
     */
    private static BillModel localBill(long time, float value) {
        BillModel bill = new BillModel();
        bill.time = time;
        bill.value = value;
        bill.name = "餐饮";
        bill.picIndex = 1;
        DbUtils.create(bill);
        return bill;
    }

    private static List<BillModel> localBills() {
        return DbUtils.queryAll(BillModel.class);
    }

    /**
     * Runs an AVQuery on the class with no constraints.
     */
    private static List<AVObject> cloud(String className) throws Exception {
        return new AVQuery<AVObject>(className).find();
    }

    /**
     * Wraps the checked exception of cloud so that the count can be used inside await's
     * BooleanSupplier.
     */
    private static int count(String className) {
        try {
            return cloud(className).size();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Registers a package under QQ's package name with the shadow package manager, so the app's
     * checks for an installed QQ pass from then on.
     */
    private static void installQq() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mobileqq";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * Consumes the next intent started by main, checks its target class and builds that screen
     * with the same intent, so its extras reach the new activity.
     */
    private Activity startedFromSettings(Class<? extends Activity> type) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    // ---- jobs ----

    @Test
    public void accountPanelFollowsLoginVipAndUnsyncedBills() {
        assertEquals(View.VISIBLE, view(R.id.login).getVisibility());
        assertEquals(View.GONE, view(R.id.sign).getVisibility());
        assertEquals(View.GONE, view(R.id.layoutLogout).getVisibility());
        assertEquals(View.GONE, view(R.id.layoutSyconize).getVisibility());
        assertEquals("登录后可将数据同步到云端~", text(R.id.tip));

        localBill(1000, 3f);
        // Pausing and resuming makes the panel read the bill table again, and the bill stored
        // after setUp is counted as one unsynced bill.
        controller.pause().resume();
        assertEquals("1笔账单未同步", text(R.id.unsyconized_text));

        loginWithQq();
        assertEquals(View.GONE, view(R.id.login).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.sign).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.layoutLogout).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.layoutSyconize).getVisibility());
        assertTrue(text(R.id.username).startsWith("QQ"));
        assertEquals(View.GONE, view(R.id.vip_icon).getVisibility());

        // Only a test grants VIP: an expiry in the future.
        VipManager.saveVipInfo(AVUser.getCurrentUser(), "{\"expire\":" + (System.currentTimeMillis() + 86400000L) + "}");
        // refreshUser reads the user again, so the VIP icon shows and the VIP row is hidden.
        settings.refreshUser();
        assertEquals(View.VISIBLE, view(R.id.vip_icon).getVisibility());
        assertEquals(View.GONE, view(R.id.layout_vip).getVisibility());
    }

    @Test
    public void qqLoginRestoresBooksAndBillsOfTheCloud() throws Exception {
        loginWithQq();
        AVUser user = AVUser.getCurrentUser();
        AVObject book = new AVObject("AccountModel");
        book.put("name", "旅行");
        book.put("user", user);
        book.put("delete", 0);
        book.save();
        AVObject bill = new AVObject("BillModel");
        bill.put("time", 5000L);
        // The cloud keeps the value as text, and the restore must turn "12.5" back into the float
        // 12.5.
        bill.put("value", "12.5");
        bill.put("name", "交通");
        bill.put("id", 7);
        bill.put("hasUpLoaded", true);
        bill.put("userid", AppHelper.getString("qq_openid"));
        bill.put("user", user);
        bill.put("account", book);
        bill.save();

        // Logging out before the second login makes that login restore the cloud data into the
        // local tables.
        click(R.id.layoutLogout);
        // A book of the same name already stored: the restored bill goes to that row.
        AccountModel local = new AccountModel();
        local.name = "旅行";
        DbUtils.create(local);
        loginWithQq();
        // Waits for the restored bill. It must carry the cloud objectId, the parsed value and the
        // _id of the book that already existed, with no second book created.
        await(() -> localBills().size() == 1);

        BillModel restored = localBills().get(0);
        assertEquals(bill.getObjectId(), restored.objectId);
        assertEquals(12.5f, restored.value, 0.001);
        assertEquals(local._id, restored.account._id);
        assertEquals(1, DbUtils.queryAll(AccountModel.class).size());
    }

    @Test
    public void logoutEndsSessionAndDropsUploadedBills() {
        loginWithQq();
        localBill(2000, 1f);
        BillModel uploaded = new BillModel();
        uploaded.time = 3000;
        // Marked as uploaded, unlike the bill at time 2000, so logout drops this one and keeps the
        // other.
        uploaded.hasUpLoaded = true;
        DbUtils.create(uploaded);

        click(R.id.layoutLogout);

        // Logout clears both the cloud session and the sync manager's login state.
        assertNull(AVUser.getCurrentUser());
        assertFalse(BillSyncManager.getInstance().isLoggedIn());
        assertEquals(1, localBills().size());
        assertEquals(2000, localBills().get(0).time);
        assertEquals(View.VISIBLE, view(R.id.login).getVisibility());
        assertEquals(View.GONE, view(R.id.layoutLogout).getVisibility());
    }

    @Test
    public void secondQqLoginFindsTheSameCloudUser() throws Exception {
        loginWithQq();
        String first = AVUser.getCurrentUser().getObjectId();
        click(R.id.layoutLogout);
        loginWithQq();
        // The second QQ login maps to the same cloud user, which leaves exactly one _User object.
        assertEquals(first, AVUser.getCurrentUser().getObjectId());
        assertEquals(1, cloud("_User").size());
    }

    @Test
    public void syncRowUploadsPendingBills() throws Exception {
        click(R.id.layoutSyconize);
        // Before login the row only shows a toast.
        assertEquals("登录后才可以同步数据", ShadowToast.getTextOfLatestToast());

        loginWithQq();
        click(R.id.layoutSyconize);
        // Logged in but with no pending bills, the row reports that there is nothing to sync.
        assertEquals("本地没有未同步数据", ShadowToast.getTextOfLatestToast());

        localBill(4000, 8f);
        click(R.id.layoutSyconize);
        // The upload sets hasUpLoaded on the local row and copies the cloud objectId into it; the
        // float 8 is kept in the cloud as the text "8.0".
        await(() -> localBills().get(0).hasUpLoaded);
        List<AVObject> remote = cloud("BillModel");
        assertEquals(1, remote.size());
        assertEquals(localBills().get(0).objectId, remote.get(0).getObjectId());
        assertEquals("8.0", remote.get(0).getString("value"));
    }

    @Test
    public void unsyncedCountOpensItsListAndFollowsItsSync() {
        localBill(6000, 2f);
        loginWithQq();
        // The bill was stored before login, so the count text is awaited rather than read at once.
        await(() -> "1笔账单未同步".equals(text(R.id.unsyconized_text)));
        click(R.id.unsyconized_text);
        // Clicking the count opens UnSyconizedActivity, whose list holds the one pending bill.
        UnSyconizedActivity list = (UnSyconizedActivity) startedFromSettings(UnSyconizedActivity.class);
        ListView listView = list.findViewById(R.id.list);
        assertEquals(1, listView.getAdapter().getCount());

        list.findViewById(R.id.sync).performClick();
        // Syncing from the list empties it and shows empty_bg. The Settings count text must then
        // clear too, so the tab follows a sync made on another screen.
        await(() -> listView.getAdapter().getCount() == 0);
        assertEquals(View.VISIBLE, list.findViewById(R.id.empty_bg).getVisibility());
        await(() -> text(R.id.unsyconized_text).isEmpty());
    }

    @Test
    public void uploadWaitsForTheDbLockBeforeItsBatch() {
        loginWithQq();
        localBill(8000, 3f);
        // Finds the upload thread by name among all live threads; get throws if no such thread
        // exists yet.
        Thread uploader = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("bill_upload_thread")).findFirst().get();
        // The main thread holds the lock, as createOrUpdate does: the upload must not open its batch first.
        synchronized (DbUtils.class) {
            // While this thread holds the DbUtils class monitor, any static synchronized DbUtils
            // method called by the uploader blocks. await's looper work on this thread can still
            // enter the monitor, because Java monitors are reentrant.
            click(R.id.layoutSyconize);
            // BLOCKED with a DbUtils frame on top means the uploader is waiting for this monitor
            // inside DbUtils.
            await(() -> uploader.getState() == Thread.State.BLOCKED
                    && uploader.getStackTrace()[0].getClassName().equals(DbUtils.class.getName()));
            // No frame may be callBatchTasks, because the batch must not have begun while the lock
            // was held here.
            for (StackTraceElement frame : uploader.getStackTrace()) {
                assertFalse(frame.toString(), frame.getMethodName().equals("callBatchTasks"));
            }
        }
        // Once the monitor is released, the upload goes on and marks the bill as uploaded.
        await(() -> localBills().get(0).hasUpLoaded);
    }

    @Test
    public void profileNicknameIsSavedToTheUser() {
        loginWithQq();
        click(R.id.user_icon);
        BillUserInfoActivity info = (BillUserInfoActivity) startedFromSettings(BillUserInfoActivity.class);

        info.findViewById(R.id.layoutNickName).performClick();
        idle();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.edit)).setText("小明");
        // Submitting the dialog saves the name, and the tab's username changes once the save has
        // returned.
        dialog.findViewById(R.id.submit).performClick();
        await(() -> "小明".equals(text(R.id.username)));

        // Both the cloud user and the profile screen, which is still open, hold the new nickname.
        assertEquals("小明", AVUser.getCurrentUser().getString("nickname"));
        assertEquals("小明", ((TextView) info.findViewById(R.id.nickname)).getText().toString());
    }

    @Test
    public void profileAvatarIsCroppedAndUploaded() throws Exception {
        loginWithQq();
        click(R.id.user_icon);
        BillUserInfoActivity info = (BillUserInfoActivity) startedFromSettings(BillUserInfoActivity.class);

        info.findViewById(R.id.layoutIcon).performClick();
        idle();
        // Clicks the second item of the avatar dialog's list, which must start an ACTION_PICK
        // request.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        Intent pick = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        File picked = new File(RuntimeEnvironment.getApplication().getFilesDir(), "picked.jpg");
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(picked));
        // Returns the file Uri of a 20 by 20 JPEG written to the app's files dir as the pick
        // result, which must lead to a crop request.
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());

        File out = new File(ImageUtils.cropUri.getPath());
        // The crop output is read from ImageUtils.cropUri, so an image is written there before the
        // crop is reported as done with an empty result intent.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(out));
        shadowOf(info).receiveResult(crop, Activity.RESULT_OK, new Intent());
        await(() -> AVUser.getCurrentUser().getString("photo") != null);
        assertTrue(AVUser.getCurrentUser().getString("photo").startsWith("http://"));
    }

    @Test
    public void dailySignInCountsAndItsCardIsSavedAndSharedToQq() throws Exception {
        loginWithQq();
        localBill(7000, 1f);
        click(R.id.sign);
        // The sign-in dialog appears only after the sign-in completes, so both the dialog and its
        // text1 view are awaited.
        await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.text1) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // After one sign-in, text1 and text3 both read 1 and the cloud holds one SignInModel
        // record.
        assertEquals("1", ((TextView) dialog.findViewById(R.id.text1)).getText().toString());
        assertEquals("1", ((TextView) dialog.findViewById(R.id.text3)).getText().toString());
        assertEquals(1, cloud("SignInModel").size());

        // Signing again the same day keeps one record.
        click(R.id.sign);
        // Comparing with the first dialog makes sure that a new dialog has opened before the
        // record count is checked again.
        await(() -> ShadowDialog.getLatestDialog() != dialog
                && ShadowDialog.getLatestDialog().findViewById(R.id.text1) != null);
        assertEquals(1, cloud("SignInModel").size());

        ShadowDialog.getLatestDialog().findViewById(R.id.show).performClick();
        Activity card = startedFromSettings(ShowSignInActivity.class);
        card.findViewById(R.id.layoutDownload).performClick();
        // Download writes barcode.jpg into ShowSignInActivity.picDir, and the file must be
        // non-empty.
        assertTrue(new File(ShowSignInActivity.picDir, "barcode.jpg").length() > 0);

        installQq();
        card.findViewById(R.id.layoutQQ).performClick();
        // With QQ installed, sharing starts an intent for QQ's package that carries the card's
        // local path in imageLocalUrl.
        Intent share = shadowOf(card).getNextStartedActivity();
        assertEquals("com.tencent.mobileqq", share.getPackage());
        assertEquals(ShowSignInActivity.picDir + "barcode.jpg", share.getStringExtra("imageLocalUrl"));
    }

    @Test
    public void recommendAppSharesTheLinkToQqButNotWithoutWeChat() {
        click(R.id.layoutShare);
        ShadowDialog.getLatestDialog().findViewById(R.id.layout1).performClick();
        idle();
        // layout1 is the WeChat choice; without WeChat installed, only a toast appears.
        assertEquals("请先安装微信！", ShadowToast.getTextOfLatestToast());

        installQq();
        click(R.id.layoutShare);
        ShadowDialog.getLatestDialog().findViewById(R.id.layout3).performClick();
        idle();
        // layout3 is the QQ choice; the started intent targets QQ and carries the app's link in
        // targetUrl.
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals("com.tencent.mobileqq", share.getPackage());
        assertEquals("http://a.app.qq.com/o/simple.jsp?pkgname=com.quavatra.bill", share.getStringExtra("targetUrl"));
    }

    @Test
    public void feedbackIsSentWithItsContact() throws Exception {
        click(R.id.layoutAdvice);
        Dialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = firstEdit(dialog.getWindow().getDecorView());
        input.setText("很好用");
        ((android.app.AlertDialog) dialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // The message is sent in the background. One FeedbackThread object means it arrived, with
        // a fixed contact and the message as the first list entry.
        await(() -> count("FeedbackThread") == 1);
        AVObject thread = cloud("FeedbackThread").get(0);
        assertEquals("来自记账本", thread.getString("contact"));
        assertEquals("很好用", thread.getList("messages").get(0));
    }

    /**
     * Uses the same depth-first search as firstVisibleButton, but looks for the first EditText and
     * does no visibility check.
     */
    private static EditText firstEdit(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = firstEdit(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    @Test
    public void rateOpensTheMarketPage() {
        click(R.id.layoutComment);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The market URI names the app's package.
        assertEquals("market://details?id=com.quavatra.bill", intent.getDataString());
    }

    @Test
    public void onlineServiceNeedsQqThenOpensTheChat() {
        click(R.id.layoutOnlineService);
        assertEquals("请先安装QQ！", ShadowToast.getTextOfLatestToast());
        // Without QQ, a toast is shown and no activity is started.
        assertNull(shadowOf(main).getNextStartedActivity());

        installQq();
        click(R.id.layoutOnlineService);
        // With QQ installed, the row opens a chat URI with a fixed uin.
        assertEquals("mqqwpa://im/chat?chat_type=wpa&uin=123456789", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void helpOpensAndGoesBack() {
        click(R.id.layoutHelp);
        Activity help = startedFromSettings(HelpActivity.class);
        help.findViewById(R.id.imgBack).performClick();
        // Back finishes the help screen, so isFinishing is true right after the click.
        assertTrue(help.isFinishing());
    }

    @Test
    public void aboutShowsTheVersion() {
        click(R.id.layoutAbout);
        Activity about = startedFromSettings(AboutActivity.class);
        assertEquals("版本号:V1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
    }

    @Test
    public void errorReportIsStoredInTheCloud() throws Exception {
        ErrorReporter.report("qq", 100000001, "boom");
        // A report must reach the cloud as one ErrorModel object that holds the type, the package
        // name and a non-null result.
        await(() -> count("ErrorModel") == 1);
        AVObject error = cloud("ErrorModel").get(0);
        assertEquals("qq", error.getString("type"));
        assertEquals("com.quavatra.bill", error.getString("package_name"));
        assertNotNull(error.getString("result"));
    }
}
