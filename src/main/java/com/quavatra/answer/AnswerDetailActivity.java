/*
 * Shows one answer under its question. The question and answer text are rendered with inline
 * images, and the answer author's avatar and nickname fill the header. A like row sends a like to
 * the server. Both models arrive as parcelable extras, and a view of the answer is counted on
 * open. The like row has two looks set by setLiked, and the screen opens in the already-liked look
 * when a stored preference for this answer is non-empty.
 */
package com.quavatra.answer;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavatra.answer.data.AnswerRemote;
import com.quavatra.answer.model.BaseModel;
import com.quavatra.answer.util.PrefsHelper;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.DrawableUtils;
import com.quavatra.base.util.UiUtil;
import com.quavatra.common.ImageHelper;
import com.quavatra.common.ImageUtils;
import com.quavatra.common.UserInfoHelper;
import com.quavatra.forum.R;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 答案详情界面
 * 
 * 
 */
public class AnswerDetailActivity extends BaseSwipeBackActivity implements View.OnClickListener {

	/**
	 * Answer shown on this screen; its objectId drives the view count, the like call and the like
	 * preference key.
	 */
	private BaseModel answer;

	private BaseModel question;

	private ImageView backButton;
	private ImageView userIcon;
	private TextView username;
	private TextView titleQuestion;
	private TextView content;

	private RelativeLayout likeLayout;
	private RelativeLayout answerLayout;
	private TextView likeText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both extras must be present; a missing bundle or model fails with a NullPointerException
		// at the first dereference below.
		answer = getIntent().getExtras().getParcelable("answer");
		question = getIntent().getExtras().getParcelable("question");

		AnswerRemote.countAnswerView(answer.objectId);

		setContentView(R.layout.activity_answer_detail);

		backButton = (ImageView) findViewById(R.id.imgBack);
		backButton.setOnClickListener(this);
		userIcon = (ImageView) findViewById(R.id.user_icon);
		username = (TextView) findViewById(R.id.username);

		likeLayout = (RelativeLayout) findViewById(R.id.likeLayout);
		answerLayout = (RelativeLayout) findViewById(R.id.answerLayout);

		likeLayout.setBackgroundDrawable(DrawableUtils.createStateDrawable(new ColorDrawable(Color.WHITE), new ColorDrawable(0xffe0e0e0)));
		answerLayout.setBackgroundDrawable(DrawableUtils.createStateDrawable(new ColorDrawable(Color.WHITE), new ColorDrawable(0xffe0e0e0)));
		answerLayout.setVisibility(View.GONE);
		likeLayout.setOnClickListener(this);
		answerLayout.setOnClickListener(this);
		likeText = (TextView) findViewById(R.id.like);
		TextView answerher = (TextView) findViewById(R.id.answerher);
		Drawable likeIcon = getResources().getDrawable(R.drawable.discuss_zan_normal);
		// setCompoundDrawables uses each drawable's bounds as given, so every icon gets explicit
		// 25dp-square bounds before it is attached; a drawable with empty bounds would not draw.
		likeIcon.setBounds(0, 0, UiUtil.dpToPx(25), UiUtil.dpToPx(25));
		likeText.setCompoundDrawablePadding(UiUtil.dpToPx(5));
		likeText.setCompoundDrawables(likeIcon, null, null, null);
		Drawable answerIcon = getResources().getDrawable(R.drawable.discuss_gegntie);
		answerIcon.setBounds(0, 0, UiUtil.dpToPx(25), UiUtil.dpToPx(25));
		answerher.setCompoundDrawablePadding(UiUtil.dpToPx(5));
		answerher.setCompoundDrawables(answerIcon, null, null, null);

		titleQuestion = (TextView) findViewById(R.id.title_question);
		ImageUtils.renderImages(titleQuestion, question.content, true, null);
		content = (TextView) findViewById(R.id.content);
		ImageUtils.renderImages(content, answer.content, true, null);

		loadAuthor();

		// Any non-empty value stored under "answer_like_" plus the answer id counts as liked, so
		// the row starts disabled with the liked icon and text.
		if (!TextUtils.isEmpty(PrefsHelper.getString("answer_like_" + answer.objectId))) {
			setLiked(false);
		}
	}

	/**
	 * ImageLoader loads the avatar asynchronously into userIcon. The nickname falls back to the
	 * app name string passed as the default.
	 */
	public void loadAuthor() {
		String head_img = UserInfoHelper.getInstance().getAvatarUrl(answer.user);
		ImageLoader.getInstance().displayImage(head_img, userIcon, ImageHelper.avatarOptions());
		String userName = UserInfoHelper.getInstance().getNickname(answer.user, getResources().getString(R.string.app_name));
		username.setText(userName);
	}

	@Override
	public void onClick(View v) {
		if (v == backButton) {
			onBackPressed();
		} else if (v == likeLayout) {
			// The like is sent and the row switches to its liked look at once, without waiting for
			// a server reply; the row then stops taking clicks.
			AnswerRemote.likeAnswer(answer.objectId);
			setLiked(false);
		} else if (v == answerLayout) {

		}
	}

	/**
	 * true makes the row clickable with the normal icon and prompt text. false swaps in the
	 * clicked icon and the already-liked text and disables clicks. Each call rebuilds the icon
	 * with the same 25dp bounds and 5dp padding used in onCreate.
	 */
	public void setLiked(boolean like) {
		likeLayout.setClickable(like);
		if (like) {
			Drawable likeIcon = getResources().getDrawable(R.drawable.discuss_zan_normal);
			likeIcon.setBounds(0, 0, UiUtil.dpToPx(25), UiUtil.dpToPx(25));
			likeText.setCompoundDrawablePadding(UiUtil.dpToPx(5));
			likeText.setCompoundDrawables(likeIcon, null, null, null);
			likeText.setText("赞一个");
		} else {
			Drawable likeIcon = getResources().getDrawable(R.drawable.discuss_zan_click);
			likeIcon.setBounds(0, 0, UiUtil.dpToPx(25), UiUtil.dpToPx(25));
			likeText.setCompoundDrawablePadding(UiUtil.dpToPx(5));
			likeText.setCompoundDrawables(likeIcon, null, null, null);
			likeText.setText("已赞过");
		}
	}
}
