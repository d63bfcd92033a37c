/*
 * Lets the user write a reply to the post passed in the launching intent, optionally with cropped
 * pictures inline, and saves it as a comment. Pictures go through a pick-or-shoot, crop, then save
 * chain in onActivityResult, ending as an ImageSpan whose underlying text is an img tag; each tag
 * is also remembered in imagePaths. On send, the text is filtered, stripped of those tags and
 * posted to a remote text-risk check on a TaskExecutor task. The result sets the comment's status,
 * the comment is saved through RemoteRepository, and it is returned to the caller with RESULT_OK.
 */
package com.quavatra.forum.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.common.ImageUtils;
import com.quavatra.base.BaseApplication;
import com.quavatra.base.listener.DebouncedClickListener;
import com.quavatra.base.util.KeyboardHeightHelper;
import com.quavatra.base.util.TaskExecutor;
import com.quavatra.base.util.ToastUtil;
import com.quavatra.base.filter.SensitiveWordFilter;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.forum.R;
import com.quavatra.forum.data.RemoteRepository;
import com.quavatra.forum.cache2.HttpHelper;
import com.quavatra.forum.model.CommentModel;
import com.quavatra.forum.model.PostModel;
import com.quavatra.forum.view.ScrollEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 回帖
 */
public class WriteCommentActivity extends BaseSwipeBackActivity {
    private ImageView backButton;
    private ImageView editIcon;
    private TextView titleView;
    private TextView sendButton;
    private ScrollEditText contentEditText;
    private ImageView pictureButton;
    private InputMethodManager inputMethodManager;
    /**
     * Target of the reply, read from the "post" extra in onCreate; the send path assumes it is
     * non-null.
     */
    private PostModel post;
    private CommentClickListener clickListener = new CommentClickListener();
    private View.OnClickListener pictureClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // 选择图片
            if (view == pictureButton) {
                ImageUtils.showImagePicker(WriteCommentActivity.this);
            }
        }
    };
    /**
     * Holds the full img tag strings inserted into the editor, not bare file paths, so they can be
     * matched and removed from the text verbatim.
     */
    private List<String> imagePaths = new ArrayList<String>();
    /**
     * Text sent to the risk check: the filtered reply with every img tag removed. The saved
     * comment uses the unstripped text instead.
     */
    private String commentText="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_answer);
        // getExtras() must be non-null and carry a parcelable "post", or onCreate fails here.
        post = getIntent().getExtras().getParcelable("post");
        // Views must be looked up first because initData and initListeners dereference them.
        initViews();
        initData();
        initListeners();
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.imgBack);
        editIcon = (ImageView) findViewById(R.id.imgBianWhite);
        titleView = (TextView) findViewById(R.id.tvTitle);
        sendButton = (TextView) findViewById(R.id.tvEdit);
        sendButton.setText("回帖");
        contentEditText = (ScrollEditText) findViewById(R.id.etSaveContent);
        pictureButton = (ImageView) findViewById(R.id.send_pic);
    }

    private void initData() {
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        titleView.setText("");
        contentEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // Registered against the bottom layout, which holds the picture button.
        KeyboardHeightHelper keyboardHeightHelper = new KeyboardHeightHelper(WriteCommentActivity.this, findViewById(R.id.bottom_layout));
        keyboardHeightHelper.register();
    }

    private void initListeners() {
        backButton.setOnClickListener(clickListener);
        sendButton.setOnClickListener(clickListener);
        contentEditText.setOnClickListener(clickListener);
        pictureButton.setOnClickListener(pictureClickListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes 0 and 3 carry a picked image's Uri, 1 means a camera shot stored at
        // ImageUtils.cameraUri, and 2 is the crop result; the first three all feed into cropImage,
        // which produces code 2.
        switch (requestCode) {
            // 选取的图片
            case 0:
            case 3:
                // Any result except RESULT_CANCELED is accepted, so data must be non-null here.
                if (resultCode != RESULT_CANCELED) {
                    ImageUtils.cropImage(this, data.getData());
                }
                break;
            // 拍照的图片
            case 1:
                if (resultCode != RESULT_CANCELED) {
                    ImageUtils.cropImage(this, ImageUtils.cameraUri);
                }
                break;
            // 裁剪后的图片
            case 2:
                // Only RESULT_OK proceeds; a cancelled or failed crop leaves the editor unchanged.
                if (resultCode == RESULT_OK) {
                    // 创建 ContentResolver 对象
                    ContentResolver cr = getContentResolver();
                    Bitmap bitmap = null;
                    try {
                        // A failed read shows the message and returns before anything is saved or
                        // inserted.
                        bitmap = MediaStore.Images.Media.getBitmap(cr, ImageUtils.cropUri);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        ToastUtil.showShortToast("错误：" + ex.getMessage());
                        return;
                    }
                    // A null path means the bitmap could not be written, so no tag is inserted.
                    String path = ImageUtils.saveBitmap(bitmap);
                    if (path == null) {
                        ToastUtil.showShortToast("图片保存失败");
                        return;
                    }
                    // 获取缩放后的图片对象
                    ImageSpan imageSpan = ImageUtils.loadScaledSpan(this, path);
                    // The span covers the whole tag, so the editor shows the picture while
                    // getText() still yields the tag text that is later stripped or kept.
                    SpannableString spannable = new SpannableString("<img src=\"file://" + path + "\"/>");
                    spannable.setSpan(imageSpan, 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    Editable edit = contentEditText.getEditableText();
                    int start = contentEditText.getSelectionStart();
                    // The cursor is used only when it lies strictly inside the text; for example,
                    // with length 5 and the cursor at 5, or no selection (-1), the tag is appended
                    // at the end.
                    if (start >= 0 && start < edit.length()) {
                        edit.insert(start, spannable);
                    } else {
                        edit.append(spannable);
                    }
                    // A newline follows the picture so typing continues on the next line.
                    edit.insert(start + spannable.length(), "\n");
                    if (imagePaths == null) imagePaths = new ArrayList<>();
                    // The tag string, not the path, is recorded so that the replace on send
                    // removes exactly what was inserted.
                    imagePaths.add(spannable.toString());
                }
                break;
        }
    }

    /**
     * Routes back, send and editor clicks through onSafeClick; picture clicks use the separate
     * listener.
     */
    private class CommentClickListener extends DebouncedClickListener {
        @Override
        public void onSafeClick(View v) {
            if (v == backButton) {
                // Hides the keyboard before leaving so it does not stay open over the previous
                // screen.
                inputMethodManager.hideSoftInputFromWindow(contentEditText.getWindowToken(), 0);
                onBackPressed();
            } else if (v == sendButton) {
                // The check runs on trimmed text that still includes img tags, so a reply holding
                // only a picture passes.
                if (TextUtils.isEmpty(contentEditText.getText().toString().trim())) {
                    ToastUtil.showShortToast("你还没有回复哦~");
                    return;
                }
                // 发布评论时首先要过敏感词
                final String filteredText = SensitiveWordFilter.filter(contentEditText.getText().toString().trim());
                // Starting from the filtered text, every recorded tag is replaced with "" so only
                // typed words reach the risk check.
                commentText = filteredText;

                // 排除图片，替换为""
                if (imagePaths != null && imagePaths.size() > 0) {
                    for (String imagePath : imagePaths) {
                        commentText = commentText.replace(imagePath, "");
                    }
                }

                showLoading("正在回复...");
                inputMethodManager.hideSoftInputFromWindow(contentEditText.getWindowToken(), 0);

                // The HTTP request runs on the TaskExecutor task; building and saving the comment
                // is posted through BaseApplication.post.
                TaskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        HashMap<String, String> headers = new HashMap<>();
                        HashMap<String, String> params = new HashMap<>();
                        try {
                            JSONObject root = new JSONObject();
                            root.put("accessKey", "YOUR_ACCESS_KEY");
                            root.put("type", "FORUM");
                            JSONObject data = new JSONObject();
                            data.put("text", commentText);
                            data.put("tokenId", AVUser.getCurrentUser().getObjectId());
                            root.put("data", data);
                            // headers and params stay empty; everything the check needs is in the
                            // JSON body built above.
                            HttpResponse response = HttpHelper.sendRequest("https://api-sh.fengkongcloud.com", "/v2/saas/anti_fraud/text", "POST", headers, params, root.toString());
                            if (response.getStatusLine().getStatusCode() == 200) {
                                String entity = EntityUtils.toString(response.getEntity());
                                JSONObject object = new JSONObject(entity);
                                if (object.has("detail")) {
                                    JSONObject detail = new JSONObject(object.getString("detail"));
                                    // Safe only when detail carries riskType and it equals 0; a
                                    // missing riskType or any other value, say 1, counts as
                                    // unsafe.
                                    final boolean isSafe = detail.has("riskType") && detail.getInt("riskType") == 0;

                                    BaseApplication.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            final CommentModel model = new CommentModel();
                                            model.anonymous = false;
                                            model.content = filteredText;
                                            model.author = AVUser.getCurrentUser();
                                            // Because && binds tighter than ||, the reply is
                                            // anonymous when the post has no author, or when the
                                            // replier wrote the post and the post itself is
                                            // anonymous; a replier other than the author of an
                                            // anonymous post is not anonymous.
                                            if (post.author == null || model.author.getObjectId().equals(post.author.getObjectId()) && post.anonymous) {
                                                model.anonymous = true;
                                            }
                                            model.replyTo = post.author;
                                            model.lastUpdateTime = System.currentTimeMillis();
                                            model.replyModel = "PostModel";
                                            model.replyId = post.objectId;
                                            model.post = post;
                                            // The check never blocks the reply: a safe text is
                                            // saved with status 0 and a flagged one with status 2.
                                            if (isSafe) {
                                                model.status = 0;
                                            } else {
                                                model.status = 2;
                                            }
                                            // Replaces the "正在回复..." message shown before the
                                            // check with the save message.
                                            showLoading("正在提交评论...");
                                            RemoteRepository.saveComment(model, new SaveCallback() {
                                                @Override
                                                public void done(AVException e) {
                                                    hideLoading();
                                                    // On success the caller receives the saved model
                                                    // under "comment"; on failure the screen stays open
                                                    // so the user can retry.
                                                    if (e == null) {
                                                        Intent intent = new Intent();
                                                        intent.putExtra("comment", model);
                                                        setResult(RESULT_OK, intent);
                                                        finish();
                                                    } else {
                                                        ToastUtil.showShortToast("回帖失败：" + e.getMessage());
                                                    }
                                                }
                                            });
                                        }
                                    });
                                } else {
                                    // Thrown inside the try, so it and the bad-status case below
                                    // fall through to the catch and show the generic error toast.
                                    throw new IllegalStateException("no detail");
                                }
                            } else {
                                throw new IllegalStateException("status " + response.getStatusLine().getStatusCode());
                            }
                        } catch (final Exception e) {
                            // Any failure before the save, including a parse error or missing
                            // current user, hides the loading view and shows one generic toast.
                            e.printStackTrace();
                            BaseApplication.post(new Runnable() {
                                @Override
                                public void run() {
                                    hideLoading();
                                    ToastUtil.showShortToast("服务异常，请稍后重试！");
                                }
                            });
                        }
                    }
                });
            }
        }
    }
}
