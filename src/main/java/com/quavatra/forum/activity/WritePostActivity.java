/*
 * Provides the screen for composing a post in the forum passed as the "forum" parcelable of the
 * launching intent. onCreate sets up the views, restores a draft saved through AppHelper under the
 * three WRITE_POST_LAST_* keys, and routes clicks to onClick. On submit, the title, content length
 * and vote options are checked and sensitive words are filtered. The title plus the image-free
 * content is then sent to a remote text-risk service on a background thread. Back on the main
 * thread the user confirms, a three-minute gap between posts is enforced, and a PostModel is saved
 * through RemoteRepository. Pictures come back through onActivityResult and are inserted into the
 * content as <img> tag spans; each tag string is kept in imagePaths, and the content field holds
 * the text with those tags removed.
 */
package com.quavatra.forum.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.common.ImageHelper;
import com.quavatra.common.ImageUtils;
import com.quavatra.base.BaseApplication;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.AppHelper;
import com.quavatra.base.util.DrawableUtils;
import com.quavatra.base.util.TaskExecutor;
import com.quavatra.base.util.ToastUtil;
import com.quavatra.base.util.UiUtil;
import com.quavatra.base.filter.SensitiveWordFilter;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.forum.R;
import com.quavatra.forum.cache2.HttpHelper;
import com.quavatra.forum.data.RemoteRepository;
import com.quavatra.forum.model.ForumModel;
import com.quavatra.forum.model.PostModel;
import com.quavatra.forum.model.VoteModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/*
 * 发布帖子
 */
public class WritePostActivity extends BaseSwipeBackActivity implements OnClickListener {

    private ImageView backButton;
    /**
     * Non-null for the rest of the lifecycle, because onCreate finishes and returns before any
     * view setup when the intent lacks it.
     */
    private ForumModel forum; // 用于保存小组的相关信息，在进入发帖前传过来
    private TextView submitText; // 确定
    /**
     * pollLayout is hidden in initViews and onClick has no branch for it. emojiLayout opens the
     * image picker and voteToggleLayout shows or hides the vote panel.
     */
    private RelativeLayout pollLayout,
            emojiLayout, voteToggleLayout;
    private EditText titleEdit, // 标题EditText
            contentEdit; // 内容EditText
    private CheckBox anonymousBox; // 是否匿名

    private RelativeLayout voteLayout; // 包裹投票页面的布局
    private LinearLayout voteContainer; // 用于存放投票选项布局

    /**
     * Created the first time the vote panel opens and always kept as the last child of
     * voteContainer. Option rows are therefore inserted before it, and loops over options stop one
     * short of getChildCount().
     */
    private TextView addOptionView; // 添加选项按钮

    /**
     * Rebuilt by validateVotes on every submit, and the same list instance becomes
     * PostModel.votes.
     */
    public ArrayList<VoteModel> voteModels = new ArrayList<>(); // 存放投票选项。

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_post);

        // This guard runs before initViews, so a missing forum ends the activity without touching
        // any view.
        if (getIntent().getExtras() == null || getIntent().getExtras().getParcelable("forum") == null) {
            ToastUtil.showShortToast("未找到相应板块");
            finish();
            return;
        }
        forum = getIntent().getExtras().getParcelable("forum");
        initViews();
        restoreDraft();
        bindListeners();
    }

    private void initViews() {

        backButton = findViewById(R.id.imgBack);

        pollLayout = findViewById(R.id.layout1);
        // Hidden here, so only the emoji and vote entries show in the bottom bar.
        pollLayout.setVisibility(View.GONE);
        emojiLayout = findViewById(R.id.layout2);
        voteToggleLayout = findViewById(R.id.layout3);
        pollLayout.setBackground(DrawableUtils.createBackground(new ColorDrawable(Color.WHITE), new ColorDrawable(0xFFe0e0e0)));
        emojiLayout.setBackground(DrawableUtils.createBackground(new ColorDrawable(Color.WHITE), new ColorDrawable(0xFFe0e0e0)));
        voteToggleLayout.setBackground(DrawableUtils.createBackground(new ColorDrawable(Color.WHITE), new ColorDrawable(0xFFe0e0e0)));

        voteLayout = findViewById(R.id.voteLayout);
        voteContainer = findViewById(R.id.innerLayoutVote);

        submitText = findViewById(R.id.tvAsk);
        submitText.setTextColor(DrawableUtils.createTextColor(Color.WHITE, 0xFFe0e0e0));

        anonymousBox = findViewById(R.id.cbAnonymous);

        titleEdit = findViewById(R.id.etName);
        contentEdit = findViewById(R.id.etContent);

        ImageView imgEmoji = findViewById(R.id.imgEmoji);
        imgEmoji.setImageDrawable(ImageHelper.tintDrawable(getResources().getDrawable(R.drawable.write_post_emoji), ColorStateList.valueOf(Color.DKGRAY)));
        ImageView imgPic = findViewById(R.id.imgPic);
        imgPic.setImageDrawable(ImageHelper.tintDrawable(getResources().getDrawable(R.drawable.write_post_pic), ColorStateList.valueOf(Color.DKGRAY)));
        ImageView imgVote = findViewById(R.id.imgVote);
        imgVote.setImageDrawable(ImageHelper.tintDrawable(getResources().getDrawable(R.drawable.write_post_vote), ColorStateList.valueOf(Color.DKGRAY)));
    }

    private void restoreDraft() {
        //进来先还原以前写的东西
        String last_title = AppHelper.getString("WRITE_POST_LAST_TITLE");
        if (last_title != null) {
            titleEdit.setText(last_title);
        }

        String last_content = AppHelper.getString("WRITE_POST_LAST_CONTENT");
        if (last_content != null) {
            ImageUtils.renderImages(contentEdit, last_content, true, null);
        }

        // This replaces the initial empty list with the stored one. Later code treats imagePaths
        // as possibly null: submit and onActivityResult both check for that.
        imagePaths = AppHelper.getObject("WRITE_POST_LAST_IMAGE", List.class);
    }

    private void bindListeners() {
        pollLayout.setOnClickListener(this);
        emojiLayout.setOnClickListener(this);
        voteToggleLayout.setOnClickListener(this);
        submitText.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The on-screen back button and the hardware back key both go through showExitDialog.
        if (v == backButton) {
            showExitDialog();
            return;
        }

        if (v == voteToggleLayout) {
            // Only the visibility toggles; option rows keep their text while hidden, and
            // validateVotes ignores them in that state.
            if (voteLayout.getVisibility() == View.GONE) {
                voteLayout.setVisibility(View.VISIBLE);
            } else {
                voteLayout.setVisibility(View.GONE);
            }

            // The container is empty only on the first open. Two option rows are added, then the
            // add-option row, which leaves three children so this block never runs again. For the
            // first row, addVoteOption calls addView with index -1 (count 0 minus 1), which
            // appends.
            if (voteContainer.getChildCount() < 2) {
                int count = 2 - voteContainer.getChildCount();
                for (int i = 0; i < count; i++) {
                    addVoteOption();
                }

                // 添加选项
                addOptionView = new TextView(this);
                addOptionView.setBackground(DrawableUtils.createBackground(new ColorDrawable(0xFFf5f5f5), new ColorDrawable(0xFFe0e0e0)));
                addOptionView.setGravity(Gravity.CENTER);
                addOptionView.setText("+ 添加选项");
                LayoutParams layoutParams1 = new LayoutParams(LayoutParams.MATCH_PARENT, UiUtil.dpToPx(50.0F));
                voteContainer.addView(addOptionView, layoutParams1);
                addOptionView.setOnClickListener(optionClickListener);
            }
        } else if (v == emojiLayout) {
            ImageUtils.showImagePicker(this);
        } else if (v == submitText) {
            // Only a fully empty title is rejected. Content must be at least 10 characters after
            // trimming, and any inserted <img> tags count toward that length.
            if (TextUtils.isEmpty(titleEdit.getText().toString())) {
                ToastUtil.showShortToast("写个标题吧");
                return;
            }
            if (TextUtils.isEmpty(contentEdit.getText().toString()) || contentEdit.getText().toString().trim().length() < 10) {
                ToastUtil.showShortToast("字数太少了，再写点内容吧");
                return;
            }

            // Besides checking, this fills voteModels, which the confirm dialog later reads.
            if (!validateVotes()) {
                ToastUtil.showShortToast("投票选项还没有完善哦~");
                return;
            }
            // Captured at tap time; it is compared with last_post_time in the confirm handler and
            // stored as the new value after a successful save.
            final long now = System.currentTimeMillis();
            // 过滤敏感词
            final String fullContent = content = SensitiveWordFilter.filter(contentEdit.getText().toString());
            final String title = SensitiveWordFilter.filter(titleEdit.getText().toString());
            if(imagePaths != null && imagePaths.size() > 0){
                // 如果有图片就要去掉图片的span
                for(String imagePath: imagePaths){
                    content = content.replace(imagePath, "");
                }
            }
            // The request runs on TaskExecutor; every UI step afterward is posted back with
            // BaseApplication.post.
            TaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    HashMap<String, String> querys = new HashMap<String, String>();
                    HashMap<String, String> headers = new HashMap<String, String>();
                    String method = "POST";
                    String path = "/v2/saas/anti_fraud/text";
                    try {
                        // The body carries accessKey, type "FORUM" and data holding the
                        // concatenated title and text plus the current user's objectId. If there
                        // is no current user, the resulting NullPointerException lands in the
                        // catch below.
                        JSONObject bodyObject = new JSONObject();
                        bodyObject.put("accessKey", "YOUR_ACCESS_KEY");
                        bodyObject.put("type", "FORUM");
                        JSONObject dataObject = new JSONObject();
                        dataObject.put("text", title + content);
                        dataObject.put("tokenId", AVUser.getCurrentUser().getObjectId());
                        bodyObject.put("data", dataObject);
                        String bodys = bodyObject.toString();
                        String host = "https://api-sh.fengkongcloud.com";
                        HttpResponse response = HttpHelper.sendRequest(host, path, method, headers, querys, bodys);
                        // A non-200 status or a response without "detail" throws into the catch,
                        // which shows a service-error toast. The confirm dialog appears only after
                        // a successful check.
                        if (response.getStatusLine().getStatusCode() == 200) {
                            String result = EntityUtils.toString(response.getEntity());

                            JSONObject resultObject = new JSONObject(result);
                            if (resultObject.has("detail")) {
                                JSONObject detailObject = new JSONObject(resultObject.getString("detail"));
                                // 判断是否异常，riskType返回0代表安全
                                final boolean riskType = (detailObject.has("riskType") && detailObject.getInt("riskType") == 0);
                                BaseApplication.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The title is read and filtered again here on the main
                                        // thread, so it reflects any edit made after tapping
                                        // submit. The content uses fullContent captured at tap
                                        // time.
                                        final String postTitle = SensitiveWordFilter.filter(titleEdit.getText().toString());
                                        AlertDialog.Builder builder = new AlertDialog.Builder(WritePostActivity.this);
                                        builder.setMessage("是否现在发布?");
                                        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                // The stored value is a decimal millisecond string,
                                                // and a missing value counts as 0. Example: last
                                                // post at 1,000,000 and now 1,100,000 gives 100,000,
                                                // which is under 180,000, so the post is refused.
                                                // The rate check happens only after the network
                                                // check has passed.
                                                final long last_post_time = TextUtils.isEmpty(AppHelper.getString("last_post_time")) ? 0 : Long.parseLong(AppHelper.getString("last_post_time"));
                                                if (now - last_post_time < 3 * 60 * 1000) {
                                                    ToastUtil.showShortToast("发帖太频繁了，请稍候重试！");
                                                    return;
                                                }
                                                final PostModel model = new PostModel();
                                                // 设置帖子名称
                                                model.title = postTitle;
                                                // 设置内容
                                                model.content = fullContent;
                                                // 是否匿名
                                                model.anonymous = anonymousBox.isChecked();
                                                // 设置所属板块
                                                model.forum = forum;
                                                // 是否有图片
                                                model.hasImage = !fullContent.equals(content);
                                                // 是否有投票
                                                model.hasVote = (voteModels.size() == 0 ? false : true);
                                                // 设置投票
                                                model.votes = voteModels;
                                                // 是否有异常数据
                                                if(riskType){
                                                    // Status 0 when the check returned riskType 0,
                                                    // otherwise 2.
                                                    model.status = 0;
                                                }else{
                                                    model.status = 2;
                                                }
                                                // 发布时间
                                                model.lastUpdateTime = System.currentTimeMillis();
                                                // 更新时间
                                                model.lastReplyTime = System.currentTimeMillis();
                                                // 帖子状态
                                                model.tag = "normal";
                                                // 获取当前的用户
                                                model.author = AVUser.getCurrentUser();

                                                // hideLoading runs in done either way. On success
                                                // the time is recorded, the draft keys are cleared,
                                                // RESULT_OK is set and the screen closes. On failure
                                                // the screen stays open with its text intact.
                                                showLoading("正在发布...");
                                                RemoteRepository.savePost(model, new SaveCallback() {
                                                    @Override
                                                    public void done(AVException e) {
                                                        hideLoading();
                                                        if (e == null) {
                                                            AppHelper.putString("last_post_time", "" + now);
                                                            ToastUtil.showShortToast("发布成功");

                                                            AppHelper.putString("WRITE_POST_LAST_TITLE", "");
                                                            AppHelper.putString("WRITE_POST_LAST_CONTENT", "");
                                                            AppHelper.putObject("WRITE_POST_LAST_IMAGE", null);

                                                            setResult(Activity.RESULT_OK);
                                                            finish();
                                                        } else {
                                                            ToastUtil.showShortToast("发布失败：" + e.getMessage());
                                                        }
                                                    }
                                                });
                                            }
                                        });
                                        builder.show();
                                    }
                                });
                            } else {
                                throw new Exception("no detail");
                            }
                        } else {
                            throw new Exception("status " + response.getStatusLine().getStatusCode());
                        }
                    } catch (final Exception e) {
                        e.printStackTrace();
                        BaseApplication.post(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.showShortToast("服务异常，请稍后重试！");
                            }
                        });
                    }
                }
            });
        }
    }

    public boolean validateVotes() {
        // Clearing first keeps repeated submits from piling up options. A hidden panel returns
        // true with an empty list.
        voteModels.clear();
        if (voteLayout.getVisibility() == View.GONE) {
            // 如果投票布局已关闭，则默认视为正确
            return true;
        }
        // The last child is the add-option row, hence the -1. Example: three options plus that row
        // gives a child count of 4, so indexes 0 to 2 are read. A blank option returns false right
        // away; non-blank text is stored untrimmed.
        for (int i = 0; i < voteContainer.getChildCount() - 1; i++) {
            VoteModel voteModel = new VoteModel();
            EditText editView = voteContainer.getChildAt(i).findViewById(R.id.edit);
            voteModel.content = editView.getText().toString();
            if (TextUtils.isEmpty(voteModel.content.trim())) {
                return false;
            }
            voteModels.add(voteModel);
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For back, super.onKeyDown is not called, so the default finish does not happen;
        // showExitDialog decides instead.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showExitDialog();
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void showExitDialog() {
        // With both fields empty the screen closes without a prompt and leaves any saved draft
        // untouched. An inserted image counts as content text because its tag is in the field.
        if (TextUtils.isEmpty(titleEdit.getText().toString()) && TextUtils.isEmpty(contentEdit.getText().toString())) {
            finish();
            return;
        }

        // 离开提示框
        final Dialog dialog = new Dialog(WritePostActivity.this, R.style.FullHeightDialog);
        dialog.setCanceledOnTouchOutside(true);
        View contentView = getLayoutInflater().inflate(R.layout.pop_leave_save_layout, null);
        dialog.setContentView(contentView);
        // 设置保存按钮背景
        TextView save = contentView.findViewById(R.id.save);
        save.setBackground(DrawableUtils.createBackground(new ColorDrawable(Color.WHITE), new ColorDrawable(0xFFe0e0e0)));
        save.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppHelper.putString("WRITE_POST_LAST_TITLE", titleEdit.getText().toString());
                AppHelper.putString("WRITE_POST_LAST_CONTENT", contentEdit.getText().toString());
                AppHelper.putObject("WRITE_POST_LAST_IMAGE", imagePaths);
                finish();
            }
        });
        // 设置不保存按钮背景
        TextView dontSave = contentView.findViewById(R.id.dontsave);
        dontSave.setBackground(DrawableUtils.createBackground(new ColorDrawable(Color.WHITE), new ColorDrawable(0xFFe0e0e0)));
        dontSave.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppHelper.putString("WRITE_POST_LAST_TITLE", "");
                AppHelper.putString("WRITE_POST_LAST_CONTENT", "");
                AppHelper.putObject("WRITE_POST_LAST_IMAGE", null);
                finish();
            }
        });
        // 设置取消按钮背景
        TextView cancel = contentView.findViewById(R.id.cancel);
        cancel.setBackground(DrawableUtils.createBackground(new ColorDrawable(Color.WHITE), new ColorDrawable(0xFFe0e0e0)));
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The window is anchored to the bottom, spans AppConfig.screenWidth and wraps its height.
        Window window = dialog.getWindow();
        WindowManager.LayoutParams attrs = window.getAttributes();
        attrs.gravity = Gravity.BOTTOM;
        attrs.width = AppConfig.screenWidth;
        attrs.height = LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(attrs);
        window.setWindowAnimations(R.style.PopupAnimation);
        // The dialog is shown 200 ms later and skipped if the activity has begun finishing in the
        // meantime.
        BaseApplication.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    dialog.show();
                }
            }
        }, 200L);
    }


    /**
     * Shared by the add-option row and every row's close icon; the two are told apart by the
     * R.id.close id.
     */
    private OnClickListener optionClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.close) {
                // The count includes the add-option row, so 3 or fewer means two options at most.
                // Example: three options plus the row is 4, and a removal is allowed, leaving two.
                if (voteContainer.getChildCount() <= 3) {
                    ToastUtil.showShortToast("至少需要两个选项哦~");
                    return;
                }
                // addVoteOption tags each row with its own close ImageView, so looking up the
                // clicked view as a tag finds that row. The add row is shown again because the
                // count is now below the limit.
                View parentView = voteContainer.findViewWithTag(v);
                voteContainer.removeView(parentView);
                addOptionView.setVisibility(View.VISIBLE);

            } else {
                addVoteOption();
            }
        }
    };

    private void addVoteOption() {
        // Each new row is inserted just before the last child, which keeps the add-option row at
        // the end.
        View child = getLayoutInflater().inflate(R.layout.write_post_vote_item, null);
        ImageView close = child.findViewById(R.id.close);
        close.setImageDrawable(ImageHelper.tintDrawable(getResources().getDrawable(R.drawable.close_xx), ColorStateList.valueOf(0xFFe0e0e0)));
        close.setOnClickListener(optionClickListener);
        TextView editView = child.findViewById(R.id.edit);
        editView.setHint("选项");

        voteContainer.addView(child, voteContainer.getChildCount() - 1);
        child.setTag(close);
        // Six children means five options plus the add row, and the add row is then hidden.
        // Example: four options makes 5; one more makes 6 and hides it. During the first two
        // inserts the count stays at 2 or less, so addOptionView is not yet touched.
        if (voteContainer.getChildCount() >= 6) {
            addOptionView.setVisibility(View.GONE);
            ToastUtil.showShortToast("选项数量已达上限");
        }
    }

    /**
     * Assigned only on submit and read by the background check and the confirm handler; it holds
     * the submitted text with image tags removed.
     */
    private String content = "";        // 纯文字内容
    // 保存添加的图片标签
    private List<String> imagePaths = new ArrayList<>();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes 0 and 3 crop the Uri returned in data, code 1 crops ImageUtils.cameraUri, and code
        // 2 is the crop result that gets inserted.
        if (requestCode == 0 || requestCode == 3) {
            // Any result other than RESULT_CANCELED continues to the crop.
            if (resultCode != RESULT_CANCELED) {
                ImageUtils.cropImage(this,data.getData());
            }
        } else if (requestCode == 1) {
            if (resultCode != RESULT_CANCELED) {
                ImageUtils.cropImage(WritePostActivity.this,ImageUtils.cameraUri);
            }
        } else if (requestCode == 2) {
            if(resultCode == RESULT_OK){
                Bitmap bitmap = null;
                try {
                    // The cropped image is read from ImageUtils.cropUri; a failure shows the error
                    // message and inserts nothing.
                    bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), ImageUtils.cropUri);
                } catch(Exception e) {
                    e.printStackTrace();
                    ToastUtil.showShortToast("错误：" + e.getMessage());
                    return;
                }
                // A null path means saving failed, and nothing is inserted or recorded.
                String imagePath = ImageUtils.saveBitmap(bitmap);

                if(imagePath == null){
                    ToastUtil.showShortToast("图片保存失败");
                    return;
                }

                ImageSpan imageSpan = ImageUtils.loadScaledSpan(WritePostActivity.this, imagePath);
                SpannableString spannableString = new SpannableString("<img src=\"file://" + imagePath + "\"/>");
                spannableString.setSpan(imageSpan, 0, spannableString.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                Editable text = contentEdit.getEditableText();
                int text_start = contentEdit.getSelectionStart();
                // The tag goes in at the cursor when the cursor lies inside the text; at the end,
                // or with no selection (-1), it is appended.
                if (text_start >= 0 && text_start < text.length()) {
                    text.insert(text_start, spannableString);
                } else {
                    text.append(spannableString);
                }
                // A newline follows the tag so the next typed text starts below the picture.
                text.insert(text_start + spannableString.length(), "\n");

                // Covers a restored draft whose stored list came back null.
                if(imagePaths == null){
                    imagePaths = new ArrayList<>();
                }
                // The whole tag string is recorded, matching what submit removes from the text.
                imagePaths.add(spannableString.toString());
            }
        }
    }

}
