/*
 * Edits the signed-in user's profile: avatar, nickname, birthday display and a cycle summary read
 * from local settings. onCreate binds the rows and fills them, onResume refreshes the cycle text,
 * and onClick routes each row. Avatar changes run pick or camera, then crop, then upload across
 * onActivityResult request codes. Nickname and avatar edits write fields on the current AVUser,
 * save it in the background, then update this screen and ask the main activity's settings view to
 * refresh.
 */
package com.quavatra.bill.module.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.AppHelper;
import com.quavatra.base.util.DrawableUtils;
import com.quavatra.base.util.ToastUtil;
import com.quavatra.base.util.UiUtil;
import com.quavatra.bill.AppContext;
import com.quavatra.bill.BillMainActivity;
import com.quavatra.bill.R;
import com.quavatra.bill.sync.BillSyncManager;
import com.quavatra.common.ImageHelper;
import com.quavatra.common.ImageUtils;
import com.quavatra.forum.activity.user.UserMainPageActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;

/**
 *女生日历用户资料
 */

public class BillUserInfoActivity extends BaseSwipeBackActivity implements View.OnClickListener {

    private ImageView backButton;
    private LinearLayout iconLayout;
    private ImageView iconImage;
    private LinearLayout nickNameLayout;
    private TextView nickNameText;
    private LinearLayout birthdayLayout;
    private TextView birthdayText;
    private LinearLayout rhythmLayout;
    private TextView rhythmText;
    private LinearLayout mainPageLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bill_user_info);

        initViews();
        loadUserInfo();
        bindListeners();
    }

    private void initViews() {
        iconLayout = (LinearLayout) findViewById(R.id.layoutIcon);
        // Each row gets a state selector built from white and light grey drawables.
        iconLayout.setBackgroundDrawable(DrawableUtils.newSelector(new ColorDrawable(Color.WHITE), new ColorDrawable(0xffeeeeee)));
        nickNameLayout = (LinearLayout) findViewById(R.id.layoutNickName);
        nickNameLayout.setBackgroundDrawable(DrawableUtils.newSelector(new ColorDrawable(Color.WHITE), new ColorDrawable(0xffeeeeee)));
        birthdayLayout = (LinearLayout) findViewById(R.id.layoutBirthday);
        birthdayLayout.setBackgroundDrawable(DrawableUtils.newSelector(new ColorDrawable(Color.WHITE), new ColorDrawable(0xffeeeeee)));
        rhythmLayout = (LinearLayout) findViewById(R.id.layoutRhythm);
        rhythmLayout.setBackgroundDrawable(DrawableUtils.newSelector(new ColorDrawable(Color.WHITE), new ColorDrawable(0xffeeeeee)));
        mainPageLayout = (LinearLayout) findViewById(R.id.layoutMainpage);
        mainPageLayout.setBackgroundDrawable(DrawableUtils.newSelector(new ColorDrawable(Color.WHITE), new ColorDrawable(0xffeeeeee)));

        // Without a logged-in user the main-page row is hidden, so its click branch cannot be
        // reached with a null user.
        if (AVUser.getCurrentUser() == null) {
            mainPageLayout.setVisibility(View.GONE);
        }

        backButton = (ImageView) findViewById(R.id.imgBack);
        iconImage = (ImageView) findViewById(R.id.imgIcon);
        nickNameText = (TextView) findViewById(R.id.nickname);
        birthdayText = (TextView) findViewById(R.id.birthday);
        rhythmText = (TextView) findViewById(R.id.rhythm);
    }

    private void loadUserInfo() {
        // The avatar URL comes from the sync manager, which is handed a default icon resource for
        // use when the user has no photo.
        String imageUrl = BillSyncManager.getInstance().getAvatarUrlOrDefault(AVUser.getCurrentUser(), R.drawable.default_user_icon);
        ImageLoader.getInstance().displayImage(imageUrl, iconImage, ImageHelper.avatarOptions());

        // "女生日历" is the nickname passed as the fallback, and the edit dialog below passes the same
        // value.
        String nickName = BillSyncManager.getInstance().getNickname(AVUser.getCurrentUser(), "女生日历");
        nickNameText.setText(nickName);

        AVUser me = AVUser.getCurrentUser();
        if (me != null) {
            // The birthday is read straight from the user record; if it is missing or empty, the
            // layout's own text is left in place.
            String birthday = me.getString("birthday");
            if (!TextUtils.isEmpty(birthday)) {
                birthdayText.setText(birthday);
            }
        }

        refreshRhythm();
    }

    private void bindListeners() {
        backButton.setOnClickListener(this);
        iconLayout.setOnClickListener(this);
        nickNameLayout.setOnClickListener(this);
        birthdayLayout.setOnClickListener(this);
        rhythmLayout.setOnClickListener(this);
        mainPageLayout.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume as well as in onCreate, so cycle data changed on another
        // screen appears when the user returns.
        refreshRhythm();
    }

    /**
     * Splits the "RHYTHM" setting on "&" into key=value pieces and reads the integer after "=" in
     * the fourth piece as the cycle length and in the fifth as the period length. For example
     * "a=1&b=2&c=3&d=28&e=5" shows "周期28天/时长5天". With fewer than five pieces a not-set message is
     * shown. A fourth or fifth piece without a number after "=" makes parseInt throw.
     */
    public void refreshRhythm(){
        String rhythmString = AppHelper.getString("RHYTHM");
        String[] rhythm = rhythmString.split("&");

        if (rhythm.length >= 5) {
            String s3 = rhythm[3];
            String[] s3s = s3.split("=");
            int circle = Integer.parseInt(s3s[1]);


            String s4 = rhythm[4];
            String[] s4s = s4.split("=");
            int len = Integer.parseInt(s4s[1]);
            rhythmText.setText("周期"+circle+"天/时长"+len+"天");
        } else{
            rhythmText.setText("暂未设置经期数据");
        }
    }

    @Override
    public void onClick(View view) {
        if (view == backButton) {
            finish();
        }else if (view == iconLayout) {
            // The picker starts another activity, and its result comes back through
            // onActivityResult.
            ImageUtils.showImagePicker(this);
        }else if (view == nickNameLayout) {
            final Dialog dialog = new Dialog(this, R.style.FullHeightDialog);
            dialog.setCanceledOnTouchOutside(true);

            View layout = getLayoutInflater().inflate(R.layout.dialog_modify_nickname, null);
            dialog.setContentView(layout);

            // A tap on the dialog's root layout dismisses it, together with
            // setCanceledOnTouchOutside.
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            TextView cancel = (TextView) layout.findViewById(R.id.cancel);

            final EditText editText = (EditText)layout.findViewById(R.id.edit);
            String nickName = BillSyncManager.getInstance().getNickname(AVUser.getCurrentUser(), "女生日历");
            editText.setText(nickName);
            // Places the cursor after the prefilled nickname.
            editText.setSelection(editText.getText().length());

            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            TextView submit = (TextView) layout.findViewById(R.id.submit);
            submit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog closes first. An empty entry or a missing user leaves the
                    // nickname unchanged without any message.
                    dialog.dismiss();
                    final String str = editText.getText().toString();
                    if (TextUtils.isEmpty(str) || AVUser.getCurrentUser() == null) {
                        return;
                    }
                    // The field is set locally before the save, and the label changes only if the
                    // save reports no error.
                    AVUser.getCurrentUser().put("nickname", str);
                    showLoading("正在更新数据");
                    AVUser.getCurrentUser().saveInBackground(new SaveCallback() {
                        @Override
                        public void done(final AVException e) {
                            hideLoading();
                            if (e == null) {
                                nickNameText.setText(str);
                                // This depends on BillMainActivity.instance being set while this
                                // screen is open.
                                BillMainActivity.instance.getSettingView().refreshUser();
                            }
                        }
                    });
                }
            });

            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.gravity = Gravity.CENTER;
            // The dialog is two thirds of the screen width, e.g. 720 px on a 1080 px screen, with
            // a fixed height of 115 dp.
            lp.width = AppConfig.screenWidth * 2/3;
            lp.height = UiUtil.dpToPx(115.0F);
            dialog.onWindowAttributesChanged(lp);

            // The dialog is shown from a Runnable handed to AppContext.post2, after its window
            // attributes are applied.
            AppContext.post2(new Runnable() {
                @Override
                public void run() {
                    dialog.show();
                }
            });
        }else if (view == mainPageLayout) {
            Intent intent = new Intent();
        	intent.setClass(view.getContext(), UserMainPageActivity.class);
            // The current user is passed as the "user" extra for the main-page screen.
            intent.putExtra("user", AVUser.getCurrentUser());
        	view.getContext().startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode,final int resultCode,final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Codes 0 and 3 carry the chosen image URI in data, code 1 reads the camera output from
        // ImageUtils.cameraUri, and code 2 reads the cropped image from ImageUtils.cropUri for
        // upload.
        switch (requestCode) {
            case 0:
            case 3: {
                // RESULT_CANCELED is 0, so this test matches the one in case 1.
                if (resultCode != 0) {
                    cropImage(this, data.getData());
                }
                break;
            }
            case 1:{
                if (resultCode != RESULT_CANCELED) {
                    cropImage(this, ImageUtils.cameraUri);
                }
                break;
            }
            case 2: {
                // Only a finished crop is uploaded.
                if (resultCode == RESULT_OK) {
                    Bitmap bitmap;
                    try {
                        // The cropped image is decoded from the content resolver. Any failure
                        // shows the exception message and stops the upload.
                        bitmap = MediaStore.Images.Media.getBitmap(BillUserInfoActivity.this.getContentResolver(), ImageUtils.cropUri);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        ToastUtil.showShortToast("错误：" + e.getMessage());
                        return;
                    }
                    // The bitmap is written to a local file, and a null path aborts with a toast.
                    final String path = ImageUtils.saveBitmap(bitmap);
                    if (path == null) {
                        ToastUtil.showShortToast("图片保存失败");
                        return;
                    }
                    try {
                        showLoading("正在更新数据");
                        // The upload is named with the decimal hashCode of the local path, so the
                        // same path always produces the same name.
                        final AVFile avFile = AVFile.withAbsoluteLocalPath("" + path.hashCode(), path);
                        // There are two chained saves: the file first, then the user record with
                        // the file's URL in "photo". The avatar view updates only after both
                        // succeed.
                        avFile.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(final AVException e) {
                                // The photo URL is stored only when the file upload succeeded and
                                // a user is logged in.
                                if (e != null || AVUser.getCurrentUser() == null) {
                                    // Loading is hidden on each callback exit, whether the save
                                    // failed or succeeded.
                                    hideLoading();
                                    ToastUtil.showShortToast("图片保存失败");
                                    return;
                                }
                                final String url = avFile.getUrl();
                                AVUser.getCurrentUser().put("photo", url);
                                AVUser.getCurrentUser().saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(final AVException e2) {
                                        hideLoading();
                                        if (e2 == null) {
                                            ImageLoader.getInstance().displayImage(url, iconImage, ImageHelper.avatarOptions());

                                            // Like the nickname update, this depends on
                                            // BillMainActivity.instance being set.
                                            BillMainActivity.instance.getSettingView().refreshUser();
                                        }
                                    }
                                });
                            }
                        });
                    }
                    catch (FileNotFoundException e2) {
                        e2.printStackTrace();
                        // withAbsoluteLocalPath throws FileNotFoundException when the saved file
                        // cannot be opened.
                        ToastUtil.showShortToast("图片保存失败");
                    }
                    break;
                }
                // Reached when the crop did not return RESULT_OK, so nothing is uploaded.
                break;
            }
        }
    }

    /**
     * 裁剪图片
     *
     * @param uri
     */
    public static void cropImage(Activity activity, final Uri uri) {
        // Delegates to ImageUtils, passing the activity that will receive the crop result.
        ImageUtils.cropImage(activity, uri);
    }
}
