/*
 * Backs a list of a post's comments, where each row shows the commenter or an anonymous
 * placeholder, content built by ImageSpanBuilder, the reply count, a relative time from
 * PostAdapter.formatRelativeTime and a floor number. When a comment's replyCount is positive,
 * replies come from replyCache or from RemoteRepository.queryCommentReplies, and bindReplies draws
 * them into the row only if the row's tag still names that comment. Tapping an image in the
 * content builds a full-screen viewer through showImageViewer, whose dialog, pager and indicator
 * fields the click handler in renderContent uses right after they are built. Dismissing the viewer
 * re-renders the row's content, and name or avatar taps open the user's profile through onClick.
 */
package com.quavatra.forum.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.quavatra.base.BaseApplication;
import com.quavatra.base.listener.DownloadCallback;
import com.quavatra.base.listener.ProgressCallback2;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.ImageDownloader;
import com.quavatra.base.util.ToastUtil;
import com.quavatra.base.util.UiUtil;
import com.quavatra.common.ImageHelper;
import com.quavatra.common.UserInfoHelper;
import com.quavatra.forum.R;
import com.quavatra.forum.activity.user.UserMainPageActivity;
import com.quavatra.forum.cache2.ImageSpanBuilder;
import com.quavatra.forum.data.ModelConverter;
import com.quavatra.forum.data.RemoteRepository;
import com.quavatra.forum.model.CommentModel;
import com.quavatra.forum.span.ClickableImageSpan;
import com.quavatra.forum.span.ClickableImageSpan.OnSpanClickListener;
import com.quavatra.forum.view.MyScrollLayout;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * List adapter for a post's comments, each with up to a few nested replies loaded on demand and
 * cached by comment objectId.
 */
public class CommentAdapter extends BaseAdapter implements OnClickListener {
	/**
	 * Rows are shown in list order. None of the mutators below call notifyDataSetChanged, so the
	 * caller must call it after changing the list.
	 */
	private ArrayList<CommentModel> comments = new ArrayList<CommentModel>();
	/**
	 * Keyed by the comment's objectId, so each comment has its own cached reply list.
	 */
	private HashMap<String, List<CommentModel>> replyCache = new HashMap<String, List<CommentModel>>();

	public CommentAdapter() {
	}

	@Override
	public Object getItem(int position) {
		return getComment(position);
	}

	public void clearComments() {
		comments.clear();
	}

	/**
	 * Appends in the given order, so new comments take the next floor numbers. ArrayList.addAll
	 * throws NullPointerException on a null list.
	 */
	public void addComments(List<CommentModel> commentModels) {
		this.comments.addAll(commentModels);
	}

	/**
	 * Appends one comment as the last floor.
	 */
	public void addComment(CommentModel commentModel) {
		if (comments == null) {
			comments = new ArrayList<CommentModel>();
		}
		comments.add(commentModel);
	}

	/**
	 * Removes only the first comment whose objectId equals the given id; a null objectId on any
	 * earlier entry would throw here.
	 */
	public void removeComment(String objectId) {
		for (int i = 0; i < comments.size(); i++) {
			CommentModel m = comments.get(i);
			if (m.objectId.equals(objectId)) {
				comments.remove(i);
				break;
			}
		}
	}

	@Override
	public int getCount() {
		return comments == null ? 0 : comments.size();
	}

	public CommentModel getComment(int position) {
		return comments.get(position);
	}

	@Override
	public View getView(int postion, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflating with a null parent means the layout root's own layout_* attributes are not
			// applied. The list then gives the row default params.
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.post_comment_adapter_ex, null);
		}

		CommentModel comment = getComment(postion);
		final ImageView headImage = (ImageView) convertView.findViewById(R.id.user_icon);
		final TextView username = (TextView) convertView.findViewById(R.id.username);
		TextView content = (TextView) convertView.findViewById(R.id.content);
		TextView date = (TextView) convertView.findViewById(R.id.date);
		TextView upCount = (TextView) convertView.findViewById(R.id.commentCount);
		TextView floor = (TextView) convertView.findViewById(R.id.floor);
		// A comment with no author gets the default avatar and the label app name + "用户". This
		// branch sets no tags or listeners.
		if (comment.author != null) {
			// When the commenter is the post author and the post is flagged anonymous, the author is
			// shown as anonymous and the clickable tags are not reset, so the old tag from a
			// recycled row stays on the view.
			if (comment.author.getObjectId().equals(comment.post.author.getObjectId()) && comment.post.anonymous) {// 是楼主且发帖匿名
				headImage.setImageResource(UserInfoHelper.getInstance().getDefaultAvatarRes());
				username.setText("匿名");
				username.setOnClickListener(null);
				headImage.setOnClickListener(null);
			} else {
				// The avatar loads asynchronously. The author is stored as the tag on both views
				// so that onClick can open that user's profile.
				String url = UserInfoHelper.getInstance().getAvatarUrl(comment.author);
				ImageLoader.getInstance().displayImage(url, headImage, ImageHelper.avatarOptions());
				username.setText(UserInfoHelper.getInstance().getNickname(comment.author, convertView.getResources().getString(R.string.app_name)));
				username.setTag(comment.author);
				headImage.setTag(comment.author);
				username.setOnClickListener(this);
				headImage.setOnClickListener(this);
			}
		} else {
			headImage.setImageResource(UserInfoHelper.getInstance().getDefaultAvatarRes());
			username.setText(convertView.getResources().getString(R.string.app_name) + "用户");
		}
		renderContent(postion, content, comment);
		upCount.setText(comment.replyCount + "");
		String dateText = PostAdapter.formatRelativeTime(comment.lastUpdateTime);
		date.setText(dateText);
		// Floors are 1-based, so position 0 shows "1楼".
		floor.setText((postion + 1) + "楼");
		final View triangle = convertView.findViewById(R.id.triangle);
		final LinearLayout replyLayout = (LinearLayout) convertView.findViewById(R.id.reply_layout);
		// Both views are hidden first, so a recycled row shows no replies until bindReplies finds
		// a non-empty list for this comment.
		triangle.setVisibility(View.GONE);
		replyLayout.setVisibility(View.GONE);
		// The row is tagged with the objectId it now shows; bindReplies compares against this so a
		// late callback for a recycled row does not draw another comment's replies.
		replyLayout.setTag(comment.objectId);
		// replyCount is used as the signal that replies exist; with zero no query is made and the
		// reply area stays hidden.
		if (comment.replyCount > 0) {
			// A cache hit draws at once, and a miss issues a query whose callback fills the cache
			// and then draws.
			if (replyCache.containsKey(comment.objectId)) {
				bindReplies(comment, convertView);
			} else {

				final View itemView = convertView;
				// The callback caches whatever list it receives, even when exception is set, so
				// later binds of this comment skip the query. bindReplies then draws nothing if
				// that list is null or empty.
				RemoteRepository.queryCommentReplies(6, 0L, comment, new RemoteRepository.ResultCallback() {
					@Override
					public void onResult(List commentReplyList, AVException exception) {
						replyCache.put(comment.objectId, commentReplyList);
						// itemView may already show another comment by the time this runs. The tag
						// check in bindReplies decides whether anything is drawn.
						bindReplies(comment, itemView);
					}
				});
			}
		}

		return convertView;
	}

	private void bindReplies(CommentModel comment, View convertView) {
		View triangle = convertView.findViewById(R.id.triangle);
		final LinearLayout replyLayout = (LinearLayout) convertView.findViewById(R.id.reply_layout);
		// Old reply views are cleared before the tag check, so the layout is emptied even when
		// nothing new is drawn.
		replyLayout.removeAllViews();

		String tag = (String) replyLayout.getTag();
		List<CommentModel> list = replyCache.get(comment.objectId);

		// Example: a row re-bound to comment "B" keeps tag "B", so a late callback for comment "A"
		// clears the layout and draws nothing. Only a matching tag with a non-empty cached list
		// makes the triangle and layout visible.
		if (tag.equals(comment.objectId) && list != null && list.size() > 0) {
			triangle.setVisibility(View.VISIBLE);
			replyLayout.setVisibility(View.VISIBLE);
			for (int i = 0; i < list.size(); i++) {
				CommentModel model = list.get(i);
				// The cached model keeps its content; only the shown text is stripped.
				String replyContent = stripReplyPrefix(model.content);
				View view = LayoutInflater.from(convertView.getContext()).inflate(R.layout.comment_adapter_reply_item, null);
				TextView comment1 = (TextView) view.findViewById(R.id.comment);
				String name = UserInfoHelper.getInstance().getNickname(model.replyTo, convertView.getResources().getString(R.string.app_name));
				// The reply target is also shown as "匿名" when it is the post author on an
				// anonymous post.
				if (model.replyTo.getObjectId().equals(model.post.author.getObjectId()) && model.post.anonymous) {
					name = "匿名";
				}
				String username;
				if (model.author != null) {
					if (model.author.getObjectId().equals(model.post.author.getObjectId()) && model.post.anonymous) {
						username = "匿名";
					} else {
						username = UserInfoHelper.getInstance().getNickname(model.author, convertView.getResources().getString(R.string.app_name));
					}
				} else {
					username = convertView.getResources().getString(R.string.app_name) + "用户";
				}

				// The text is username + "回复" + name + ":" + content. The spans below depend on
				// "回复" being exactly two characters. Example: username "Al" and name "Bo" give
				// "Al回复Bo:hi". That colours 0–2 with the title colour, 2–4 grey, 4–6 with the
				// title colour, and 6 to the end, colon included, grey.
				SpannableStringBuilder sb = new SpannableStringBuilder(username + "回复" + name + ":" + replyContent);
				ForegroundColorSpan fcs = new ForegroundColorSpan(convertView.getContext().getResources().getColor(R.color.title_bg_color));// 用户名颜色
				ForegroundColorSpan fcs1 = new ForegroundColorSpan(0xFF767676);// 回复颜色
				sb.setSpan(fcs, 0, username.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				sb.setSpan(fcs1, username.length(), username.length() + 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				ForegroundColorSpan fcs2 = new ForegroundColorSpan(convertView.getContext().getResources().getColor(R.color.title_bg_color));// 用户名颜色
				ForegroundColorSpan fcs3 = new ForegroundColorSpan(0xFF767676);// 内容颜色
				sb.setSpan(fcs2, username.length() + 2, username.length() + 2 + name.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				sb.setSpan(fcs3, username.length() + 2 + name.length(), sb.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				comment1.setText(sb);
				// Items at index 5 and later replace their text with a centred "查看更多回复". With six
				// replies, five show as text and the sixth becomes the "more" line. Every item is
				// still inflated and added.
				if (i > 4) {
					comment1.setText("查看更多回复");
					comment1.setTextColor(convertView.getContext().getResources().getColor(R.color.title_bg_color));
					comment1.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
				}
				replyLayout.addView(view);
			}
		}
	}

	/**
	 * 去掉回复引用前缀（第一个冒号及之前的部分）
	 */
	public static String stripReplyPrefix(String content) {
		// null and "" are returned unchanged.
		if (TextUtils.isEmpty(content)) {
			return content;
		}

		int index = content.indexOf(":");
		// Only the first colon splits the text. Example: "A:B:c" becomes "B:c", "A:" becomes "",
		// and text with no colon is returned as is.
		if (index != -1 && index + 1 <= content.length()) {
			content = content.substring(index + 1, content.length());
		}

		return content;
	}

	/**
	 * The TextView is tagged with the row position so that delayed callbacks and the dialog's
	 * dismiss handler can check which comment it now shows. Images are laid out for the screen
	 * width minus 35dp.
	 */
	private void renderContent(final int posistion, final TextView textView, final CommentModel model) {
		textView.setTag(posistion);
		textView.setText(ImageSpanBuilder.buildSpannable(textView, AppConfig.screenWidth - UiUtil.dpToPx(35), model.content, new OnSpanClickListener() {

			@Override
			public void onClick(int index) {
				// showImageViewer must run first because it creates the scrollLayout,
				// pageIndicator and previewDialog used on the next lines. A new dialog is built on
				// every tap. The pager then jumps to the tapped image, and the indicator reads
				// e.g. "2/3" for index 1 of three images.
				showImageViewer(textView, (SpannedString) textView.getText());
				scrollLayout.setScreen(index);
				pageIndicator.setText((scrollLayout.getCurrentScreen() + 1) + "/" + scrollLayout.getChildCount());
				previewDialog.show();

				// The window attributes are changed after show() to bottom gravity and full width
				// and height. The content view is set last, once the dialog window exists.
				WindowManager.LayoutParams params = previewDialog.getWindow().getAttributes();
				params.gravity = Gravity.BOTTOM;
				params.width = LayoutParams.MATCH_PARENT;
				params.height = LayoutParams.MATCH_PARENT;
				previewDialog.onWindowAttributesChanged(params);
				previewDialog.setContentView(previewLayout);
			}
		}, new DownloadCallback() {
			@Override
			public void onSuccess(ImageDownloader downloader, Object result) {
				// If any image URL in the content contains "http", nothing more happens.
				// Otherwise, when all images are local, the text is rebuilt after 100 ms. A null
				// URL list does nothing.
				List<String> urls = ModelConverter.extractImageUrls(model.content);
				if (urls != null) {
					for (int i = 0; i < urls.size(); i++) {
						if (urls.get(i).contains("http")) {// 含有网络图片
							return;
						}
					}
					BaseApplication.postDelayed(new Runnable() {
						@Override
						public void run() {
							// Example: if the TextView was recycled from position 3 to position 7
							// during the delay, the tag reads 7 and the re-render for 3 is
							// skipped.
							int _posisiont = (Integer) textView.getTag();
							if (posistion != _posisiont) {
								return;
							}
							renderContent(posistion, textView, model);
						}
					}, 100L);
				}
			}

			@Override
			public void onError(ImageDownloader downloader, Exception error) {
			}
		}));
		// The touch point is mapped to a character offset by removing padding, adding scroll, then
		// finding the line and the offset within it. Text link spans take priority over image
		// spans. DOWN over a span also returns true, which is needed to receive the later UP that
		// fires the click. Touches off any span return false and are left to other handlers.
		textView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				TextView tv = (TextView) view;
				// The cast requires getText to return a SpannedString.
				SpannedString spanString = (SpannedString) tv.getText();
				int action = event.getAction();
				int x = (int) event.getX();
				int y = (int) event.getY();
				x -= tv.getTotalPaddingLeft();
				y -= tv.getTotalPaddingTop();
				x += tv.getScrollX();
				y += tv.getScrollY();
				Layout layout = tv.getLayout();
				int line = layout.getLineForVertical(y);
				int off = layout.getOffsetForHorizontal(line, x);
				ClickableSpan[] link = spanString.getSpans(off, off, ClickableSpan.class);
				ClickableImageSpan[] links = spanString.getSpans(off, off, ClickableImageSpan.class);

				if (link.length != 0) {
					if (action == MotionEvent.ACTION_UP) {
						link[0].onClick(tv);
					}
					return true;
				} else if (links.length != 0) {
					if (action == MotionEvent.ACTION_UP) {
						links[0].onSpanClick(tv);
					}
					return true;
				} else {
					return false;
				}
			}
		});

	}

	/**
	 * These four fields are shared between the click handler in renderContent and showImageViewer.
	 * Each viewer open replaces them, so they always refer to the most recently built dialog.
	 */
	private MyScrollLayout scrollLayout;
	private Dialog previewDialog;
	private RelativeLayout previewLayout;
	private TextView pageIndicator;

	/**
	 * Builds a black pager with one page per ClickableImageSpan in content order, a "保存" button at
	 * the bottom right, a back arrow at the top left and a page indicator at the bottom left. The
	 * dialog is not shown here; the caller shows it.
	 */
	private void showImageViewer(TextView view, final SpannedString content) {
		final Context context = view.getContext();
		previewDialog = new Dialog(context, R.style.FullHeightDialog);
		previewDialog.setCanceledOnTouchOutside(true);
		previewLayout = new RelativeLayout(context);
		scrollLayout = new MyScrollLayout(context);
		previewLayout.addView(scrollLayout);
		scrollLayout.setBackgroundColor(Color.BLACK);
		TextView appendix = new TextView(context);
		appendix.setText("保存");
		appendix.setTextColor(Color.WHITE);
		appendix.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		int padding = UiUtil.dpToPx(10);
		appendix.setPadding(padding, padding / 3, padding, padding / 3);
		appendix.setBackgroundResource(R.drawable.bg_gray_corner_solid);
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		lp1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		lp1.setMargins(0, 0, padding * 2, padding * 2);
		previewLayout.addView(appendix, lp1);

		appendix.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ClickableImageSpan[] images = content.getSpans(0, content.length(), ClickableImageSpan.class);
				// The current page index selects the span, which works because the pages below are
				// built from the same getSpans call on the same content. On IOException saveImage
				// returns null, and the toast then shows "null" as the path.
				String path = saveImage(v.getContext(), (BitmapDrawable) (images[scrollLayout.getCurrentScreen()].getDrawable()), System.currentTimeMillis() + ".png");
				ToastUtil.showShortToast("图片已经保存至：" + path);
			}
		});

		ImageView back = new ImageView(context);
		back.setImageResource(R.drawable.back);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(UiUtil.dpToPx(30), UiUtil.dpToPx(30));
		lp.setMargins(padding * 2, padding * 2, 0, 0);
		previewLayout.addView(back, lp);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				previewDialog.dismiss();
			}
		});

		pageIndicator = new TextView(context);
		pageIndicator.setTextColor(Color.WHITE);
		pageIndicator.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		padding = UiUtil.dpToPx(10);
		pageIndicator.setPadding(padding, padding / 3, padding, padding / 3);
		pageIndicator.setBackgroundResource(R.drawable.bg_gray_corner_solid);
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		lp2.setMargins(padding * 2, 0, 0, padding * 2);
		previewLayout.addView(pageIndicator, lp2);
		// Page changes update the indicator as index + 1 over the page count.
		scrollLayout.setOnPageChangeListener(new ProgressCallback2() {

			@Override
			public void onProgress(int index) {
				pageIndicator.setText((index + 1) + "/" + scrollLayout.getChildCount());
			}
		});

		// On dismiss, the row content is rebuilt for whatever position the TextView is now tagged
		// with, using that comment from the list.
		previewDialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				int posistion = (Integer) view.getTag();
				renderContent(posistion, view, getComment(posistion));
			}
		});
		// Each image is wrapped in its own RelativeLayout page. Tapping any page closes the
		// viewer.
		ClickableImageSpan[] images = content.getSpans(0, content.length(), ClickableImageSpan.class);
		for (int i = 0; i < images.length; i++) {
			ImageView imageView = createImageView(context, images[i]);
			RelativeLayout container = new RelativeLayout(context);
			container.addView(imageView);
			scrollLayout.addView(container);
			container.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					previewDialog.dismiss();
				}
			});
		}
	}

	/**
	 * Writes the bitmap as JPEG at quality 50 to diarySavePath + fileName, then broadcasts a
	 * media-scan request for the file. The path is built by plain concatenation, so diarySavePath
	 * must end with a separator. Returns the absolute path, or null on IOException.
	 */
	private String saveImage(Context context, BitmapDrawable draw, String fileName) {
		// Ensures the save directory exists, with its parents.
		File dir = new File(ImageSpanBuilder.diarySavePath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		Bitmap bitmap = draw.getBitmap();
		File file = new File(ImageSpanBuilder.diarySavePath + fileName);
		FileOutputStream out;
		try {
			file.createNewFile();
			out = new FileOutputStream(file);
			if (out != null) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);
				out.flush();
				out.close();
			}
			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			Uri uri = Uri.fromFile(file);
			intent.setData(uri);
			context.sendBroadcast(intent);

			return file.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The page shows the span's own drawable, fitted and centred to fill the page.
	 */
	private ImageView createImageView(Context context, ImageSpan span) {
		ImageView imageView = new ImageView(context);
		LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		imageView.setLayoutParams(lp);
		imageView.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
		imageView.setImageDrawable(span.getDrawable());
		return imageView;
	}

	/**
	 * Only views tagged with an AVUser reach the profile screen. A null tag returns early, and the
	 * user is passed under the extra "user".
	 */
	@Override
	public void onClick(View v) {
		if (v.getTag() == null) {
			return;
		}

		final AVUser user = (AVUser) v.getTag();
		Intent intent = new Intent();
		intent.setClass(v.getContext(), UserMainPageActivity.class);
		intent.putExtra("user", user);
		v.getContext().startActivity(intent);
	}

	/**
	 * Every row reports id 0.
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}

}
