/*
 * The settings ("我的>>设置") screen as a custom view. It inflates its layout, sends every row and
 * header view to one click handler, and keeps the header (avatar, nickname, login or sign-in text,
 * VIP badge) and the visible rows in line with the current AVUser session. Login starts from a
 * static full-screen dialog. The dialog calls back into the instance that BillMainActivity holds,
 * which swaps third-party tokens stored in AppHelper for an AVUser session. After a successful
 * login, it marks the login source, redraws the header, pulls VIP status, binds the account, syncs
 * accounts and links the stored push token to the user. refreshUser recomputes the header and row
 * visibility; the unsynced-bill label is recounted from the local database through onSyncDone.
 */
package com.quavatra.bill.module.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.CountCallback;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.LogInCallback;
import com.avos.avoscloud.SaveCallback;
import com.avos.avoscloud.feedback.FeedbackAgent;
import com.quavatra.base.BaseApplication;
import com.quavatra.base.db.DbUtils;
import com.quavatra.base.error.ErrorReporter;
import com.quavatra.base.listener.StatusCallback;
import com.quavatra.base.login.LoginCallback;
import com.quavatra.base.login.LoginHelper;
import com.quavatra.base.login.LoginSession;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.AppHelper;
import com.quavatra.base.util.DrawableUtils;
import com.quavatra.base.util.ToastUtil;
import com.quavatra.base.util.UiUtil;
import com.quavatra.bill.AppContext;
import com.quavatra.bill.BillMainActivity;
import com.quavatra.bill.R;
import com.quavatra.bill.module.bill.model.BillModel;
import com.quavatra.bill.module.settings.account.AccountSettingActivity;
import com.quavatra.bill.module.settings.excel.ExportToExcelActivity;
import com.quavatra.bill.module.settings.password.SetPasswordActivity;
import com.quavatra.bill.module.settings.show.ShowSignInActivity;
import com.quavatra.bill.module.settings.show.SignInHelper;
import com.quavatra.bill.module.skin.SkinActivity;
import com.quavatra.bill.sync.BillSyncManager;
import com.quavatra.bill.sync.BillUploader;
import com.quavatra.bill.vip.VipManager;
import com.quavatra.bill.vip.activity.VipActivity;
import com.quavatra.common.ImageHelper;
import com.quavatra.common.ShareDialogHelper;
import com.quavatra.forum.model.PushModel;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.sql.SQLException;
import java.util.List;

/**
 * 我的>>设置
 */
public class SettingMainView extends RelativeLayout implements View.OnClickListener {

    /**
     * Visibility follows two inputs: refreshUser hides it when the VIP check returns 0, and
     * otherwise updateVipVisibility shows it only when the stored "check_info" string is
     * non-empty.
     */
    private LinearLayout vipLayout;

    private LinearLayout accountLayout;

    private LinearLayout passwordLayout;

    private LinearLayout skinLayout;

    /**
     * Shown together with R.id.divider, and only while AVUser.getCurrentUser() is non-null (see
     * updateSyncVisibility).
     */
    private LinearLayout syncLayout;

    private LinearLayout excelLayout;

    private LinearLayout commentLayout;

    private LinearLayout shareLayout;

    private LinearLayout adviceLayout;

    private LinearLayout onlineServiceLayout;

    private LinearLayout helpLayout;

    private LinearLayout aboutLayout;

    /**
     * Visible only while BillSyncManager.isLoggedIn() is true; the last step of refreshUser sets
     * this.
     */
    private LinearLayout logoutLayout;

    /**
     * refreshUser keeps loginText and signText mutually exclusive: logged out shows loginText,
     * logged in shows signText.
     */
    private TextView loginText;

    private TextView signText;

    private TextView tipText;


    private TextView usernameText;

    private ImageView userIcon;

    /**
     * Shows "N笔账单未同步" when local bills are pending upload, or empty text otherwise; tapping it
     * opens UnSyconizedActivity.
     */
    private TextView unsyncedText;

    /**
     * Spacer at the bottom of the list whose height callers set through setFootHeight.
     */
    private View footView;

    /**
     * The order of steps matters: initViews must assign the fields before bindListeners attaches
     * listeners to them, and refreshUser runs last because it reads and changes those same fields.
     */
    public SettingMainView(Context context) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.module_settings, this);
        View topView = findViewById(R.id.layoutTop);
        // The header height scales with screen width at a 520:1080 ratio using integer division,
        // e.g. width 1080 gives 520 px and width 720 gives 374400 / 1080 = 346 px.
        topView.getLayoutParams().height = AppConfig.screenWidth * 520 / 1080;
        // A new FeedbackAgent syncs each time this view is constructed.
        new FeedbackAgent(context).sync();
        initViews();
        bindListeners();
        refreshUser();
    }

    private void initViews() {
        vipLayout = (LinearLayout) findViewById(R.id.layout_vip);

        accountLayout = (LinearLayout) findViewById(R.id.layoutAccount);

        passwordLayout = (LinearLayout) findViewById(R.id.layoutPassword);

        skinLayout = (LinearLayout) findViewById(R.id.layoutSkin);

        excelLayout = (LinearLayout) findViewById(R.id.layoutExcel);

        commentLayout = (LinearLayout) findViewById(R.id.layoutComment);

        shareLayout = (LinearLayout) findViewById(R.id.layoutShare);

        adviceLayout = (LinearLayout) findViewById(R.id.layoutAdvice);

        onlineServiceLayout = (LinearLayout) findViewById(R.id.layoutOnlineService);

        helpLayout = (LinearLayout) findViewById(R.id.layoutHelp);

        aboutLayout = (LinearLayout) findViewById(R.id.layoutAbout);

        logoutLayout = (LinearLayout) findViewById(R.id.layoutLogout);

        // syncLayout must be assigned before the next call, which sets its visibility.
        syncLayout = (LinearLayout) findViewById(R.id.layoutSyconize);

        updateSyncVisibility();

        footView = findViewById(R.id.foot);

        loginText = (TextView) findViewById(R.id.login);

        signText = (TextView) findViewById(R.id.sign);

        tipText = (TextView) findViewById(R.id.tip);

        usernameText = (TextView) findViewById(R.id.username);

        userIcon = (ImageView) findViewById(R.id.user_icon);

        unsyncedText = (TextView) findViewById(R.id.unsyconized_text);

        ((TextView) findViewById(R.id.text)).setText("为"+getContext().getString(R.string.app_name)+"写评论");
        ((TextView) findViewById(R.id.about_text)).setText("关于"+getContext().getString(R.string.app_name));
        ((TextView) findViewById(R.id.recommend_text)).setText("将"+getContext().getString(R.string.app_name)+"推荐给好友");

        // Initial VIP row state from "check_info"; refreshUser in the constructor may override it
        // by login and VIP status.
        updateVipVisibility();

    }

    /**
     * The row depends only on whether AppHelper holds a non-empty "check_info" value; login state
     * is not checked here.
     */
    private void updateVipVisibility() {
        if (TextUtils.isEmpty(AppHelper.getString("check_info"))) {
            vipLayout.setVisibility(GONE);
        } else {
            vipLayout.setVisibility(VISIBLE);
        }
    }

    /**
     * Tests AVUser.getCurrentUser() directly, while the logout row tests
     * BillSyncManager.isLoggedIn(); the sync row and its divider always change together.
     */
    private void updateSyncVisibility() {
        if (AVUser.getCurrentUser() == null) {
            syncLayout.setVisibility(GONE);
            findViewById(R.id.divider).setVisibility(GONE);
        } else {
            syncLayout.setVisibility(VISIBLE);
            findViewById(R.id.divider).setVisibility(VISIBLE);
        }
    }

    /**
     * Each settings row gets this view as listener plus the same two-colour DrawableUtils
     * background. The four header views (login, sign, icon, unsynced label) get only the listener.
     */
    private void bindListeners() {
        vipLayout.setOnClickListener(this);
        vipLayout.setBackgroundDrawable(DrawableUtils.createDrawable(0xffffffff, 0xffe0e0e0));
        accountLayout.setOnClickListener(this);
        accountLayout.setBackgroundDrawable(DrawableUtils.createDrawable(0xffffffff, 0xffe0e0e0));
        passwordLayout.setOnClickListener(this);
        passwordLayout.setBackgroundDrawable(DrawableUtils.createDrawable(0xffffffff, 0xffe0e0e0));
        skinLayout.setOnClickListener(this);
        skinLayout.setBackgroundDrawable(DrawableUtils.createDrawable(0xffffffff, 0xffe0e0e0));
        excelLayout.setOnClickListener(this);
        excelLayout.setBackgroundDrawable(DrawableUtils.createDrawable(0xffffffff, 0xffe0e0e0));
        commentLayout.setOnClickListener(this);
        commentLayout.setBackgroundDrawable(DrawableUtils.createDrawable(0xffffffff, 0xffe0e0e0));
        shareLayout.setOnClickListener(this);
        shareLayout.setBackgroundDrawable(DrawableUtils.createDrawable(0xffffffff, 0xffe0e0e0));
        adviceLayout.setOnClickListener(this);
        adviceLayout.setBackgroundDrawable(DrawableUtils.createDrawable(0xffffffff, 0xffe0e0e0));
        onlineServiceLayout.setOnClickListener(this);
        onlineServiceLayout.setBackgroundDrawable(DrawableUtils.createDrawable(0xffffffff, 0xffe0e0e0));
        helpLayout.setOnClickListener(this);
        helpLayout.setBackgroundDrawable(DrawableUtils.createDrawable(0xffffffff, 0xffe0e0e0));
        aboutLayout.setOnClickListener(this);
        aboutLayout.setBackgroundDrawable(DrawableUtils.createDrawable(0xffffffff, 0xffe0e0e0));
        logoutLayout.setOnClickListener(this);
        logoutLayout.setBackgroundDrawable(DrawableUtils.createDrawable(0xffffffff, 0xffe0e0e0));
        syncLayout.setOnClickListener(this);
        syncLayout.setBackgroundDrawable(DrawableUtils.createDrawable(0xffffffff, 0xffe0e0e0));
        loginText.setOnClickListener(this);
        signText.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        unsyncedText.setOnClickListener(this);
    }

    /**
     * Dispatches by comparing identity against the fields; a view not matched in this chain does
     * nothing.
     */
    @Override
    public void onClick(View v) {
        if (v == signText) {
            showSignIn();
        } else if (v == userIcon) {
            // Without a session the avatar opens the login dialog with no status callback; with
            // one, it opens the profile screen.
            if (AVUser.getCurrentUser() == null) {
                showLoginDialog(((Activity) getContext()), null);
                return;
            }
            Intent intent = new Intent(getContext(), BillUserInfoActivity.class);
            getContext().startActivity(intent);
        } else if (v == accountLayout) {
            Intent intent = new Intent(getContext(), AccountSettingActivity.class);
            getContext().startActivity(intent);
        } else if (v == vipLayout) {
            // The VIP screen requires a current AVUser; otherwise a "please log in" toast is shown
            // and the login dialog opens.
            if (AVUser.getCurrentUser() == null) {
                ToastUtil.showShortToast("请先登录");
                showLoginDialog(((Activity) getContext()), null);
                return;
            }
            Intent intent = new Intent(getContext(), VipActivity.class);
            getContext().startActivity(intent);
        } else if (v == loginText) {
            showLoginDialog(((Activity) getContext()), null);
        } else if (v == passwordLayout) {
            Intent intent = new Intent(getContext(), SetPasswordActivity.class);
            getContext().startActivity(intent);
        } else if (v == skinLayout) {
            Intent intent = new Intent(getContext(), SkinActivity.class);
            getContext().startActivity(intent);
        } else if (v == excelLayout) {
            Intent intent = new Intent(getContext(), ExportToExcelActivity.class);
            getContext().startActivity(intent);
        } else if (v == commentLayout) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Builds the store link from AppConfig.packageName.
                intent.setData(Uri.parse("market://details?id=" + AppConfig.packageName));
                getContext().startActivity(intent);
            } catch (Exception e) {
                ToastUtil.showShortToast("您的手机上没有安装Android应用市场");
                e.printStackTrace();
            }
        } else if (v == shareLayout) {
            String url = "http://a.app.qq.com/o/simple.jsp?pkgname=" + getContext().getPackageName();
            // Opens the share dialog anchored on shareLayout. The app name is the title, and the
            // app name plus a fixed slogan is the description.
            ShareDialogHelper.showShareDialogWithUrls(shareLayout, new int[]{1, 2, 3, 4}, url, getResources().getString(R.string.app_name), getResources().getString(R.string.app_name) + "，简单快乐每一天", "http://p19.qhimg.com/t0183a739295246e337.png");
        } else if (v == adviceLayout) {
            // Starts the default feedback thread screen, then tags that thread's contact as "来自"
            // plus the app name.
            FeedbackAgent agent = new FeedbackAgent(getContext());
            agent.startDefaultThreadActivity();
            agent.getDefaultThread().setContact("来自"+getResources().getString(R.string.app_name));
        } else if (v == onlineServiceLayout) {
            if (!LoginHelper.isAppInstalled(getContext(), "com.tencent.mobileqq")) {
                ToastUtil.showToast("请先安装QQ！", Toast.LENGTH_SHORT);
                return;
            }
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=" + 123456789)));
        } else if (v == helpLayout) {
            Intent intent = new Intent(getContext(), HelpActivity.class);
            getContext().startActivity(intent);
        } else if (v == aboutLayout) {
            Intent intent = new Intent(getContext(), AboutActivity.class);
            getContext().startActivity(intent);
        } else if (v == logoutLayout) {
            // Logout order: the session is cleared first so that refreshUser sees the logged-out
            // state. onSyncDone then recounts unsynced bills, the main activity reloads and
            // redraws its bill data, and the sync row is hidden last.
            BillSyncManager.getInstance().logout();
            refreshUser();
            onSyncDone();
            BillMainActivity.instance.reloadBillData();
            BillMainActivity.instance.refreshBillView();
            updateSyncVisibility();
        } else if (v == unsyncedText) {
            Intent intent = new Intent(getContext(), UnSyconizedActivity.class);
            getContext().startActivity(intent);
        } else if (v == syncLayout) {
            // Syncing needs both a login and at least one pending upload; each failed precondition
            // ends with its own toast. uploadBills is started here without a completion callback.
            if (!BillSyncManager.getInstance().isLoggedIn()) {
                ToastUtil.showShortToast("登录后才可以同步数据");
                return;
            }
            if (!BillUploader.hasPendingUploads()) {
                ToastUtil.showShortToast("本地没有未同步数据");
                return;
            } else {
                ToastUtil.showShortToast("正在同步数据");
                BillSyncManager.getInstance().uploadBills();
            }
        }
    }

    /**
     * Shows a loading indicator, then records a sign-in. On success it builds and shows a result
     * dialog; on failure it only toasts the error message. The callback's int is the sign-in
     * count. It is shown in text1 and stored, along with the count of all local BillModel rows, in
     * static ShowSignInActivity fields, so that activity can read both values when the "show"
     * button opens it.
     */
    private void showSignIn() {
        BillMainActivity.instance.showLoading("");
        SignInHelper.recordSignIn(new CountCallback() {
            @Override
            public void done(int i, AVException e) {
                // Loading is dismissed before branching, so it closes on both success and failure.
                BillMainActivity.instance.dismissLoading();
                if (e != null) {
                    ToastUtil.showShortToast("签到失败：" + e.getMessage());
                    return;
                } else {
                    final Dialog dialog = new Dialog(getContext(), com.quavatra.forum.R.style.FullHeightDialog);
                    dialog.setCanceledOnTouchOutside(true);
                    View view = LayoutInflater.from(getContext()).inflate(R.layout.setting_sign_in, null);
                    ShowSignInActivity.signCount = i;
                    ((TextView) view.findViewById(R.id.text1)).setText("" + i);
                    ShowSignInActivity.totalSignCount = DbUtils.countAll(BillModel.class);
                    ((TextView) view.findViewById(R.id.text3)).setText("" + ShowSignInActivity.totalSignCount);
                    dialog.setContentView(view);
                    view.findViewById(R.id.show).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getContext(), ShowSignInActivity.class);
                            getContext().startActivity(intent);
                            dialog.dismiss();
                        }
                    });
                    // Tapping anywhere on the dialog content other than the "show" button closes
                    // the dialog.
                    view.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    final Window window = dialog.getWindow();
                    WindowManager.LayoutParams lp = window.getAttributes();
                    lp.gravity = Gravity.CENTER;
                    // Dialog width is the screen width minus 100 dp, and its height keeps a 96:82
                    // ratio. E.g. on a 1080 px screen at density 3, width = 1080 - 300 = 780 and
                    // height = 74880 / 82 = 913.
                    lp.width = AppConfig.screenWidth - UiUtil.dpToPx(100);
                    lp.height = lp.width * 96 / 82;
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ((TextView) view.findViewById(com.quavatra.forum.R.id.tip1)).getLayoutParams();
                    // Pushes tip1 down by 5/11 of the dialog height, e.g. 913 * 5 / 11 = 415 px.
                    params.setMargins(0, lp.height * 5 / 11, 0, 0);
                    // Applies the edited attributes to the dialog window before it is shown.
                    dialog.onWindowAttributesChanged(lp);
                    window.setWindowAnimations(com.quavatra.forum.R.style.PopdownAnimation);
                    // The dialog is shown 200 ms later rather than inside the sign-in callback.
                    BaseApplication.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dialog.show();
                        }
                    }, 200);
                }
            }
        });
    }

    /**
     * Builds a full-screen login chooser without any XML layout. It places an invisible 0.5 dp
     * anchor line at vertical centre, the QQ button 30 dp above it, the WeChat button 30 dp below
     * it (hidden), and a close glyph at the top left. Both buttons delegate to the setting view
     * held by BillMainActivity, passing along the activity and optional callback; they dismiss the
     * dialog whether or not that delegation happened.
     */
    public static void showLoginDialog(Activity activity, StatusCallback callback) {
        final Dialog dialog = new Dialog(activity, R.style.FullHeightDialog);
        dialog.setCanceledOnTouchOutside(true);

        RelativeLayout layout = new RelativeLayout(activity);
        dialog.setContentView(layout);

        View dummy = new View(activity);
        // The fixed id lets the ABOVE and BELOW rules of the two buttons refer to the anchor view;
        // no other view in this layout sets an id.
        int id = 10000;
        dummy.setId(id);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
                UiUtil.dpToPx(0.5f));
        lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        layout.addView(dummy, lp);

        LayoutParams lp2 = new LayoutParams(UiUtil.dpToPx(25), UiUtil.dpToPx(25));
        lp2.setMargins(UiUtil.dpToPx(20), UiUtil.dpToPx(20), 0, 0);
        // The close glyph has no listener of its own, so a tap on it falls through to the layout's
        // dismiss listener.
        TextView closeView = new TextView(activity);
        closeView.setBackgroundResource(R.drawable.close_xx);
        closeView.setTextColor(0xffffffff);
        closeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        layout.addView(closeView, lp2);

        Button qqBtn = new Button(activity);
        qqBtn.setBackgroundDrawable(DrawableUtils.createDrawable(activity, R.drawable.qq, R.drawable.qq));
        LayoutParams lp3 = new LayoutParams(UiUtil.dpToPx(60),
                UiUtil.dpToPx(60));
        lp3.addRule(RelativeLayout.ABOVE, dummy.getId());
        lp3.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp3.setMargins(0, 0, 0, UiUtil.dpToPx(30));
        layout.addView(qqBtn, lp3);
        qqBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // If BillMainActivity.instance or its setting view is null, the tap only dismisses
                // the dialog: no login starts and the callback is never called.
                if (BillMainActivity.instance != null && BillMainActivity.instance.getSettingView() != null) {
                    BillMainActivity.instance.getSettingView().loginWithQq(activity, callback);
                }
                dialog.dismiss();
            }
        });

        Button wechatBtn = new Button(activity);
        wechatBtn
                .setBackgroundDrawable(DrawableUtils.createDrawable(activity, R.drawable.weichat, R.drawable.weichat));
        LayoutParams lp4 = new LayoutParams(UiUtil.dpToPx(60),
                UiUtil.dpToPx(60));
        lp4.addRule(RelativeLayout.BELOW, dummy.getId());
        lp4.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp4.setMargins(0, UiUtil.dpToPx(30), 0, 0);
        layout.addView(wechatBtn, lp4);
        wechatBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BillMainActivity.instance != null && BillMainActivity.instance.getSettingView() != null) {
                    BillMainActivity.instance.getSettingView().loginWithWeixin(activity, callback);
                }
                dialog.dismiss();
            }
        });
        // The WeChat button is built and wired but hidden, so only the QQ option shows; its 30 dp
        // gap below the anchor is kept for when it is shown.
        wechatBtn.setVisibility(GONE);

        // A tap on any empty part of the full-screen layout dismisses the dialog.
        layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        final Window window = dialog.getWindow();
        WindowManager.LayoutParams lp9 = window.getAttributes();
        lp9.gravity = Gravity.CENTER;
        // The window covers the screen size recorded in AppConfig.
        lp9.width = AppConfig.screenWidth;
        lp9.height = AppConfig.screenHeight;
        dialog.onWindowAttributesChanged(lp9);
        window.setWindowAnimations(R.style.PopdownAnimation);
        // Shows the dialog after 100 ms, and only if the activity is not finishing, so no window
        // is shown on an activity that is closing.
        AppContext.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!activity.isFinishing())
                    dialog.show();
            }
        }, 100);
    }

    /**
     * Two-stage QQ login. LoginHelper first reports a code; 0 means the third-party step
     * succeeded. The token, expiry and openid are then read from AppHelper and exchanged for an
     * AVUser session through loginWithAuthData. A nonzero code reports status -1 to the callback
     * and shows the code and message. If only the AVUser step fails, the error is reported and
     * shown as a toast, and the callback receives no status on that branch.
     */
    public void loginWithQq(final Activity activity, final StatusCallback callback) {
        LoginHelper.loginWithQq(new LoginCallback() {
            @Override
            public void onLoginResult(int code, String error) {
                if (code == 0) {
                    BillMainActivity.instance.showLoading("正在登录...");
                    // Reads the AppHelper keys "qq_token", "qq_expires" and "qq_openid", with
                    // platform name "qq".
                    AVUser.loginWithAuthData(new AVUser.AVThirdPartyUserAuth(AppHelper.getString("qq_token"),
                            AppHelper.getString("qq_expires"), "qq", AppHelper.getString("qq_openid")), new LogInCallback<AVUser>() {
                        @Override
                        public void done(AVUser avUser, AVException e) {
                            BillMainActivity.instance.dismissLoading();
                            if (e == null) {
                                // Follow-up steps run in a Runnable passed to AppContext.post2, in
                                // this order: record "qq" as the login source, redraw the header,
                                // pull VIP state, bind, sync accounts, then report status 0. The
                                // bind callback calls refreshUser again whether the bind failed or
                                // not, so the header is redrawn once binding finishes.
                                AppContext.post2(new Runnable() {
                                    @Override
                                    public void run() {
                                        BillSyncManager.getInstance().setLoginStatus("qq");
                                        refreshUser();
                                        VipManager.syncVipFromServer();
                                        BillSyncManager.getInstance().bindThirdParty("_bill", new SaveCallback() {
                                            @Override
                                            public void done(AVException e) {
                                                refreshUser();
                                            }
                                        });
                                        syncData();
                                        if (callback != null) {
                                            callback.onStatus("qq", 0);
                                        }
                                    }
                                });

                                // Separately from the posted steps, this links the device's stored
                                // push token to the new user. It finds at most one PushModel row
                                // with that token, sets its "user" field and saves it in the
                                // background. Query and save errors are ignored, and nothing
                                // happens when no token is stored or no row matches.
                                String token = AppHelper.getString("push_token");
                                if (!TextUtils.isEmpty(token)) {
                                    AVQuery<AVObject> query = new AVQuery<AVObject>(PushModel.class.getSimpleName());
                                    query.whereEqualTo("token", token);
                                    query.limit(1);
                                    query.findInBackground(new FindCallback<AVObject>() {
                                        @Override
                                        public void done(List<AVObject> avObjects, AVException e) {
                                            if (e == null && avObjects != null && avObjects.size() > 0) {
                                                final AVObject object = avObjects.get(0);
                                                object.put("user", AVUser.getCurrentUser());
                                                object.saveInBackground(new SaveCallback() {
                                                    @Override
                                                    public void done(AVException e) {
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                            } else {
                                // Login exchange failures are reported under the "qq" tag with a
                                // fixed code and the exception message.
                                ErrorReporter.report("qq", 100000001, e.getMessage());
                                ToastUtil.showShortToast("QQ登录失败，原因：" + e.getMessage());
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.onStatus("qq", -1);
                    }
                    ErrorReporter.report("qq", code, error);
                    ToastUtil.showShortToast("QQ登录失败,错误码：" + code + ",错误信息：" + error);
                }
            }
        }, (Activity) getContext());
    }

    /**
     * Same sequence as loginWithQq but for WeChat, with three differences. The whole exchange,
     * including the loading indicator, runs inside AppContext.post2. A failed AVUser exchange
     * reports status -1 to the callback. A nonzero LoginHelper code is silently ignored. The
     * AppHelper keys are "wexin_token", "wexin_expires" and "wexin_openid"; status calls use the
     * "weixin" tag while ErrorReporter uses "wechat".
     */
    public void loginWithWeixin(final Activity activity, final StatusCallback callback) {
        LoginHelper.loginWithWechat(new LoginCallback() {
            @Override
            public void onLoginResult(int code, String error) {
                if (code == 0) {
                    AppContext.post2(new Runnable() {
                        @Override
                        public void run() {
                            BillMainActivity.instance.showLoading("正在登录...");
                            AVUser.loginWithAuthData(new AVUser.AVThirdPartyUserAuth(AppHelper.getString("wexin_token"),
                                    AppHelper.getString("wexin_expires"), "weixin", AppHelper.getString("wexin_openid")), new LogInCallback<AVUser>() {
                                @Override
                                public void done(AVUser avUser, AVException e) {
                                    BillMainActivity.instance.dismissLoading();
                                    if (e == null) {
                                        AppContext.post2(new Runnable() {
                                            @Override
                                            public void run() {
                                                BillSyncManager.getInstance().setLoginStatus("weixin");
                                                refreshUser();
                                                VipManager.syncVipFromServer();
                                                BillSyncManager.getInstance().bindThirdParty("_bill", new SaveCallback() {
                                                    @Override
                                                    public void done(AVException e) {
                                                        refreshUser();
                                                    }
                                                });
                                                // syncData shows its own loading message right after
                                                // the login loading has been dismissed.
                                                syncData();
                                                if (callback != null) {
                                                    callback.onStatus("weixin", 0);
                                                }
                                            }
                                        });

                                        String token = AppHelper.getString("push_token");
                                        if (!TextUtils.isEmpty(token)) {
                                            AVQuery<AVObject> query = new AVQuery<AVObject>(PushModel.class.getSimpleName());
                                            query.whereEqualTo("token", token);
                                            query.limit(1);
                                            query.findInBackground(new FindCallback<AVObject>() {
                                                @Override
                                                public void done(List<AVObject> avObjects, AVException e) {
                                                    if (e == null && avObjects != null && avObjects.size() > 0) {
                                                        final AVObject object = avObjects.get(0);
                                                        object.put("user", AVUser.getCurrentUser());
                                                        object.saveInBackground(new SaveCallback() {
                                                            @Override
                                                            public void done(AVException e) {
                                                            }
                                                        });
                                                    }
                                                }
                                            });
                                        }
                                    } else {
                                        if (callback != null) {
                                            callback.onStatus("weixin", -1);
                                        }
                                        ErrorReporter.report("wechat", 100000001, e.getMessage());
                                        ToastUtil.showShortToast("微信登录失败，原因：" + e.getMessage());
                                    }
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    /**
     * Shows a blocking loading message, then syncs accounts. Each onProgress call, whatever its
     * status value, redraws the bill view, recounts unsynced bills and dismisses the loading
     * indicator, so the first progress report closes the indicator.
     */
    public void syncData() {
        BillMainActivity.instance.showLoading("正在同步数据，请稍等...");
        BillSyncManager.getInstance().syncAccounts(new LoginSession.ProgressCallback2() {
            @Override
            public void onProgress(int status) {
                BillMainActivity.instance.refreshBillView();
                onSyncDone();
                BillMainActivity.instance.dismissLoading();
            }
        });
    }

    /**
     * Recomputes the whole header from the current session: it scrolls to the top, updates the
     * sync row, then fills in avatar, nickname, texts, VIP badge and the logout row. It is called
     * from the constructor, after logout, after login and after binding, so it must stay safe to
     * call repeatedly.
     */
    public void refreshUser() {
        ((ScrollView) findViewById(R.id.scroll)).smoothScrollTo(0, 0);
        updateSyncVisibility();
        boolean isLoggedIn = BillSyncManager.getInstance().isLoggedIn();
        if (isLoggedIn) {
            try {
                usernameText.setVisibility(View.VISIBLE);
                // Falls back to the default_user_icon drawable when the user has no avatar URL.
                String avatarUrl = BillSyncManager.getInstance().getAvatarUrlOrDefault(AVUser.getCurrentUser(), R.drawable.default_user_icon);
                ImageLoader.getInstance().displayImage(avatarUrl, userIcon, ImageHelper.avatarOptions());
                // "女生记账" is the nickname fallback when the user has none.
                String nickname = BillSyncManager.getInstance().getNickname(AVUser.getCurrentUser(), "女生记账");
                usernameText.setText(nickname);
                loginText.setVisibility(GONE);
                signText.setVisibility(VISIBLE);
                tipText.setText("Hi,终于等到你~");
                // Each logged-in refresh schedules uploadBills 5 seconds later. A login calls
                // refreshUser at least twice, so more than one upload can be queued.
                AppContext.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BillSyncManager.getInstance().uploadBills();
                    }
                }, 5000);
                // Status 0 is the case that shows the VIP icon and background and hides both the
                // VIP row and the webHongbao view on the bill page. Any other value hides the
                // badge and falls back to the "check_info" rule.
                if (VipManager.checkVipStatus(AVUser.getCurrentUser()) == 0) {
                    findViewById(R.id.vip_icon).setVisibility(VISIBLE);
                    findViewById(R.id.vip_bg).setVisibility(VISIBLE);
                    vipLayout.setVisibility(GONE);
                    BillMainActivity.instance.getBillView().findViewById(R.id.webHongbao).setVisibility(GONE);
                } else {
                    findViewById(R.id.vip_icon).setVisibility(GONE);
                    findViewById(R.id.vip_bg).setVisibility(GONE);
                    updateVipVisibility();
                }
            } catch (Exception e) {
                e.getMessage();
            }
        } else {
            // Logged-out state: default avatar, hidden nickname, login text instead of sign-in, a
            // prompt that logging in syncs data to the cloud, and no VIP badge.
            updateVipVisibility();
            userIcon.setImageResource(R.drawable.default_user_icon);
            usernameText.setText("匆匆过客~");
            usernameText.setVisibility(View.GONE);
            loginText.setVisibility(View.VISIBLE);
            signText.setVisibility(View.GONE);
            tipText.setText("登录后可将数据同步到云端~");
            findViewById(R.id.vip_icon).setVisibility(GONE);
            findViewById(R.id.vip_bg).setVisibility(GONE);
        }

        // Tests isLoggedIn again instead of reusing the earlier local, so the logout row reflects
        // the state at this point.
        if (BillSyncManager.getInstance().isLoggedIn()) {
            logoutLayout.setVisibility(View.VISIBLE);
        } else {
            logoutLayout.setVisibility(View.GONE);
        }
    }

    public void setFootHeight(int height) {
        // Only the height comes from the caller.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        // The new params are LinearLayout params with MATCH_PARENT width, which matches a
        // LinearLayout parent for footView. Any margin or weight previously set on the view is
        // dropped.
        footView.setLayoutParams(params);
    }

    /**
     * Counts local BillModel rows whose hasUpLoaded column is false, e.g. 3 such rows gives
     * "3笔账单未同步".
     */
    public void refreshUnsyncedCount() {
        long count = 0;
        try {
            count = DbUtils.queryBuilder(BillModel.class).where().eq("hasUpLoaded", false).countOf();
        } catch (SQLException e) {
            // On a SQLException the count stays 0, so the label is cleared rather than showing a
            // stale number.
            e.printStackTrace();
        }
        if (count > 0) {
            unsyncedText.setText(count + "笔账单未同步");
        } else {
            unsyncedText.setText("");
        }
    }

    /**
     * Runs after logout and on every syncData progress report; it only recounts the unsynced label
     * and does not redraw the header.
     */
    public void onSyncDone() {
        refreshUnsyncedCount();
    }

}
