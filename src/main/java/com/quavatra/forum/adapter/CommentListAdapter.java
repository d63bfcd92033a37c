/*
 * Shows a list of replies. Each row has the author's avatar and nickname (or an anonymous
 * placeholder), a colored "reply to" prefix, the comment text and a relative time. Rows come from
 * an in-memory list that callers fill with addComments or addComment and empty with clear, and
 * callers refresh the view themselves, except after a delete. The adapter is also the click
 * listener for its rows. A tap on a name or avatar opens that user's profile, and a tap on the
 * delete label asks for confirmation, soft-deletes the comment remotely and then drops the row
 * locally.
 */
package com.quavatra.forum.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.base.util.ToastUtil;
import com.quavatra.common.ImageHelper;
import com.quavatra.common.PermissionHelper;
import com.quavatra.common.UserInfoHelper;
import com.quavatra.forum.R;
import com.quavatra.forum.activity.user.UserMainPageActivity;
import com.quavatra.forum.model.CommentModel;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 评论详情Adapter
 *
 */
public class CommentListAdapter extends BaseAdapter implements View.OnClickListener {

	/**
	 * Row data in display order, where the list index is the row position; it is created in the
	 * constructor.
	 */
	private ArrayList<CommentModel> comments;

	public CommentListAdapter() {
		super();
		comments = new ArrayList<CommentModel>();
	}

	@Override
	public Object getItem(int position) {
		return getComment(position);
	}

	public void clear() {
		comments.clear();
	}

	/**
	 * Appends to the end with no duplicate check and no view refresh.
	 */
	public void addComments(List<CommentModel> list) {
		comments.addAll(list);
	}

	/**
	 * Inserts at index 0, so a newly added comment shows at the top of the list.
	 */
	public void addComment(CommentModel comment) {
		if (comments == null) {
			comments = new ArrayList<CommentModel>();
		}
		comments.add(0, comment);
	}

	@Override
	public int getCount() {
		if (comments == null) {
			return 0;
		} else {
			return comments.size();
		}
	}

	public CommentModel getComment(int position) {
		return comments.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids do not tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView,
			final ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.comment_detail_adapter, null);
		}

		final CommentModel model = (CommentModel) getComment(position);

		TextView name;
		TextView comment;
		TextView date;
		ImageView image;

		image = (ImageView) convertView.findViewById(R.id.icon);
		name = (TextView) convertView.findViewById(R.id.name);
		comment = (TextView) convertView.findViewById(R.id.comment);
		date = (TextView) convertView.findViewById(R.id.date);

		// 是否匿名
		boolean anonymous = false;
		// Anonymity applies only when the commenter is also the post's author and the post is
		// marked anonymous; other commenters are shown by name.
		if (model.author.getObjectId().equals(model.post.author.getObjectId())) {
			anonymous = model.post.anonymous;
		}

		AVUser user = model.author;

		if (anonymous) {
			image.setImageResource(UserInfoHelper.getInstance()
					.getDefaultAvatarRes());
			name.setText("匿名");
			// The listeners are cleared because a recycled row view may still carry listeners set
			// for an earlier user.
			name.setOnClickListener(null);
			image.setOnClickListener(null);
		} else if (user != null) {
			String imageUrl = UserInfoHelper.getInstance().getAvatarUrl(
					model.author);
			ImageLoader.getInstance().displayImage(imageUrl, image, ImageHelper.avatarOptions());
			name.setText(UserInfoHelper.getInstance().getNickname(
					model.author,
					convertView.getResources().getString(R.string.app_name)));
			// The user goes into the view tag; onClick treats any tag that is not a CommentModel
			// as a profile tap.
			name.setTag(user);
			image.setTag(user);
			name.setOnClickListener(this);
			image.setOnClickListener(this);
		} else {
			image.setImageResource(R.drawable.default_user_icon);
			name.setText("女生日历用户");
		}

		String quoteText = UserInfoHelper.getInstance()
				.getNickname(
						model.replyTo,
						convertView.getResources().getString(R.string.app_name));

		// 被回复者是匿名楼主时显示匿名
		if (model.replyTo.getObjectId().equals(model.post.author.getObjectId())) {
			if (model.post.anonymous) {
				quoteText = "匿名";
			}
		}

		SpannableStringBuilder replyText = new SpannableStringBuilder("回复"
				+ quoteText + ":" + CommentAdapter.stripReplyPrefix(model.content));
		ForegroundColorSpan fcs = new ForegroundColorSpan(convertView
				.getContext().getResources()
				.getColor(R.color.title_bg_color));
		ForegroundColorSpan fcBlack = new ForegroundColorSpan(0xff767676);

		// The prefix "回复" is two characters, so the quoted name starts at index 2. For example,
		// with quoteText "Ann" the span 2 to 5 gets the title color, and from 5 to the end (":"
		// plus the content) is gray.
		replyText.setSpan(fcs, 2, quoteText.length() + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		replyText.setSpan(fcBlack, quoteText.length()+2, replyText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		comment.setText(replyText);
		date.setText(PostAdapter.formatRelativeTime(model.lastUpdateTime));
		TextView commnetCount = (TextView) convertView.findViewById(R.id.commentCount);
		// The model is stored as the tag so that onClick recognizes a tap on this label as a
		// delete request.
		commnetCount.setTag(model);

		// 有删除权限时显示删除按钮
		if (PermissionHelper.isCurrentUser(model.author)) {
			commnetCount.setText("删除");
			commnetCount.setVisibility(View.VISIBLE);
			commnetCount.setOnClickListener(this);
		} else {
			commnetCount.setVisibility(View.GONE);
			commnetCount.setText("回复");
		}
		return convertView;
	}

	@Override
	public void onClick(final View v) {
		// Dispatches on the tag type. A CommentModel tag means delete, and any other tag is the
		// AVUser set in getView.
		Object tag = v.getTag();

		if (tag instanceof CommentModel) {
		  final CommentModel model = (CommentModel) v.getTag();
		  AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
	        builder.setMessage("是否删除评论?");
	        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialogInterface, int i) {
	            	dialogInterface.dismiss();
	            }
	        });
	        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialogInterface, int i) {
	            	// Nothing is deleted until the user confirms; cancel only dismisses the
	            	// dialog.
	            	deleteComment(model);
	            }
	        });
	        builder.show();
		} else {
			// 点击用户
			Intent intent = new Intent();
			intent.setClass(v.getContext(), UserMainPageActivity.class);
			intent.putExtra("user", (AVUser) tag);
			v.getContext().startActivity(intent);
		}

	}

	/**
	 * Deletion is a soft delete: the remote object, keyed by model.objectId, gets
	 * delete=1 rather than being removed. The local list changes only after the save succeeds.
	 */
	public void deleteComment(final CommentModel model) {
		AVObject object = AVObject.createWithoutData(
				CommentModel.class.getSimpleName(), model.objectId);
		object.put("delete", 1);
		object.saveInBackground(new SaveCallback() {
			@Override
			public void done(AVException e) {
				if(e==null){
					ToastUtil.showShortToast("删除成功");
					// The local list and view change only on success, so on failure the row stays
					// and a toast shows the error message.
					removeComment(model.objectId);
					notifyDataSetChanged();
				}else{
					ToastUtil.showShortToast("删除失败："+e.getMessage());
				}
			}
		});
	}
	
	/**
	 * Removes only the first comment whose objectId matches, and does nothing when no comment
	 * matches.
	 */
	public void removeComment(String commentId){
		for (int i = 0; i < comments.size(); i++) {
			if(comments.get(i).objectId.equals(commentId)){
				comments.remove(i);
				break;
			}
		}
	}
}
