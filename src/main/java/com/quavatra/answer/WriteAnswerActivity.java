/*
 * Lets the user compose a reply to a question or to an answer, with pictures inserted inline, and
 * saves it through AnswerRemote.saveAnswer. onCreate reads the target from the intent and sets
 * replyType, then builds the views, input settings and listeners, in that order. Picture results
 * come back through onActivityResult: codes 0 and 3 crop the Uri in the result intent, code 1
 * crops ImageUtils.cameraUri, and code 2 saves the cropped bitmap and inserts it at the cursor.
 * The submit click filters the text, builds an AnswerModel and, on a successful save, finishes
 * with RESULT_OK.
 */
package com.quavatra.answer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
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
import com.quavatra.answer.data.AnswerRemote;
import com.quavatra.answer.model.AnswerModel;
import com.quavatra.answer.model.BaseModel;
import com.quavatra.base.listener.DebouncedClickListener;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.KeyboardHeightHelper;
import com.quavatra.base.util.ToastUtil;
import com.quavatra.base.filter.SensitiveWordFilter;
import com.quavatra.common.ImageUtils;
import com.quavatra.forum.R;
import com.quavatra.forum.view.ScrollEditText;
import com.umeng.analytics.MobclickAgent;

public class WriteAnswerActivity extends BaseSwipeBackActivity {

    private ImageView backButton;
    private TextView titleView, submitButton;
    private ScrollEditText editText;
    private InputMethodManager inputManager;
    /**
     * The question or answer being replied to; only its objectId is used when saving.
     */
    private BaseModel replyTarget;
    /**
     * 0 for a question target. onCreate switches it to 1 when the target came from the "answer"
     * extra.
     */
    private int replyType = 0;
    private AnswerClickHandler clickHandler = new AnswerClickHandler();
    private AnswerModel answer;
    private ImageView picButton;

    /**
     * Opens ImageUtils' picker; the chosen image comes back through onActivityResult.
     */
    private View.OnClickListener picClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == picButton) {
                ImageUtils.showImagePicker(WriteAnswerActivity.this);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects a "question" extra and falls back to "answer". A missing extras bundle, or a
        // target with neither extra, fails before the objectId check.
        Parcelable pBaseModel = getIntent().getExtras().getParcelable("question");
        if (pBaseModel == null) {
            pBaseModel = getIntent().getExtras().getParcelable("answer");
            replyType = 1;
        }
        replyTarget = (BaseModel) pBaseModel;
        // A target without an objectId cannot be replied to, since the objectId is sent along with
        // the saved answer.
        if (TextUtils.isEmpty(replyTarget.objectId)) {
            ToastUtil.showShortToast("该问题暂时不能回复");
            finish();
            return;
        }

        answer = new AnswerModel();
        // The layout must be set before initViews looks up views, and initInput and bindListeners
        // use those views, so these calls keep this order.
        setContentView(R.layout.activity_write_answer);
        initViews();
        initInput();
        bindListeners();
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.imgBack);
        titleView = (TextView) findViewById(R.id.tvTitle);
        submitButton = (TextView) findViewById(R.id.tvEdit);
        editText = (ScrollEditText) findViewById(R.id.etSaveContent);
        picButton = (ImageView) findViewById(R.id.send_pic);
    }

    private void initInput() {
        inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        titleView.setText("回答");
        new KeyboardHeightHelper(this, findViewById(R.id.bottom_layout)).register();
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0F);
    }

    private void bindListeners() {
        backButton.setOnClickListener(clickHandler);
        submitButton.setOnClickListener(clickHandler);
        editText.setOnClickListener(clickHandler);
        picButton.setOnClickListener(picClickListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0:
            case 3:
                // Any result except cancelled goes on to cropping. A null result intent fails at
                // getData.
                if (resultCode != Activity.RESULT_CANCELED) {
                    Uri uri = data.getData();
                    ImageUtils.cropImage(this, uri);
                }
                break;
            case 1:
                if (resultCode != Activity.RESULT_CANCELED) {
                    // This path reads no result data; cropping starts from the Uri stored in
                    // ImageUtils.cameraUri.
                    ImageUtils.cropImage(this, ImageUtils.cameraUri);
                }
                break;
            case 2:
                Bitmap bitmap;
                // Only RESULT_OK loads the crop output. A decode failure shows the exception
                // message and inserts nothing.
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), ImageUtils.cropUri);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtil.showShortToast("错误：" + e.getMessage());
                        return;
                    }
                    String imagePath = ImageUtils.saveBitmap(bitmap);
                    // A null path means the bitmap was not saved, so nothing is inserted.
                    if (imagePath == null) {
                        ToastUtil.showShortToast("图片保存失败");
                        return;
                    }
                    ImageSpan imageSpan = ImageUtils.loadScaledSpan(this, imagePath);
                    // The span covers the whole img tag text. The editor draws the image, while
                    // getText still holds the tag with the file path, which is what submit sends.
                    SpannableString pictureItem = new SpannableString("<img src=\"file://" + imagePath + "\"/>");
                    pictureItem.setSpan(imageSpan, 0, pictureItem.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    Editable editable = editText.getEditableText();
                    int indexBeginInsert = editText.getSelectionStart();
                    // A negative selection start, or a cursor at the end, appends; otherwise the
                    // picture goes in at the cursor. With 20 characters and the cursor at 5, it is
                    // inserted at index 5.
                    if (indexBeginInsert < 0 || indexBeginInsert >= editable.length()) {
                        editable.append(pictureItem);
                    } else {
                        editable.insert(indexBeginInsert, pictureItem);
                    }
                    // The newline goes right after the inserted tag. With the cursor at 5 and a
                    // 40-character tag, it lands at index 45.
                    int indexAfterInsert = indexBeginInsert + pictureItem.length();
                    editable.insert(indexAfterInsert, "\n");
                }
                break;
        }
    }

    private class AnswerClickHandler extends DebouncedClickListener {

        @Override
        public void onSafeClick(View v) {
            if (v == backButton) {
                // Hides the keyboard before leaving the screen.
                inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                onBackPressed();
            } else if (v == submitButton) {
                // The text is trimmed before filtering and checked after it, so text that is blank
                // after filtering is rejected with a prompt.
                String content = editText.getText().toString().trim();
                content = SensitiveWordFilter.filter(content);
                if (TextUtils.isEmpty(content.trim())) {
                    ToastUtil.showShortToast("你还没有回答哦~");
                    return;
                }
                AnswerModel answer = new AnswerModel();
                // The app version and the submitting user go with the answer. Both timestamps come
                // from the device clock in milliseconds at submit time.
                answer.version = AppConfig.versionCode;
                answer.user = AVUser.getCurrentUser();
                answer.content = content;
                answer.anonymous = false;
                // New answers are saved as checked and not anonymous.
                answer.checked = true;
                answer.createTime = System.currentTimeMillis();
                answer.updateTime = System.currentTimeMillis();
                // The loading indicator stays up until the save callback, which hides it on both
                // outcomes.
                showLoading("正在回复...");
                // The target objectId goes with the answer. replyType is 0 on the question path and
                // 1 on the answer path.
                AnswerRemote.saveAnswer(answer, replyType, replyTarget.objectId, new SaveCallback() {

                    @Override
                    public void done(AVException e) {
                        // On failure the loading indicator is hidden and a message is shown.
                        if (e == null) {
                            hideLoading();
                            // RESULT_OK is set before finishing, so a caller waiting on this
                            // activity's result sees success.
                            setResult(RESULT_OK);
                            ToastUtil.showShortToast("回复成功");
                            finish();
                        } else {
                            hideLoading();
                            ToastUtil.showShortToast("回复失败");
                        }
                    }
                });
            }

        }
    }
}
