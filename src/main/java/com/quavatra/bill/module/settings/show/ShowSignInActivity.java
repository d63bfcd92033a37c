/*
 * Shows a sign-in summary card with the user's avatar, nickname and the sign-in counts held in the
 * static fields signCount and totalSignCount, which initViews reads once. Each share or save
 * button captures the content layout through its drawing cache. Three of the four buttons write
 * that capture as a JPEG to one fixed file under picDir and then pass the file on or report its
 * path. The fourth passes the bitmap straight to ImageShareHelper. The cache is released after
 * every use.
 */
package com.quavatra.bill.module.settings.show;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVUser;
import com.quavatra.base.BaseApplication;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.DrawableUtils;
import com.quavatra.base.util.ToastUtil;
import com.quavatra.bill.R;
import com.quavatra.bill.sync.BillSyncManager;
import com.quavatra.common.ImageHelper;
import com.quavatra.share.ImageShareHelper;
import com.quavatra.share.ShareIntentHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShowSignInActivity extends BaseSwipeBackActivity implements View.OnClickListener {

    /**
     * Derived from AppConfig.deviceId when the class loads.
     */
    public static String picDir = AppConfig.deviceId + "pic/";
    /**
     * Every save uses this one name, so each new image replaces the previous file.
     */
    private static String shareFileName = "barcode.jpg";
    private LinearLayout wxPyqLayout;
    private LinearLayout wxLayout;
    private LinearLayout qqLayout;
    private LinearLayout downloadLayout;
    private RelativeLayout contentLayout;
    private ImageView backButton;
    /**
     * Static values displayed by initViews; they stay at zero unless set before the activity is
     * created.
     */
    public static int signCount;
    public static long totalSignCount;
    private ImageView userIcon;
    private TextView userName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_sign_in);

        initViews();
        initListeners();
    }

    private void initViews() {
        this.backButton = (ImageView) this.findViewById(R.id.imgBack);
        this.contentLayout = (RelativeLayout) this.findViewById(R.id.content_layout);
        this.qqLayout = (LinearLayout) this.findViewById(R.id.layoutQQ);
        this.qqLayout.setBackgroundDrawable(DrawableUtils.createSelector(0, 0xffe0e0e0));
        this.downloadLayout = (LinearLayout) this.findViewById(R.id.layoutDownload);
        this.downloadLayout.setBackgroundDrawable(DrawableUtils.createSelector(0, 0xffe0e0e0));

        this.wxLayout = (LinearLayout) this.findViewById(R.id.layoutWx);
        this.downloadLayout.setBackgroundDrawable(DrawableUtils.createSelector(0, 0xffe0e0e0));

        this.wxPyqLayout = (LinearLayout) this.findViewById(R.id.layoutWxPyq);
        this.downloadLayout.setBackgroundDrawable(DrawableUtils.createSelector(0, 0xffe0e0e0));

        ((TextView)findViewById(R.id.text1)).setText(signCount + "");
        ((TextView)findViewById(R.id.text3)).setText(totalSignCount + "");

        userIcon = (ImageView) findViewById(R.id.usericon);
        userName = (TextView) findViewById(R.id.username);
        // Avatar and nickname come from BillSyncManager for the current user, with a default
        // drawable and a default name passed in.
        String avatarUrl = BillSyncManager.getInstance().getAvatarUrlOrDefault(AVUser.getCurrentUser(), R.drawable.default_user_icon);
        ImageLoader.getInstance().displayImage(avatarUrl, userIcon, ImageHelper.avatarOptions());
        String nickname = BillSyncManager.getInstance().getNickname(AVUser.getCurrentUser(), "女生记账");
        userName.setText(nickname);
    }

    private void initListeners() {
        backButton.setOnClickListener(this);
        qqLayout.setOnClickListener(this);
        downloadLayout.setOnClickListener(this);
        wxLayout.setOnClickListener(this);
        wxPyqLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == this.backButton) {
            this.finish();
        } else if (v == this.wxPyqLayout) {
            // The cache is built before getDrawingCache reads the layout's pixels, and destroyed
            // only after the file has been written and handed on.
            contentLayout.buildDrawingCache();
            Bitmap bitmap = contentLayout.getDrawingCache();
            saveBitmap(bitmap);
            shareToWxTimeline(this, new File(picDir, shareFileName));
            contentLayout.destroyDrawingCache();
        } else if (v == this.downloadLayout) {
            contentLayout.buildDrawingCache();
            Bitmap bitmap = contentLayout.getDrawingCache();
            saveBitmap(bitmap);
            // The toast shows the fixed folder and name rather than the path returned by
            // saveBitmap.
            ToastUtil.showShortToast("图片已经保存至：" + picDir + shareFileName);
            contentLayout.destroyDrawingCache();
        } else if (v == this.qqLayout) {
            contentLayout.buildDrawingCache();
            Bitmap bitmap = contentLayout.getDrawingCache();
            saveBitmap(bitmap);
            ShareIntentHelper.shareImageToQq(this, picDir + shareFileName);
            contentLayout.destroyDrawingCache();
        }else if(v == wxLayout){
            contentLayout.buildDrawingCache();
            Bitmap b = contentLayout.getDrawingCache();
            // This button shares the bitmap directly, without writing a file first.
            ImageShareHelper.shareBitmapToWx(contentLayout, 0, b);
            contentLayout.destroyDrawingCache();
        }
    }

    /**
     * 保存图片，返回文件路径
     */
    public String saveBitmap(Bitmap bitmap) {
        // Creates the folder tree on first use.
        File rootDir = new File(picDir);
        if(!rootDir.exists()){
            rootDir.mkdirs();
        }
        File file = new File(picDir,
                shareFileName);
        try {
            file.createNewFile();
            FileOutputStream out = new FileOutputStream(file);
            // Quality 100 is the JPEG maximum.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            // Asks the media scanner to index the new file so gallery apps can list it.
            Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri uri = Uri.fromFile(file);
            scanIntent.setData(uri);
            sendBroadcast(scanIntent);
            return file.getAbsolutePath();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Returns null when creating or writing the file throws; the stack trace is only printed.
        return null;
    }

    public static void shareToWxTimeline(Context context, File... files) {
        // Stops with a toast when the SDK reports the target app missing. Otherwise only files[0]
        // is passed on, to the app and activity named by the two strings.
        if (!BaseApplication.wxApi.isWXAppInstalled()) {
            ToastUtil.showToast("请先安装微信！", 0);
            return;
        }
        ImageShareHelper.shareFileToApp(context, files[0], "com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
    }

}
