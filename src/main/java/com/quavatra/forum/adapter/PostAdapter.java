/*
 * Feeds a list of posts, each row showing the author or "匿名", a title greyed when a ReadRecord
 * exists for the post's objectId, and a text preview with images stripped. Each row also shows the
 * reply count, either the forum name or a relative time, and the first image in the content. Two
 * flags set before binding choose between a plain name and a "posted in forum" line, and between a
 * time and a clickable forum name. onClick dispatches on the tapped view's tag: a ForumModel opens
 * the forum's post list, and any other tag is treated as an AVUser profile. The static helpers
 * isRead, buildImageOptions and formatRelativeTime need no adapter state, and CommentAdapter also
 * uses formatRelativeTime.
 */
package com.quavatra.forum.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVUser;
import com.quavatra.base.util.DrawableUtils;
import com.quavatra.common.ImageHelper;
import com.quavatra.common.ImageUtils;
import com.quavatra.common.UserInfoHelper;
import com.quavatra.forum.R;
import com.quavatra.forum.activity.PostListActivity;
import com.quavatra.forum.activity.user.UserMainPageActivity;
import com.quavatra.forum.data.ModelConverter;
import com.quavatra.forum.db.ReadRecord;
import com.quavatra.forum.model.ForumModel;
import com.quavatra.forum.model.PostModel;
import com.quavatra.base.db.DbUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PostAdapter extends BaseAdapter implements OnClickListener {
	/**
	 * Rows follow list order. getPosts exposes this same list, so edits made through it change
	 * what the adapter shows.
	 */
	private ArrayList<PostModel> posts = new ArrayList<PostModel>();
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd");
	private boolean showForumName = false;
	private boolean showPostingAction = false;

	@Override
	public Object getItem(int position) {
		return getPost(position);
	}

	/**
	 * A null list is ignored. The raw List is added unchecked, so its elements must be PostModel.
	 */
	public void addPosts(List models) {
		if (models != null) {
			posts.addAll(models);
		}
	}

	public void setShowForumName(boolean showForumName) {
		this.showForumName = showForumName;
	}

	public void setShowPostingAction(boolean showAction) {
		showPostingAction = showAction;
	}

	public void clearPosts() {
		posts.clear();
	}

	public ArrayList<PostModel> getPosts() {
		return posts;
	}

	@Override
	public int getCount() {
		return posts.size();
	}

	public PostModel getPost(int position) {
		return posts.get(position);
	}

	@Override
	public View getView(int postion, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.post_adapter, null);
		}
		// Each bind sets a new state-list background built from a white and a light-grey colour.
		convertView.setBackgroundDrawable(DrawableUtils.createStateDrawable(new ColorDrawable(0xFFFFFFFF), new ColorDrawable(0xFFE0E0E0)));
		PostModel m = getPost(postion);
		ImageView headImage = (ImageView) convertView.findViewById(R.id.user_icon);
		TextView username = (TextView) convertView.findViewById(R.id.username);
		TextView title = (TextView) convertView.findViewById(R.id.title);
		TextView content = (TextView) convertView.findViewById(R.id.content);
		// Read state is looked up in the database on every bind.
		if (isRead(m.objectId)) {
			title.setTextColor(parent.getContext().getResources().getColor(R.color.main_text_color_gray));
		} else {
			title.setTextColor(parent.getContext().getResources().getColor(R.color.main_text_color_black));
		}
		if (m.hasVote) {
			convertView.findViewById(R.id.imgleft).setVisibility(View.VISIBLE);
		} else {
			convertView.findViewById(R.id.imgleft).setVisibility(View.GONE);
		}
		TextView upCount = (TextView) convertView.findViewById(R.id.reply);
		TextView date = (TextView) convertView.findViewById(R.id.date);
		String userName = UserInfoHelper.getInstance().getNickname(m.author, parent.getContext().getString(R.string.app_name));
		// With the flag on, the line reads name + " 在 #forum# 发表了帖子". Example: nickname "Al"
		// becomes "Al " of length 3, so 0–3 takes the title colour, 3–4 ("在") is grey, 4–9 (" #F#
		// " for forum "F") takes the title colour, and the rest is grey. m.forum must be non-null
		// in this mode.
		if (!showPostingAction) {
			username.setText(userName);
		} else {
			userName += " ";
			String forumName = " #" + m.forum.name + "# ";
			SpannableStringBuilder sb = new SpannableStringBuilder(userName +"在"+ forumName + "发表了帖子");

			ForegroundColorSpan fcs = new ForegroundColorSpan(convertView.getContext().getResources().getColor(R.color.title_bg_color));// 用户名颜色
			ForegroundColorSpan fcs1 = new ForegroundColorSpan(0xFF767676);
			sb.setSpan(fcs, 0, userName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			sb.setSpan(fcs1, userName.length(), userName.length() + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			ForegroundColorSpan fcs2 = new ForegroundColorSpan(convertView.getContext().getResources().getColor(R.color.title_bg_color));// 版块名颜色
			ForegroundColorSpan fcs3 = new ForegroundColorSpan(0xFF767676);
			sb.setSpan(fcs2, userName.length() + 1, userName.length() + 1 + forumName.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			sb.setSpan(fcs3, userName.length() + 1 + forumName.length(), sb.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			username.setText(sb);
		}
		// Anonymous posts always show as such, overriding either name form above, and get no
		// profile links.
		if (m.anonymous) {
			username.setText("匿名");
		}
		if (m.anonymous) {
			headImage.setImageResource(UserInfoHelper.getInstance().getDefaultAvatarRes());
		} else {
			String url = UserInfoHelper.getInstance().getAvatarUrl(m.author);
			ImageLoader.getInstance().displayImage(url, headImage, ImageHelper.avatarOptions());
		}

		title.setText(m.title);
		// The preview text is the body content with images stripped; when empty the content line
		// hides and the title may use two lines.
		String contentText = ImageUtils.stripImages(m.content).trim();
		if (TextUtils.isEmpty(contentText)) {
			content.setVisibility(View.GONE);
			title.setSingleLine(false);
			title.setMaxLines(2);
		} else {
			content.setVisibility(View.VISIBLE);
			content.setText(contentText);
			title.setSingleLine(true);
		}
		// The upCount field is shown with "回复" appended.
		upCount.setText(m.upCount + "回复");
		// The forum tag on the date view routes its taps to the forum branch of onClick.
		if (showForumName) {
			date.setText(m.forum.name);
			date.setTag(m.forum);
			date.setOnClickListener(this);
		} else {
			String dateText = formatRelativeTime(m.lastUpdateTime);
			date.setText(dateText);
		}
		// size() is called directly, so extractImageUrls must return a non-null list here.
		List<String> urls = ModelConverter.extractImageUrls(m.content);
		ImageView img = (ImageView) convertView.findViewById(R.id.img);
		// A grey placeholder is set before loading, so a recycled row never briefly shows the
		// previous post's image.
		img.setImageDrawable(new ColorDrawable(0xFFE0E0E0));
		if (urls.size() == 0) {
			img.setVisibility(View.GONE);
		} else {
			img.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(urls.get(0), img, buildImageOptions());
		}
		if (m.anonymous) {
			headImage.setOnClickListener(null);
			username.setOnClickListener(null);
		} else {
			headImage.setOnClickListener(this);
			headImage.setTag(m.author);
			username.setOnClickListener(this);
			username.setTag(m.author);
		}
		return convertView;
	}

	/**
	 * Counts ReadRecord rows whose uuid column equals the id, so any row at all means read. A
	 * SQLException is logged and treated as unread.
	 */
	public static boolean isRead(String uuid) {
		try {
			if (DbUtils.queryBuilder(ReadRecord.class).where().eq("uuid", uuid).countOf() > 0L) {
				return true;
			}
			return false;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Images are cached in memory and honour EXIF orientation. ARGB_4444 uses two bytes per pixel
	 * instead of ARGB_8888's four. Because views are not reset before loading, the placeholder set
	 * in getView stays until the image arrives.
	 */
	public static DisplayImageOptions buildImageOptions() {
		return new DisplayImageOptions.Builder().resetViewBeforeLoading(false).cacheInMemory(true).considerExifParams(true).bitmapConfig(Bitmap.Config.ARGB_4444).build();
	}

	/**
	 * Under 10 minutes gives "刚刚", under an hour "N分钟前", under a day "N小时前", under 7 days "N天前",
	 * and anything older yyyy/MM/dd. Example: 90 minutes is 5,400,000 ms, which is at least
	 * 3,600,000, so the result is "1小时前". A future time makes the interval negative, which yields
	 * "刚刚". The 7-day bound of 604,800,000 fits in an int.
	 */
	public static String formatRelativeTime(long time) {
		long interval = System.currentTimeMillis() - time;
		if (interval < 1000 * 60 * 60) {
			long mins = interval / (1000 * 60);
			if (mins < 10) {
				return "刚刚";
			}
			return mins + "分钟前";
		} else if (interval < 1000 * 60 * 60 * 24) {
			long hours = interval / (1000 * 60 * 60);
			return hours + "小时前";
		} else if (interval < 1000 * 60 * 60 * 24 * 7) {
			long days = interval / (1000 * 60 * 60 * 24);
			return days + "天前";
		}
		return DATE_FORMAT.format(new Date(time));
	}

	@Override
	public void onClick(View v) {
		Object tag = v.getTag();
		// The forum branch casts the view's context to Activity, so the list must live in an
		// Activity context.
		if (tag instanceof ForumModel) {
			ForumModel forum = (ForumModel) v.getTag();
			Activity ac = (Activity) v.getContext();
			Intent intent = new Intent(ac, PostListActivity.class);
			intent.putExtra("forum", forum);
			ac.startActivity(intent);
		} else {
			final AVUser user = (AVUser) v.getTag();
			Intent intent = new Intent();
			intent.setClass(v.getContext(), UserMainPageActivity.class);
			intent.putExtra("user", user);
			v.getContext().startActivity(intent);
		}
	}

	/**
	 * Every row reports id 0.
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}

}
