/*
 * Lists the answers to one question in pages of ten, under a header that shows the question, its
 * author, two counts and invite and answer buttons. A page loads when the list is scrolled to its
 * last row, and pull-to-refresh reloads from the start. loading, reachedEnd, pageIndex and
 * loadGeneration together keep one request in flight and discard replies that a refresh has made
 * stale. Tapping a row opens AnswerDetailActivity. Writing an answer goes through a login check to
 * WriteAnswerActivity, and a successful result from it reloads the list from page one.
 */
package com.quavatra.answer;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavatra.answer.adapter.AnswerAdapter;
import com.quavatra.answer.data.AnswerRemote;
import com.quavatra.answer.model.BaseModel;
import com.quavatra.base.listener.StatusCallback;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.DrawableUtils;
import com.quavatra.base.util.UiUtil;
import com.quavatra.common.ImageHelper;
import com.quavatra.common.ImageUtils;
import com.quavatra.common.ShareDialogHelper;
import com.quavatra.common.UserInfoHelper;
import com.quavatra.forum.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class AnswerListActivity extends BaseSwipeBackActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, AbsListView.OnScrollListener,
		AdapterView.OnItemClickListener, StatusCallback {

	private ImageView backButton;

	private View headerView;

	private ListView listView;
	private AnswerAdapter adapter;
	private View emptyView;

	private SwipeRefreshLayout refreshLayout;

	/**
	 * Rows requested per page; a reply with exactly this many rows means another page may follow.
	 */
	private int pageSize = 10;
	/**
	 * Index of the next page to request; it starts at 0 and is bumped only when a current reply
	 * arrives.
	 */
	private int pageIndex = 0;
	private boolean reachedEnd = false;
	private boolean loading = false;
	/**
	 * Incremented by refresh(). Each request remembers the value it started with, and a reply
	 * whose value no longer matches is dropped.
	 */
	private int loadGeneration = 0;

	/**
	 * Question whose answers are listed, read from the "question" extra.
	 */
	public BaseModel question;

	private RelativeLayout inviteLayout;

	private RelativeLayout answerLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The question must be read before initHeader(), which fills the header from it.
		question = getIntent().getExtras().getParcelable("question");

		AnswerRemote.countQuestionView(question.objectId);

		initHeader();
		setContentView(R.layout.activity_question_list);
		
		emptyView = (View) findViewById(R.id.empty_bg);
		backButton = (ImageView) findViewById(R.id.imgBack);

		listView = (ListView) findViewById(R.id.list);
		// The header is added before setAdapter, as older ListView versions require; it takes list
		// position 0.
		listView.addHeaderView(headerView);
		adapter = new AnswerAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);

		backButton.setOnClickListener(this);
		emptyView.setOnClickListener(this);
		findViewById(R.id.tvAsk).setVisibility(View.GONE);

		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
		refreshLayout.setColorSchemeColors(getResources().getColor(R.color.title_bg_color));
		refreshLayout.setOnRefreshListener(this);

		// The first page is fetched right away with the pull-to-refresh spinner showing; the
		// footer loading view is used only for later pages.
		refreshLayout.setRefreshing(true);
		loadNextPage();
	}

	/**
	 * Example: page 2 is in flight under generation 0 when the user pulls to refresh. Generation
	 * becomes 1, and page 0 is requested at once because loading was reset. When the old page-2
	 * reply arrives, its 0 no longer matches, so it neither appends rows nor touches the flags.
	 */
	public void refresh() {
		pageIndex = 0;
		reachedEnd = false;
		loading = false;
		loadGeneration++;
		loadNextPage();
	}

	public void showEmpty() {
		// The placeholder appears only when the adapter holds no rows, so an empty later page
		// never hides answers already loaded.
		if (adapter.getCount() == 0) {
			ViewGroup.LayoutParams layoutParams = emptyView.getLayoutParams();
			// Multiplying before dividing keeps precision with integer math: on a 1080px-wide
			// screen where dpToPx(40) is 120, (1080 - 120) * 268 / 680 = 378px.
			layoutParams.height = (AppConfig.screenWidth - UiUtil.dpToPx(40)) * 268 / 680;
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	private void initHeader() {
		headerView = getLayoutInflater().inflate(R.layout.answer_list_header, null);
		TextView content = (TextView) headerView.findViewById(R.id.content);
		TextView viewcount = (TextView) headerView.findViewById(R.id.viewcount);
		TextView reply = (TextView) headerView.findViewById(R.id.reply);
		TextView invite = (TextView) headerView.findViewById(R.id.invite);
		TextView answerher = (TextView) headerView.findViewById(R.id.answerher);
		inviteLayout = (RelativeLayout) headerView.findViewById(R.id.inviteLayout);
		answerLayout = (RelativeLayout) headerView.findViewById(R.id.answerLayout);

		Drawable inviteIcon = getResources().getDrawable(R.drawable.discuss_yaoqing);
		inviteIcon.setBounds(0, 0, UiUtil.dpToPx(25), UiUtil.dpToPx(25));
		invite.setCompoundDrawablePadding(UiUtil.dpToPx(5));
		invite.setCompoundDrawables(inviteIcon, null, null, null);
		Drawable answerIcon = getResources().getDrawable(R.drawable.discuss_huida);
		answerIcon.setBounds(0, 0, UiUtil.dpToPx(25), UiUtil.dpToPx(25));
		answerher.setCompoundDrawablePadding(UiUtil.dpToPx(5));
		answerher.setCompoundDrawables(answerIcon, null, null, null);

		inviteLayout.setBackgroundDrawable(DrawableUtils.createStateDrawable(new ColorDrawable(Color.WHITE), new ColorDrawable(0xffe0e0e0)));
		answerLayout.setBackgroundDrawable(DrawableUtils.createStateDrawable(new ColorDrawable(Color.WHITE), new ColorDrawable(0xffe0e0e0)));
		inviteLayout.setOnClickListener(this);
		answerLayout.setOnClickListener(this);

		ImageUtils.renderImages(content, question.content, true, null);

		viewcount.setText(question.viewerCount + "人看过");

		reply.setText(question.viewCount + "人回复");

		ImageView head_img = (ImageView) headerView.findViewById(R.id.user_icon);
		TextView username = (TextView) headerView.findViewById(R.id.username);
		String head_imgStr = UserInfoHelper.getInstance().getAvatarUrl(question.user);
		ImageLoader.getInstance().displayImage(head_imgStr, head_img, ImageHelper.avatarOptions());
		String userName = UserInfoHelper.getInstance().getNickname(question.user, getResources().getString(R.string.app_name));
		username.setText(userName);
	}

	@Override
	public void onClick(View v) {
		if (v == backButton) {
			finish();
		} else if (v == inviteLayout) {
			// The invite text embeds the full question content; the channel ids, link and image
			// below are passed as they stand to ShareDialogHelper.
			String msg = "邀请你回答问题：" + question.content + "\r\n快来回答她吧";
			ShareDialogHelper.showShareDialogWithUrls(listView, new int[] { 1, 2, 3, 4 }, "http://dwz.cn/6pD46B", "我正在使用女生日历", msg,
					"http://shp.qpic.cn/ma_icon/0/icon_52505663_1502703659/96");
		} else if (v == answerLayout || v == emptyView) {
			// The writer opens here only when requireLogin returns false; otherwise onStatus opens
			// it if it is later called back with code 0.
			if(!LoginGuard.requireLogin(this,this)){
				Intent intent = new Intent(this, WriteAnswerActivity.class);
				intent.putExtra("question", question);
				// 30002 is matched in onActivityResult to reload the list after an answer is
				// posted.
				startActivityForResult(intent, 30002);
			}
		}
	}

	@Override
	public void onStatus(String status, int code) {
		if(code == 0){
			Intent intent = new Intent(this, WriteAnswerActivity.class);
			intent.putExtra("question", question);
			startActivityForResult(intent, 30002);
		}
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 is the header view, so taps on it are ignored, and row positions are shifted
		// down by one to get adapter indexes.
		if (position == 0) {
			return;
		}
		Intent intent = new Intent(this, AnswerDetailActivity.class);
		BaseModel answer = adapter.getModel(position - 1);
		intent.putExtra("answer", answer);
		intent.putExtra("question", question);
		startActivity(intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK from the writer request triggers a full reload; any other result leaves
		// the list as it is.
		if(requestCode == 30002 && resultCode == RESULT_OK){
			refreshLayout.setRefreshing(true);
			refresh();
		}
	}

	// ------------------分页加载-------------------------
	@Override
	public void onRefresh() {
		refresh();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	public void loadNextPage() {
		// onScroll fires repeatedly, so this guard stops a second request while one is pending or
		// once the last page has arrived.
		if (loading || reachedEnd) {
			return;
		}
		loading = true;
		if (pageIndex > 0) {
			findViewById(R.id.loading).setVisibility(View.VISIBLE);
		}

		final int generation = loadGeneration;
		AnswerRemote.loadAnswers(question.objectId, pageSize, pageIndex, false, new AnswerRemote.ListCallback() {

			@Override
			public void onResult(List<BaseModel> result) {
				// A stale reply from before a refresh; returning here leaves loading, the spinner
				// and pageIndex to the newer request.
				if (generation != loadGeneration) {
					return;
				}
				refreshLayout.setRefreshing(false);
				loading = false;
				findViewById(R.id.loading).setVisibility(View.GONE);
				pageIndex++;
				// With pageSize 10, a reply of 10 rows clears reachedEnd so the next scroll loads
				// another page; 7 rows, or an empty or null reply, leaves it set and paging stops.
				reachedEnd = true;
				if (result != null && result.size() > 0) {
					if (result.size() == pageSize) {
						reachedEnd = false;
					}
					// pageIndex is 1 only for the first page after onCreate or a refresh, so old
					// rows are cleared just before the new ones are added, and only when the reply
					// has rows.
					if (pageIndex == 1) {
						adapter.clearItems();
					}
					emptyView.setVisibility(View.GONE);
					adapter.addItems(result);
					adapter.notifyDataSetChanged();

				} else {
					showEmpty();
				}

			}
		});
	}

	@Override
	public void onScroll(AbsListView list, int index, int count, int total) {
		// The total includes the header. When the last visible item is the final one, the next
		// page is requested, and the guard in loadNextPage filters out repeat calls.
		if (index + count >= total) {
			loadNextPage();
		}
	}

}
