/*
 * Displays a single forum post with its title, rich content, optional poll and a paged comment
 * list, and handles saving, deleting and replying. onCreate reads the post from the launching
 * intent, renders the content into image spans, and builds a fullscreen image viewer from those
 * spans. It then binds the poll and author and starts the first comment page. Scrolling loads
 * further pages and fades a compact author bar in or out. Local database records remember that the
 * post was read and which poll option was chosen, and remote objects track favourites and soft
 * deletion.
 */
package com.quavatra.forum.activity;

import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.DeleteCallback;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.answer.LoginGuard;
import com.quavatra.base.BaseApplication;
import com.quavatra.base.db.DbUtils;
import com.quavatra.base.listener.DownloadCallback;
import com.quavatra.base.listener.ProgressCallback2;
import com.quavatra.base.listener.StatusCallback;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.DrawableUtils;
import com.quavatra.base.util.ImageDownloader;
import com.quavatra.base.util.ToastUtil;
import com.quavatra.base.util.UiUtil;
import com.quavatra.common.ImageHelper;
import com.quavatra.common.ImageUtils;
import com.quavatra.common.PermissionHelper;
import com.quavatra.common.UserInfoHelper;
import com.quavatra.forum.R;
import com.quavatra.forum.adapter.CommentAdapter;
import com.quavatra.forum.adapter.PostAdapter;
import com.quavatra.forum.activity.user.UserMainPageActivity;
import com.quavatra.forum.cache2.ImageSpanBuilder;
import com.quavatra.forum.data.ModelConverter;
import com.quavatra.forum.data.RemoteRepository;
import com.quavatra.forum.db.ReadRecord;
import com.quavatra.forum.db.VoteRecord;
import com.quavatra.forum.model.CommentModel;
import com.quavatra.forum.model.PostModel;
import com.quavatra.forum.model.VoteModel;
import com.quavatra.forum.span.ClickableImageSpan;
import com.quavatra.forum.span.ClickableImageSpan.OnSpanClickListener;
import com.quavatra.forum.span.SpanClickMovement;
import com.quavatra.forum.view.EmojiEditText;
import com.quavatra.forum.view.MyScrollLayout;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Besides handling view clicks and comment row clicks, the activity is passed to LoginGuard and to
 * the span builder as a listener. onStatus resumes a comment after login, and onSuccess re-renders
 * content once images are local.
 */
public class PostDetailActivity extends BaseSwipeBackActivity implements OnClickListener, OnItemClickListener,
		StatusCallback, DownloadCallback {
	/**
	 * Parcelable post from the "post" intent extra. Nearly every method reads it, and it is
	 * updated in place when comments or votes change.
	 */
	private PostModel post;

	/**
	 * 图片大图
	 */
	private RelativeLayout imageViewerLayout;
	/**
	 * One page per clickable image span, in span order, so a page index is also a span index.
	 */
	private MyScrollLayout imageScrollLayout;
	private TextView pageIndicator;
	/**
	 * Rebuilt on every renderContent call by setupImageViewer.
	 */
	private Dialog fullscreenDialog;

	private TextView usernameView, contentView, titleView;
	private LinearLayout voteLayout;
	private ListView listView;
	private ImageView userIcon;
	private RelativeLayout topLayout;
	private RelativeLayout adLayout;
	private CommentAdapter adapter;

	private ImageView backButton, saveButton, replyButton;
	/**
	 * objectId of this user's remote favourite record for the post. null means not saved;
	 * updateSaveIcon picks the icon from it.
	 */
	private String saveObjectId;

	private TextView sendView;

	private EmojiEditText editText;

	private TextView deleteButton;

	/**
	 * Marker placed on topLayout while its fade-out runs, so repeated scroll events do not restart
	 * the animation.
	 */
	private Object hiddenTag = new Object();

	/**
	 * Option rows created by the not-yet-voted branch of bindVotes; the vote listener recolours
	 * them.
	 */
	private ArrayList<View> voteViews = new ArrayList<View>();

	/**
	 * Index of the selected poll option; -1 until the user taps an option row.
	 */
	private int chosenVote = -1;

	/**
	 * Comment sort passed to queryPostComments: 0 default, 1 newest, 2 hot, as set in
	 * showOrderDialog.
	 */
	private int orderType = 0;

	private TextView orderText;
	private ImageView orderIcon;
	/**
	 * Pixel scroll of the list, captured while only the header is on screen. The reply button uses
	 * it to restore that position.
	 */
	private int scrollOffset;

	/**
	 * Last action that needed login ("save" or "comment"). onStatus opens the comment writer only
	 * when it is not "report".
	 */
	private String action = "";

	/**
	 * Shared by the submit button and the option rows built in bindVotes. A TextView click submits
	 * the vote; any other view is treated as an option row whose tag holds its index.
	 */
	private OnClickListener voteClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v instanceof TextView) {
				// Submitting with nothing selected does nothing.
				if (chosenVote == -1) {
					return;
				}
				final VoteModel voteModel = post.votes.get(chosenVote);
				RemoteRepository.incrementVote(voteModel, new SaveCallback() {

					@Override
					public void done(AVException arg0) {
						if (arg0 == null) {
							// The count is raised locally after the server increment succeeds. A
							// VoteRecord keyed by the post's objectId is then stored, so bindVotes
							// switches to the results view.
							voteModel.value = voteModel.value + 1;
							// 写数据库指示该问题已经被投票
							VoteRecord record = new VoteRecord();
							// 问题的uuid
							record.uuid = post.objectId;
							// Stored index lets the results view put the check mark on this
							// option.
							record.index = chosenVote;
							HashMap<String, Object> whereMap = new HashMap<String, Object>();
							whereMap.put("uuid", record.uuid);
							DbUtils.create(record);
							// Rebuilds the poll section, which now finds the record and shows
							// percentages.
							bindVotes();
							// Returns the post with its updated count so the caller can refresh
							// its copy.
							Intent intent = new Intent();
							intent.putExtra("post", post);
							setResult(RESULT_OK, intent);
						}
					}
				});
			} else {
				// Tag is the option index set in bindVotes. The loop highlights that row and greys
				// all the others.
				chosenVote = (Integer) v.getTag();
				for (int i = 0; i < voteViews.size(); i++) {
					TextView contentView = (TextView) voteViews.get(i).findViewById(R.id.content);
					View chooseView = voteViews.get(i).findViewById(R.id.choose);
					if (i == chosenVote) {
						contentView.setTextColor(getResources().getColor(R.color.title_bg_color));
						chooseView.setBackgroundResource(R.drawable.vote_choose);
					} else {
						contentView.setTextColor(Color.DKGRAY);
						chooseView.setBackgroundResource(R.drawable.vote_unchoose);
					}
				}
			}

		}
	};

	/**
	 * The two flags and lastDate form the paging state of loadComments. lastDate null means the
	 * next page is the first one.
	 */
	private boolean loadingComments = false;
	private boolean noMoreComments = false;
	private Date lastDate = null;
	private int pageSize = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The post must be present in the extras; everything below dereferences it.
		post = getIntent().getExtras().getParcelable("post");
		setContentView(R.layout.activity_post_detail);

		backButton = (ImageView) findViewById(R.id.imgBack);
		backButton.setOnClickListener(this);
		orderText = (TextView) findViewById(R.id.order);
		orderIcon = (ImageView) findViewById(R.id.orderImg);
		orderText.setOnClickListener(this);
		orderIcon.setOnClickListener(this);
		listView = (ListView) findViewById(R.id.scrollView);
		// The header holding the post body is the list's position 0, so comment positions are
		// shifted by one. onItemClick and the reply jump rely on this.
		View header = getLayoutInflater().inflate(R.layout.post_detail_content_header, null);
		// The header is added before setAdapter, which older ListView versions require.
		listView.addHeaderView(header);
		bindAuthorHeader(header);
		listView.setAdapter(adapter = new CommentAdapter());
		listView.setOnItemClickListener(this);
		userIcon = (ImageView) findViewById(R.id.user_icon);
		usernameView = (TextView) findViewById(R.id.username);
		topLayout = (RelativeLayout) findViewById(R.id.top_layout);
		userIcon.setOnClickListener(this);
		usernameView.setOnClickListener(this);
		topLayout.setOnClickListener(this);

		voteLayout = (LinearLayout) findViewById(R.id.voteLayout);
		titleView = (TextView) findViewById(R.id.title_question);
		contentView = (TextView) findViewById(R.id.content);
		ImageUtils.renderImages(titleView, post.title, true, null);
		
		
		// Needs contentView assigned above. It also builds the image viewer.
		renderContent();

		saveButton = (ImageView) findViewById(R.id.save);
		saveButton.setOnClickListener(this);
		// Stays hidden here; only its icon is updated later by updateSaveIcon.
		saveButton.setVisibility(View.INVISIBLE);
		replyButton = (ImageView) findViewById(R.id.reply);
		replyButton.setOnClickListener(this);
		editText = (EmojiEditText) findViewById(R.id.edittext);
		editText.findViewById(R.id.text).setOnClickListener(this);
		// The inner edit field is hidden. Tapping the R.id.text view opens WriteCommentActivity
		// instead.
		editText.getEditText().setVisibility(View.GONE);
		sendView = (TextView) editText.findViewById(R.id.send);
		sendView.setOnClickListener(this);
		deleteButton = (TextView) findViewById(R.id.delete);

		// setupDetails installs the scroll listener, which may also call loadComments. The loading
		// flag prevents a second request while the first is running.
		setupDetails();
		loadComments();

		// 将问题写值到本地数据库，标志已经被读过了
		ReadRecord record = new ReadRecord();
		// 问题的uuid
		record.uuid = post.objectId;
		// A ReadRecord keyed by the post's objectId is created each time the post is opened.
		HashMap<String, Object> whereMap = new HashMap<String, Object>();
		whereMap.put("uuid", record.uuid);
		DbUtils.create(record);

		MobclickAgent.onEvent(this, "post_detail");

		// Runs only when a user is signed in, and refreshes that user's data from the server in
		// the background.
		if (AVUser.getCurrentUser() != null) {
			AVUser.getCurrentUser().fetchInBackground(new GetCallback<AVObject>() {

				@Override
				public void done(AVObject object, AVException arg1) {

				}
			});
		}
		adLayout = (RelativeLayout) findViewById(R.id.layoutAd);
	}

	/**
	 * Turns post.content into a SpannableString with clickable images, shows it, and rebuilds the
	 * viewer. It is called again when the viewer closes and when downloads finish.
	 */
	private void renderContent() {

		// 只渲染内容
		post.content = post.content.replaceAll("local:", "file:");
		SpannableString span = ImageSpanBuilder.buildSpannable(contentView, AppConfig.screenWidth, post.content,
				new OnSpanClickListener() {

					@Override
					public void onClick(int index) {
						// Opens the viewer on the tapped image. The indicator is 1-based, so index
						// 0 of 3 images shows "1/3".
						imageScrollLayout.setScreen(index);
						pageIndicator.setText(imageScrollLayout.getCurrentScreen() + 1 + "/"
								+ imageScrollLayout.getChildCount());
						fullscreenDialog.show();
						// The window attributes and content view are applied after show(), making
						// the dialog full screen.
						WindowManager.LayoutParams params = fullscreenDialog.getWindow().getAttributes();
						params.gravity = Gravity.BOTTOM;
						params.width = WindowManager.LayoutParams.MATCH_PARENT;
						params.height = WindowManager.LayoutParams.MATCH_PARENT;
						fullscreenDialog.onWindowAttributesChanged(params);
						fullscreenDialog.setContentView(imageViewerLayout);
					}
				}, this);

		contentView.setText(span);
		contentView.setMovementMethod(SpanClickMovement.getInstance());

		// The viewer pages come from this same span, so tapping image n opens page n.
		setupImageViewer(span);
	}

	/**
	 * Builds a full-screen dialog: a black pager of images with a save button at bottom right, a
	 * back button at top left and a page indicator at bottom left.
	 */
	private void setupImageViewer(SpannableString span) {
		fullscreenDialog = new Dialog(this, R.style.FullHeightDialog);
		fullscreenDialog.setCanceledOnTouchOutside(true);
		imageViewerLayout = new RelativeLayout(this);
		imageScrollLayout = new MyScrollLayout(this);
		imageViewerLayout.addView(imageScrollLayout);
		imageScrollLayout.setBackgroundColor(Color.BLACK);
		// 右下角保存按钮
		TextView saveView = new TextView(this);
		saveView.setText("保存");
		saveView.setTextColor(Color.WHITE);
		saveView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		int padding = UiUtil.dpToPx(10);
		saveView.setPadding(padding, padding / 3, padding, padding / 3);
		saveView.setBackgroundResource(R.drawable.bg_gray_corner_solid);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		params.setMargins(0, 0, padding * 2, padding * 2);
		imageViewerLayout.addView(saveView, params);
		saveView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reads the span currently shown rather than the one passed in, so the page index
				// matches the displayed images.
				SpannableString span = (SpannableString) contentView.getText();
				ClickableImageSpan[] images = span.getSpans(0, span.length(), ClickableImageSpan.class);
				// The file name is the current time in milliseconds, which keeps each save
				// distinct.
				String localPath = saveImage((BitmapDrawable) images[imageScrollLayout.getCurrentScreen()]
						.getDrawable(), System.currentTimeMillis() + ".png");
				ToastUtil.showShortToast("图片已经保存至：" + localPath);
			}
		});

		// 左上角返回按钮
		ImageView backView = new ImageView(this);
		backView.setImageResource(R.drawable.back);

		params = new RelativeLayout.LayoutParams(UiUtil.dpToPx(30), UiUtil.dpToPx(30));
		params.setMargins(padding * 2, padding * 2, 0, 0);
		imageViewerLayout.addView(backView, params);
		backView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				fullscreenDialog.dismiss();
			}
		});
		// 页码指示器
		pageIndicator = new TextView(this);

		pageIndicator.setTextColor(Color.WHITE);
		pageIndicator.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		padding = UiUtil.dpToPx(10);
		pageIndicator.setPadding(padding, padding / 3, padding, padding / 3);
		pageIndicator.setBackgroundResource(R.drawable.bg_gray_corner_solid);
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		params.setMargins(padding * 2, 0, 0, padding * 2);
		imageViewerLayout.addView(pageIndicator, params);

		imageScrollLayout.setOnPageChangeListener(new ProgressCallback2() {

			@Override
			public void onProgress(int index) {
				// Keeps the indicator in step with swipes; index is 0-based, hence +1.
				pageIndicator.setText(index + 1 + "/" + imageScrollLayout.getChildCount());
			}
		});

		fullscreenDialog.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// Closing the viewer re-renders the content, which also builds a new dialog and
				// page set.
				renderContent();
			}
		});
		ClickableImageSpan[] images = span.getSpans(0, span.length(), ClickableImageSpan.class);
		for (int i = 0; i < images.length; i++) {
			ImageView view = createImageView(images[i]);
			RelativeLayout parent = new RelativeLayout(this);
			parent.addView(view);
			imageScrollLayout.addView(parent);
			// Tapping anywhere on a page closes the viewer.
			parent.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					fullscreenDialog.dismiss();
				}
			});
		}
	}

	/**
	 * Writes the drawable's bitmap to a file, asks the media scanner to index it, and returns the
	 * absolute path. Returns null if creating or writing the file throws IOException.
	 */
	private String saveImage(BitmapDrawable bd, String name) {
		FileOutputStream outputStream;
		File dir = new File(ImageSpanBuilder.diarySavePath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		Bitmap bitmap = bd.getBitmap();

		// The name is appended without a separator, so diarySavePath has to end with one.
		File file = new File(ImageSpanBuilder.diarySavePath + name);
		try {
			file.createNewFile();
			outputStream = new FileOutputStream(file);

			// Compressed as JPEG at quality 50.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 50, outputStream);
			outputStream.flush();
			outputStream.close();
			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			intent.setData(Uri.fromFile(file));
			sendBroadcast(intent);
			return file.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Shows the span's own drawable object full size, scaled to fit the page.
	 */
	private ImageView createImageView(ImageSpan is) {
		ImageView view = new ImageView(this);
		view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		view.setScaleType(ScaleType.FIT_CENTER);
		view.setImageDrawable(is.getDrawable());
		return view;
	}

	/**
	 * When the post belongs to a forum, shows the forum name and links the top row to that forum's
	 * post list. Otherwise it hides the row.
	 */
	private void bindAuthorHeader(View header) {
		if (post != null && post.forum != null) {
			((TextView) header.findViewById(R.id.from)).setText(post.forum.name);
			header.findViewById(R.id.top).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					Intent i = new Intent(PostDetailActivity.this, PostListActivity.class);
					i.putExtra("forum", post.forum);
					startActivity(i);
				}
			});
			return;
		}
		header.findViewById(R.id.top).setVisibility(View.GONE);
	}

	/**
	 * Binds everything that depends on the post's state: delete visibility, favourite state, poll,
	 * author, the scroll behaviour and the date and count labels.
	 */
	private void setupDetails() {
		deleteButton.setOnClickListener(this);
		// The listener is always set, but the button only becomes visible for the post's author.
		if (PermissionHelper.isCurrentUser(post.author)) {
			deleteButton.setVisibility(View.VISIBLE);
		}

		loadSaveState();

		// Votes are shown only for posts with hasVote set and a non-empty vote list. Otherwise
		// the section is hidden.
		if (post.hasVote && post.votes != null && post.votes.size() > 0) {
			bindVotes();
		} else {
			voteLayout.setVisibility(View.GONE);
		}
		bindAuthor();

		listView.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Triggers the next page once the last visible item reaches the end of the list.
				// loadComments ignores calls while loading or when all pages are in.
				int lastItemIndex = firstVisibleItem + visibleItemCount;
				if (lastItemIndex >= totalItemCount) {
					loadComments();
				}
				// A sum of 1 or less means only the header row is visible, so the offset can be
				// measured from it.
				if (lastItemIndex <= 1) {
					scrollOffset = getScrollOffset();
				}
				int pos[] = new int[2];
				int pos1[] = new int[2];
				userIcon.getLocationOnScreen(pos);
				listView.getLocationOnScreen(pos1);
				// Treats the author icon as scrolled away once its top plus 30dp (converted to
				// pixels) is above the list's top edge. The compact top bar then fades in;
				// otherwise it fades out.
				pos[1] += UiUtil.dpToPx(30);
				if (pos[1] < pos1[1]) {
					if (topLayout.getVisibility() == View.GONE) {
						topLayout.setVisibility(View.VISIBLE);
						AlphaAnimation aa = new AlphaAnimation(0.0f, 1.0f);
						aa.setDuration(200);
						topLayout.startAnimation(aa);
					}
				} else {
					// A null tag means no fade-out is running. The tag is set now and cleared when
					// the animation ends, after the bar is gone.
					if (topLayout.getVisibility() == View.VISIBLE && topLayout.getTag() == null) {
						AlphaAnimation aa = new AlphaAnimation(1.0f, 0.0f);
						aa.setDuration(200);
						topLayout.startAnimation(aa);
						topLayout.setTag(hiddenTag);
						aa.setAnimationListener(new AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								topLayout.setVisibility(View.GONE);
								topLayout.setTag(null);
							}
						});
					}
				}
			}
		});
		TextView dateView = (TextView) findViewById(R.id.date);
		TextView countView = (TextView) findViewById(R.id.commentCount);
		dateView.setText(PostAdapter.formatRelativeTime(post.lastUpdateTime));
		// upCount is used as the comment count here, in the reply badge and in onActivityResult.
		countView.setText("" + post.upCount);
		TextView replyCount = (TextView) editText.findViewById(R.id.replyCount);
		if (post.upCount == 0) {
			replyCount.setVisibility(View.GONE);
		} else {
			replyCount.setVisibility(View.VISIBLE);
			replyCount.setText(post.upCount + "");
		}

	}

	/**
	 * Estimates how far the list has scrolled in pixels, assuming rows as tall as the first
	 * visible one. For example, first position 0 with top -120 gives 120.
	 */
	public int getScrollOffset() {
		View c = listView.getChildAt(0);
		if (c == null)
			return 0;
		int firstVisiblePosition = listView.getFirstVisiblePosition();
		return -c.getTop() + firstVisiblePosition * c.getHeight();
	}

	/**
	 * 绑定回答者信息
	 */
	public void bindAuthor() {
		// Fills both the in-header author row and the compact top bar with the same avatar and
		// name.
		ImageView topIcon = (ImageView) findViewById(R.id.topicon);
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		// Posts with anonymous set show a default avatar and an anonymous name. Tapping the author
		// does nothing for them.
		if (post.anonymous) {
			userIcon.setImageResource(UserInfoHelper.getInstance().getDefaultAvatarRes());
			usernameView.setText("匿名");

			topIcon.setImageResource(UserInfoHelper.getInstance().getDefaultAvatarRes());
			tvTitle.setText("匿名");
		} else {

			String iconUrl = UserInfoHelper.getInstance().getAvatarUrl(post.author);
			ImageLoader.getInstance().displayImage(iconUrl, userIcon, ImageHelper.avatarOptions());

			String username = UserInfoHelper.getInstance().getNickname(post.author, getResources().getString(R.string.app_name));
			usernameView.setText(username);

			ImageLoader.getInstance().displayImage(iconUrl, topIcon, ImageHelper.avatarOptions());
			tvTitle.setText(username);
		}

	}

	@Override
	public void onClick(View v) {
		// Single dispatcher for every view this activity registered as a click listener.
		if (v == backButton) {
			onBackPressed();
		} else if (v == deleteButton) {
			Builder alertDialog = new Builder(this);
			alertDialog.setMessage("是否删除?");
			alertDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			alertDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					deletePost();

				}
			});
			alertDialog.show();

		} else if (v == saveButton) {
			// Recorded before the login check so the pending action is known if login is required.
			action = "save";
			// A true return ends the click, for example when login is still needed.
			if (LoginGuard.requireLogin(this, null)) {
				return;
			}

			if (UserInfoHelper.getInstance().showForbiddenDialog(this)) {
				return;
			}

			// Toggles the favourite. With no record it creates one; otherwise it deletes the known
			// record. The icon is refreshed after either outcome, including failure.
			if (saveObjectId == null) {
				final AVObject saveObject = new AVObject("ForumSaveModel");
				saveObject.put("modelName", PostModel.class.getSimpleName());
				saveObject.put("saveId", post.objectId);
				saveObject.put("user", AVUser.getCurrentUser());
				saveObject.saveInBackground(new SaveCallback() {

					@Override
					public void done(AVException e) {
						if (e == null) {
							saveObjectId = saveObject.getObjectId();
						} else {
							ToastUtil.showShortToast("收藏失败：" + e.getMessage());
						}
						updateSaveIcon();

					}
				});
			} else {
				AVObject saveObject = AVObject.createWithoutData("ForumSaveModel", saveObjectId);
				saveObject.deleteInBackground(new DeleteCallback() {

					@Override
					public void done(AVException e) {
						if (e == null) {
							saveObjectId = null;
						} else {
							ToastUtil.showShortToast("取消收藏失败：" + e.getMessage());
						}
						updateSaveIcon();
					}
				});
			}
		} else if (v == replyButton) {
			// Sends a cancel event so any touch the list is tracking is ended before the jump.
			listView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
					MotionEvent.ACTION_CANCEL, 0, 0, 0));
			// Header off screen: scroll back so the header sits at the saved offset. Header
			// visible: jump to position 1, the first comment.
			if (listView.getFirstVisiblePosition() > 0) {
				listView.setSelectionFromTop(0, -scrollOffset);
			} else {
				listView.setSelection(1);
			}
		} else if (v == sendView) {

		} else if (v == editText.findViewById(R.id.text)) {
			action = "comment";
			// Passes this activity as the StatusCallback, so onStatus can continue to the comment
			// writer.
			if (LoginGuard.requireLogin(this, this)) {
				return;
			}

			if (UserInfoHelper.getInstance().showForbiddenDialog(this)) {
				return;
			}

			Intent iComment = new Intent();
			iComment.setClass(this, WriteCommentActivity.class);
			iComment.putExtra("post", post);
			// Request code 20003 returns a new comment to onActivityResult.
			startActivityForResult(iComment, 20003);
		} else if (v == orderText || v == orderIcon) {
			showOrderDialog();
		} else if (v == userIcon || v == usernameView || v == topLayout) {
			// Anonymous authors have no profile page to open.
			if (post.anonymous) {
				return;
			}
			AVUser user = post.author;
			Intent intent = new Intent();
			intent.setClass(v.getContext(), UserMainPageActivity.class);
			intent.putExtra("user", user);
			v.getContext().startActivity(intent);
		}
	}

	/**
	 * Small dialog near the top-right corner for choosing the comment order. Any choice resets
	 * paging and reloads from the first page.
	 */
	private void showOrderDialog() {
		final Dialog orderDialog = new Dialog(this, R.style.FullHeightDialog);
		orderDialog.setCanceledOnTouchOutside(true);
		View inflate = getLayoutInflater().inflate(R.layout.post_detail_order, null);
		orderDialog.setContentView(inflate);
		WindowManager.LayoutParams params = orderDialog.getWindow().getAttributes();
		params.gravity = Gravity.RIGHT | Gravity.TOP;
		params.x = UiUtil.dpToPx(5);
		params.y = UiUtil.dpToPx(40);
		params.width = UiUtil.dpToPx(100);
		params.height = UiUtil.dpToPx(150);
		orderDialog.onWindowAttributesChanged(params);

		final TextView hotView = (TextView) inflate.findViewById(R.id.hot);
		final TextView newView = (TextView) inflate.findViewById(R.id.neworder);
		TextView defaultView = (TextView) inflate.findViewById(R.id.defaultOrder);
		OnClickListener onClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v == hotView) {
					orderType = 2;
				} else if (v == newView) {
					orderType = 1;
				} else {
					orderType = 0;
				}
				orderDialog.dismiss();
				// Clearing lastDate makes loadComments treat the next result as a first page and
				// empty the adapter.
				lastDate = null;
				noMoreComments = false;
				loadComments();
			}
		};
		hotView.setOnClickListener(onClickListener);
		newView.setOnClickListener(onClickListener);
		defaultView.setOnClickListener(onClickListener);

		orderDialog.show();
	}

	/**
	 * Soft-deletes the post by setting its "delete" field to 1. On success it returns result code
	 * 10000 and closes; on failure it shows the error.
	 */
	public void deletePost() {
		AVObject post1 = AVObject.createWithoutData(PostModel.class.getSimpleName(), post.objectId);
		post1.put("delete", 1);
		post1.saveInBackground(new SaveCallback() {

			@Override
			public void done(AVException e) {
				if (e == null) {
					ToastUtil.showShortToast("删除成功");
					setResult(10000);
					finish();
				} else {
					ToastUtil.showShortToast("删除失败：" + e.getMessage());
				}
			}
		});
	}

	/**
	 * 将按键事件交给评论输入框处理
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Lets the comment input leave edit mode before the normal key handling runs.
		editText.exitEditMode(keyCode, event);
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * 读取收藏列表，获取自己对此问题的收藏状态
	 */
	private void loadSaveState() {
		// Finds this user's favourite records for the post.
		AVQuery query = new AVQuery<AVObject>("ForumSaveModel");
		query.whereEqualTo("modelName", PostModel.class.getSimpleName());
		query.whereEqualTo("saveId", post.objectId);
		query.whereEqualTo("user", AVUser.getCurrentUser());
		query.findInBackground(new FindCallback<AVObject>() {

			@Override
			public void done(List<AVObject> objects, AVException e) {
				if (e == null && objects.size() > 0) {
					// Keeps the first match and deletes any extra copies, so at most one record
					// stays tied to saveObjectId.
					saveObjectId = objects.get(0).getObjectId();
					for (int i = 1; i < objects.size(); i++) {
						objects.get(i).deleteInBackground();
					}
				}
				// Runs even on error or with no match, which leaves the not-saved icon.
				updateSaveIcon();
			}
		});
	}

	private void updateSaveIcon() {
		if (TextUtils.isEmpty(saveObjectId)) {
			saveButton.setImageResource(R.drawable.forum_post_not_save);
		} else {
			saveButton.setImageResource(R.drawable.forum_post_save);
		}
	}

	/**
	 * 下载评论数据
	 */
	public void loadComments() {
		// Drops the call while a page is in flight or after a short page marked the end.
		if (loadingComments || noMoreComments) {
			return;
		}
		loadingComments = true;
		// The footer spinner shows only for later pages, not the first load.
		if (lastDate != null) {
			findViewById(R.id.loading).setVisibility(View.VISIBLE);
		}
		// Paging uses the adapter's current count as skip, plus lastDate, the creation time of the
		// last row received.
		RemoteRepository.queryPostComments(pageSize, adapter.getCount(), orderType, lastDate, post,
				new RemoteRepository.ResultCallback<CommentModel>() {

					@Override
					public void onResult(List<CommentModel> data, AVException e) {
						loadingComments = false;
						findViewById(R.id.loading).setVisibility(View.GONE);
						// The end is assumed unless a full page arrives. With pageSize 10, a reply
						// of 7 rows ends paging, while 10 rows allows another request.
						noMoreComments = true;
						if (data != null && data.size() > 0) {
							if (data.size() == pageSize) {
								noMoreComments = false;
							}
							// 被禁言的用户过滤掉
							ArrayList<CommentModel> dataTemp = new ArrayList<CommentModel>();
							for (int i = 0; i < data.size(); i++) {
								CommentModel comment = data.get(i);
								// Comments whose author has "forbidden" set are left out. Comments
								// without an author are kept.
								if (comment.author == null || !comment.author.getBoolean("forbidden")) {
									dataTemp.add(comment);
								}
							}
							// 从头加载时先清空原有评论
							if (lastDate == null) {
								adapter.clearComments();
							}
							// Taken from the unfiltered data, so the cursor advances even if the
							// last row was dropped.
							lastDate = data.get(data.size() - 1).createdAt;
							adapter.addComments(dataTemp);
							adapter.notifyDataSetChanged();

						}
					}
				});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 is the post header, so comment i sits at list position i + 1.
		if (position < 1) {
			return;
		}
		CommentModel comment = adapter.getComment(position - 1);
		Intent intent = new Intent(this, CommentDetailActivity.class);
		intent.putExtra("model", comment);
		// Request code 20002 returns the objectId of a comment to remove.
		startActivityForResult(intent, 20002);
	}

	/**
	 * 绑定投票Views
	 */
	private void bindVotes() {
		// Rebuilds the poll section from scratch. A stored VoteRecord selects the results view;
		// without one, the selectable options are shown.
		voteLayout.removeAllViews();
		voteLayout.setVisibility(View.VISIBLE);

		VoteRecord record = findVoteRecord(post.objectId);

		if (record != null) {
			// /// 问题已经投过票
			// 统计投票的总人数
			int voteCount = 0;
			for (int i = 0; i < post.votes.size(); i++) {
				voteCount += post.votes.get(i).value;
			}
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(UiUtil.dpToPx(20), 0, 0, 0);

			TextView voteCountView = new TextView(this);
			voteCountView.setPadding(0, UiUtil.dpToPx(10), 0, UiUtil.dpToPx(10));
			voteCountView.setTextColor(Color.DKGRAY);
			voteCountView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			voteCountView.setText("共" + voteCount + "人参与投票");
			voteLayout.addView(voteCountView, params);
			for (int i = 0; i < post.votes.size(); i++) {
				View itemView = getLayoutInflater().inflate(R.layout.voted_item, null);
				LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
						UiUtil.dpToPx(50));
				voteLayout.addView(itemView, params1);
				TextView contentView = (TextView) itemView.findViewById(R.id.content);
				contentView.setText(post.votes.get(i).content);
				ProgressBar progressBar = ((ProgressBar) itemView.findViewById(R.id.progressBar));
				// Integer percentages: values 3 and 1 give a total of 4, so 75% and 25%.
				progressBar.setProgress(post.votes.get(i).value * 100 / voteCount);
				View goutView = itemView.findViewById(R.id.gou);
				// Only the option recorded as chosen keeps its check mark.
				if (record.index != i) {
					goutView.setVisibility(View.INVISIBLE);
				}
				TextView percentView = (TextView) itemView.findViewById(R.id.percent);
				percentView.setText(post.votes.get(i).value * 100 / voteCount + "%");
			}
		} else {
			// /// 问题还未投过票
			voteLayout.setVisibility(View.VISIBLE);
			for (int i = 0; i < post.votes.size(); i++) {
				View language = getLayoutInflater().inflate(R.layout.vote_item, null);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
						UiUtil.dpToPx(50));
				voteLayout.addView(language, params);
				TextView contentView = (TextView) language.findViewById(R.id.content);
				contentView.setText(post.votes.get(i).content);
				language.setBackgroundDrawable(DrawableUtils.createStateDrawable(new ColorDrawable(
						Color.TRANSPARENT), new ColorDrawable(getResources().getColor(
						R.color.light_title_bg_color))));
				language.setOnClickListener(voteClickListener);
				// The tag is the option index that voteClickListener reads back.
				language.setTag(i);
				voteViews.add(language);
			}
			TextView voteButton = new TextView(this);
			voteButton.setTextColor(Color.WHITE);
			voteButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
			voteButton.setText("投票");
			voteButton.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			voteButton.setBackgroundDrawable(DrawableUtils.createStateDrawable(this, R.drawable.bg_pink_corner,
					R.drawable.bg_dark_pink_corner));
			LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					UiUtil.dpToPx(50));
			params1.setMargins(UiUtil.dpToPx(20), UiUtil.dpToPx(10), UiUtil.dpToPx(20), UiUtil.dpToPx(10));
			voteLayout.addView(voteButton, params1);
			voteButton.setOnClickListener(voteClickListener);
		}

	}

	/**
	 * Returns the first local VoteRecord whose uuid matches, or null when none exists or the query
	 * throws SQLException.
	 */
	public VoteRecord findVoteRecord(String uuid) {
		try {
			List resultList = DbUtils.queryBuilder(VoteRecord.class).where().eq("uuid", uuid).query();
			if (resultList != null && resultList.size() > 0) {
				return (VoteRecord) resultList.get(0);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The comment detail screen returned an objectId; that comment is removed from the list.
		if (requestCode == 20002 && resultCode == RESULT_OK) {
			Bundle bundle = data.getExtras();
			String objectId = bundle.getString("objectId");
			adapter.removeComment(objectId);
			adapter.notifyDataSetChanged();
		} else if (requestCode == 20003 && resultCode == RESULT_OK && data != null) {
			// A newly written comment is added, the list jumps to position 1 (the first comment),
			// and upCount and both count labels go up by one.
			CommentModel comment = data.getParcelableExtra("comment");
			adapter.addComment(comment);
			listView.setSelection(1);
			adapter.notifyDataSetChanged();
			post.upCount++;
			TextView replyCount = (TextView) editText.findViewById(R.id.replyCount);
			replyCount.setVisibility(View.VISIBLE);
			replyCount.setText(post.upCount + "");
			TextView countView = (TextView) findViewById(R.id.commentCount);
			countView.setText(post.upCount + "");
		}
	}

	@Override
	public void onSuccess(ImageDownloader downloader, Object input) {

		// Re-renders only after no image URL in the content still contains "http". Otherwise the
		// method waits for the next callback.
		List<String> images = ModelConverter.extractImageUrls(post.content);
		if (images == null) {
			return;
		}
		// 仍有未下载到本地的图片时不重新渲染
		for (int i = 0; i < images.size(); i++) {
			String url = images.get(i);
			if (url.contains("http")) {
				return;
			}
		}
		// The re-render is posted with a 100 ms delay.
		BaseApplication.postDelayed(new Runnable() {

			@Override
			public void run() {
				renderContent();
			}
		}, 100);
	}

	@Override
	public void onError(ImageDownloader downloader, Exception e) {

	}

	@Override
	public void onStatus(String content, int status) {
		// Status 0 resumes the pending comment unless the pending action is "report", after the
		// same forbidden check that the click path uses.
		if (status == 0 && !"report".equals(action)) {

			if (UserInfoHelper.getInstance().showForbiddenDialog(this)) {
				return;
			}

			Intent iComment = new Intent();
			iComment.setClass(this, WriteCommentActivity.class);
			iComment.putExtra("post", post);
			startActivityForResult(iComment, 20003);
		}
	}

}
