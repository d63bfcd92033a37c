/*
 * Shows one comment with its replies, lets the user reply to it or to any reply, and lets the
 * comment's author delete it. onCreate reads the CommentModel from the "model" extra and builds a
 * list header from it. loadComments then pages replies in through
 * RemoteRepository.queryCommentReplies; the scroll listener and the query callback share the
 * loading, noMore and lastTime fields. Tapping the header or a reply stores the reply target as
 * the editor's tag, and the send branch of onClick reads that tag to build the new comment. A
 * successful delete returns the comment's objectId as the activity result.
 */
package com.quavatra.forum.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.answer.LoginGuard;
import com.quavatra.base.listener.DownloadCallback;
import com.quavatra.base.listener.StatusCallback;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.ImageDownloader;
import com.quavatra.base.util.ToastUtil;
import com.quavatra.base.util.UiUtil;
import com.quavatra.common.ImageHelper;
import com.quavatra.common.ImageUtils;
import com.quavatra.common.PermissionHelper;
import com.quavatra.common.UserInfoHelper;
import com.quavatra.forum.R;
import com.quavatra.forum.activity.user.UserMainPageActivity;
import com.quavatra.forum.adapter.CommentListAdapter;
import com.quavatra.forum.adapter.PostAdapter;
import com.quavatra.forum.data.ModelConverter;
import com.quavatra.forum.data.RemoteRepository;
import com.quavatra.forum.model.CommentModel;
import com.quavatra.forum.view.EmojiEditText;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class CommentDetailActivity extends BaseSwipeBackActivity implements
		View.OnClickListener, AbsListView.OnScrollListener,
		AdapterView.OnItemClickListener, StatusCallback,
		DownloadCallback {
	private CommentModel commentModel;
	private TextView titleView;
	private ListView listView;
	private ImageView backButton;
    private RelativeLayout adLayout;
	private View headerView;
	/**
	 * Paging state: loading blocks overlapping requests, and noMore stops requests once a short or
	 * empty page has come back.
	 */
	private boolean loading = false;
	private boolean noMore = false;
	/**
	 * Paging cursor holding the lastUpdateTime of the last reply shown. The value 0 means no page
	 * has arrived yet, so the next result replaces the adapter contents instead of appending to
	 * them.
	 */
	private long lastTime = 0;
	/**
	 * A page holding exactly this many items is taken to mean more may follow; any shorter page
	 * ends paging.
	 */
	private int pageSize = 10;
	private CommentListAdapter adapter;
	private EmojiEditText editText;
	private TextView sendButton;
	private ImageView iconView;
	private TextView nameView;
	private TextView actionButton;
	private TextView hintView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();
		// The caller must put a CommentModel under "model"; CommentToMeActivity does this when a
		// row is tapped.
		commentModel = (CommentModel) bundle.getParcelable("model");
		setContentView(R.layout.activity_comment_detail);
		initViews();
		bindListeners();
		updateTitle();
	}

	private void initViews() {
		titleView = (TextView) findViewById(R.id.tvTitle);
		backButton = (ImageView) findViewById(R.id.imgBack);
		listView = (ListView) findViewById(R.id.listView);
		editText = (EmojiEditText) findViewById(R.id.edittext);
		editText.setIsComment(true);
		sendButton = (TextView) editText.findViewById(R.id.send);
		headerView = getLayoutInflater().inflate(
				R.layout.comment_detail_adapter, null);
		headerView.findViewById(R.id.divider).setVisibility(View.VISIBLE);
		iconView = (ImageView) headerView.findViewById(R.id.icon);
		nameView = (TextView) headerView.findViewById(R.id.name);
		// The header shows the author as anonymous only when the comment author is also the post
		// author and that post is marked anonymous. A null author skips the check and shows as not
		// anonymous.
		boolean anon = false;
		if (commentModel.author != null) {
			if (commentModel.author.getObjectId().equals(
					commentModel.post.author.getObjectId())) {
				anon = commentModel.post.anonymous;
			}
		}
		bindUser(iconView, nameView, anon, commentModel.author);
		// The header occupies list position 0, so onItemClick shifts adapter positions by one.
		listView.addHeaderView(headerView);
		headerView.setBackgroundColor(Color.WHITE);
		listView.setAdapter(adapter = new CommentListAdapter());
        adLayout = (RelativeLayout) findViewById(R.id.layoutCommentAd);
        showCommentText();
        TextView textView = (TextView) headerView.findViewById(R.id.date);
		textView.setText(PostAdapter.formatRelativeTime(commentModel.lastUpdateTime));
		hintView = (TextView) headerView.findViewById(R.id.text);
		hintView.setVisibility(View.GONE);
		headerView.findViewById(R.id.divider).setVisibility(View.GONE);
		// replyCount is the reply count shown in the title; with zero replies nothing is fetched and
		// the hint invites the first reply.
		if (commentModel.replyCount == 0) {
			hintView.setText("抢先评论");
		} else {
			hintView.setText("全部评论");
			loadComments();
		}
		actionButton = (TextView) headerView.findViewById(R.id.commentCount);
		// Only the comment's own author gets the delete action and its click listener; for anyone
		// else the button is hidden.
		if (PermissionHelper.isCurrentUser(commentModel.author)) {
			actionButton.setText("删除");
			actionButton.setOnClickListener(this);
		} else {
			actionButton.setVisibility(View.GONE);
			actionButton.setText("回复");
		}
	}

    /**
     * Renders the comment content with inline images scaled to the screen width minus 40dp.
     * Passing this as the DownloadCallback lets onSuccess redraw the text once an image download
     * finishes.
     */
    private void showCommentText() {
        TextView contentText = (TextView) headerView
                .findViewById(R.id.comment);
        ImageUtils.renderImagesWithWidth(contentText, AppConfig.screenWidth - UiUtil.dpToPx(40.0F), commentModel.content, true, this);
    }

	private void bindListeners() {
		backButton.setOnClickListener(this);
		listView.setOnScrollListener(this);
		listView.setOnItemClickListener(this);
		sendButton.setOnClickListener(this);
		iconView.setOnClickListener(this);
		nameView.setOnClickListener(this);
	}

	private void updateTitle() {
		// The title is built from replyCount followed by a fixed label, and it is set only once,
		// from onCreate.
		titleView.setText(commentModel.replyCount + "回复");
	}

	@Override
	public void onClick(View v) {
		if (v == backButton) {
			finish();
		} else if (v == actionButton) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("是否删除评论?");
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							deleteComment();
						}
					});
			builder.show();
		} else if (v == sendButton) {
			// When requireLogin returns true the send stops here. This activity is passed as the
			// StatusCallback, and onStatus clicks send again when it receives status 0.
			if (LoginGuard.requireLogin(this, this)) {
				return;
			}
			// The target is the reply chosen in onItemClick, kept as the editor's tag; with no tag
			// it falls back to the top comment.
			CommentModel target = null;
			if (editText.getTag() != null) {
				target = (CommentModel) editText.getTag();
			} else {
				target = commentModel;
			}
			final CommentModel newComment = new CommentModel();
			newComment.anonymous = false;
			newComment.content = editText.getText().toString().trim();
			newComment.author = AVUser.getCurrentUser();
			// The sender's reply is marked anonymous under the same rule the header uses: the
			// sender is the post author and the post is anonymous.
			if (newComment.author.getObjectId().equals(
					commentModel.post.author.getObjectId())) {
				if (commentModel.post.anonymous) {
					newComment.anonymous = true;
				}
			}
			// replyTo names the author of the tapped reply, while replyId and post always point at
			// the top comment, so a reply to a reply stays in this thread.
			newComment.replyTo = target.author;
			newComment.lastUpdateTime = System.currentTimeMillis();
			// The new reply's replyId holds the parent comment's id, so queryCommentReplies can
			// find it under this comment.
			newComment.replyModel = "CommentModel";
			newComment.replyId = commentModel.objectId;
			newComment.post = commentModel.post;
			// On success the new reply is appended to the adapter locally without a reload, and
			// the editor is cleared. On failure nothing changes and the typed text stays in the
			// editor.
			RemoteRepository.saveComment(newComment, new SaveCallback() {

				@Override
				public void done(AVException e) {
					if (e == null) {
						ToastUtil.showShortToast("成功");
						adapter.addComment(newComment);
						adapter.notifyDataSetChanged();
						hintView.setText("全部评论");
						editText.exitEditMode(4, null);
						editText.setText("");
					}
				}
			});
		} else if (v == iconView || v == nameView) {
			AVUser user = commentModel.author;
			Intent intent = new Intent(this, UserMainPageActivity.class);
			intent.putExtra("user", user);
			v.getContext().startActivity(intent);
		}
	}

	/**
	 * Deletes by setting a "delete" field to 1 on the stored object, whose class name is
	 * CommentModel's simple name. On success the objectId is returned as the result so the opening
	 * screen can drop the row.
	 */
	public void deleteComment() {
		AVObject object = AVObject.createWithoutData(
				CommentModel.class.getSimpleName(), commentModel.objectId);
		object.put("delete", 1);
		object.saveInBackground(new SaveCallback() {

			@Override
			public void done(AVException e) {
				if (e == null) {
					ToastUtil.showShortToast("删除成功");
					Intent intent = new Intent();
					intent.putExtra("objectId", commentModel.objectId);
					setResult(RESULT_OK, intent);
					finish();
				} else {
					ToastUtil.showShortToast("删除失败：" + e.getMessage());
				}
			}
		});
	}

	/**
	 * When anon is true it shows the default icon and a fixed label. Otherwise it loads the avatar
	 * through ImageLoader and shows the nickname, using the app name as the fallback text.
	 */
	public void bindUser(ImageView icon, TextView name, boolean anon,
			AVUser user) {
		if (anon) {
			icon.setImageResource(R.drawable.default_user_icon);
			name.setText("匿名楼主");
		} else {
			String imageUrl = UserInfoHelper.getInstance().getAvatarUrl(user);
			ImageLoader.getInstance().displayImage(imageUrl, icon,
					ImageHelper.avatarOptions());
			name.setText(UserInfoHelper.getInstance().getNickname(user,
					getResources().getString(R.string.app_name)));
		}
	}

	/**
	 * Worked example with pageSize 10: a result of 10 items leaves noMore false. A result of 7, an
	 * empty result or a null result (which includes an error) sets noMore true, so later scrolls
	 * stop fetching.
	 */
	public void loadComments() {
		if (loading || noMore) {
			return;
		}
		loading = true;
		// The footer spinner appears only for pages after the first.
		if (lastTime > 0) {
			findViewById(R.id.loading).setVisibility(View.VISIBLE);
		}
		RemoteRepository.queryCommentReplies(pageSize, lastTime, commentModel,
				new RemoteRepository.ResultCallback<CommentModel>() {

					@Override
					public void onResult(List<CommentModel> list,
							AVException exception) {
						loading = false;
						findViewById(R.id.loading).setVisibility(View.GONE);
						noMore = true;
						if (list != null && list.size() > 0) {
							if (list.size() == pageSize) {
								noMore = false;
							}
							if (lastTime == 0) {
								adapter.clear();
							}
							adapter.addComments(list);
							// The next cursor is taken from the adapter's last item, which is the
							// last reply shown.
							lastTime = adapter.getComment(adapter.getCount() - 1).lastUpdateTime;
							adapter.notifyDataSetChanged();
						}
					}
				});
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// This fires on every scroll event that reaches the list end, so the loading and noMore
		// guard in loadComments is what keeps it to one request at a time.
		if (firstVisibleItem + visibleItemCount >= totalItemCount) {
			loadComments();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 is the header, so tapping it targets the top comment; any other row maps to
		// adapter index position - 1.
		if (position == 0) {
			String name = UserInfoHelper.getInstance().getNickname(commentModel.author,
					getResources().getString(R.string.app_name));
			editText.setTag(commentModel);
			editText.showEditor();
			editText.getEditText().setHint("回复" + name);
			return;
		}
		CommentModel target = adapter.getComment(position - 1);
		String name = UserInfoHelper.getInstance().getNickname(target.author,
					getResources().getString(R.string.app_name));
		editText.setTag(target);
		editText.showEditor();
		editText.getEditText().setHint("回复" + name);
	}

	@Override
	public void onSuccess(ImageDownloader downloader, Object object) {
		// Re-renders only when the comment's extracted image URLs contain none with "http". If any
		// URL does, the method returns without redrawing, and a null list also does nothing.
		List<String> urls = ModelConverter.extractImageUrls(commentModel.content);
		if (urls != null) {
			for (int i = 0; i < urls.size(); i ++) {
				String url = urls.get(i);
				if (url.contains("http")) {
					return;
				}
			}
			// The redraw is posted to the UI thread because showCommentText updates a view.
			runOnUiThread(new Runnable() {
				public void run() {
					showCommentText();
				}
			});
		}
	}

	@Override
	public void onError(ImageDownloader downloader, Exception e) {

	}

	@Override
	public void onStatus(String action, int status) {
		// Status 0 sends the pending reply again by clicking the send button.
		if (status == 0) {
			sendButton.callOnClick();
		}
	}
}
