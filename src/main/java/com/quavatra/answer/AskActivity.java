/*
 * Lets a logged-in user post a new question. The text is checked for emptiness and for a current
 * user, passed through SensitiveWordFilter, wrapped in a QuestionModel and saved remotely. A
 * loading dialog covers the save. On success the activity sets RESULT_OK and closes half a second
 * later; on failure it stays open and shows the error.
 */
package com.quavatra.answer;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.answer.data.AnswerRemote;
import com.quavatra.answer.model.QuestionModel;
import com.quavatra.base.BaseApplication;
import com.quavatra.base.listener.StatusCallback;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.ToastUtil;
import com.quavatra.base.filter.SensitiveWordFilter;
import com.quavatra.forum.R;

/**
 * 编辑界面
 *
 */
public class AskActivity extends BaseSwipeBackActivity implements View.OnClickListener, StatusCallback {

	private ImageView backButton;
	private TextView sendButton;
	private EditText edit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ask);
		// The return value is not used; the screen opens either way, and the send handler checks
		// for a current user itself.
		LoginGuard.requireLogin(AskActivity.this, AskActivity.this);
		edit = (EditText) findViewById(R.id.edit);
		edit.setLongClickable(false);
		backButton = (ImageView) findViewById(R.id.imgBack);
		sendButton = (TextView) findViewById(R.id.tvSend);
		backButton.setOnClickListener(this);
		sendButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == backButton) {
			onBackPressed();
		} else if (v == sendButton) {
			if (TextUtils.isEmpty(edit.getText().toString())) {
				ToastUtil.showShortToast("您还没有提出问题");
				return;
			}
			if (AVUser.getCurrentUser() == null) {
				ToastUtil.showShortToast("登录过期，请重新登录后提问");
				return;
			}
			String content = SensitiveWordFilter.filter(edit.getText().toString().trim());
			QuestionModel question = new QuestionModel();
			question.version = AppConfig.versionCode;
			question.user = AVUser.getCurrentUser();
			question.content = content;
			question.anonymous = false;
			// Questions are saved already checked and not anonymous, and both timestamps are set
			// from the posting time in milliseconds.
			question.checked = true;
			question.createTime = System.currentTimeMillis();
			question.updateTime = System.currentTimeMillis();
			showLoading("正在发表...");
			AnswerRemote.saveQuestion(question, new SaveCallback() {
				@Override
				public void done(AVException e) {
					// The loading dialog is closed before either branch, so it never stays up once
					// the save returns.
					hideLoading();
					if (e == null) {
						ToastUtil.showShortToast("提问成功！");
						// Result and finish run 500 ms after the success toast.
						BaseApplication.postDelayed(new Runnable() {

							@Override
							public void run() {
								setResult(RESULT_OK);
								finish();
							}
						}, 500);

					} else {
						ToastUtil.showShortToast("提问失败" + e.getMessage());
					}
				}
			});
		}

	}

	@Override
	public void onStatus(String status, int code) {
		
	}
}
