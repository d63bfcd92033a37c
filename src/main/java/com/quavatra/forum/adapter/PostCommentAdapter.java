/*
 * Lists comments together with the post each one belongs to. Each row shows the commenter, the
 * comment text with images rendered, a relative time, the post's title and a thumbnail taken from
 * the post content. Tapping the post area opens the post detail screen. The adapter also serves as
 * the image download callback, and each successful download posts a data refresh through
 * BaseApplication so that rows are rebound.
 */
package com.quavatra.forum.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavatra.base.BaseApplication;
import com.quavatra.base.listener.DownloadCallback;
import com.quavatra.base.util.ImageDownloader;
import com.quavatra.common.ImageHelper;
import com.quavatra.common.ImageUtils;
import com.quavatra.common.UserInfoHelper;
import com.quavatra.forum.R;
import com.quavatra.forum.activity.PostDetailActivity;
import com.quavatra.forum.model.CommentModel;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 评论列表Adapter，附带所属帖子
 *
 */
public class PostCommentAdapter extends BaseAdapter implements View.OnClickListener ,DownloadCallback {

	private ArrayList<CommentModel> data;

	public PostCommentAdapter() {
		super();
		data = new ArrayList<CommentModel>();
	}

	@Override
	public Object getItem(int position) {
		return getComment(position);
	}

	public void clear() {
		data.clear();
	}

	/**
	 * Keeps only comments whose post is present and has a reportCount of 0; the others are
	 * silently dropped. Nothing is refreshed here.
	 */
	public void addComments(List<CommentModel> list) {
		for(int i=0; i<list.size(); i++){
	          if(list.get(i).post!=null&&list.get(i).post.reportCount==0){
	        	  data.add(list.get(i));
	          }
			}
	}

	@Override
	public int getCount() {
		if (data == null) {
			return 0;
		} else {
			return data.size();
		}
	}

	/**
	 * Removes the first comment with a matching objectId, or does nothing when none matches.
	 */
	public void removeComment(String objectId) {
		for (int i = 0; i < data.size(); i++) {
			if (data.get(i).objectId.equals(objectId)) {
				data.remove(i);
				break;
			}
		}
	}

	public CommentModel getComment(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView,
			final ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.comment_to_user_adapter, null);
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
		
		if(model.author!=null){
			// A comment is shown as anonymous only when its author is the post's author and that
			// post is marked anonymous.
			if(model.author.getObjectId().equals(model.post.author.getObjectId()) && model.post.anonymous){
				image.setImageResource(UserInfoHelper.getInstance().getDefaultAvatarRes());
				name.setText("匿名");
			}else{
				String imageUrl = UserInfoHelper.getInstance().getAvatarUrl(
						model.author);
				ImageLoader.getInstance().displayImage(imageUrl, image, ImageHelper.avatarOptions());
				name.setText(UserInfoHelper.getInstance().getNickname(model.author,
						convertView.getResources().getString(R.string.app_name)));
	        }
		}else{
			image.setImageResource(UserInfoHelper.getInstance().getDefaultAvatarRes());
			// With no author, the row shows the default avatar and the app name followed by "用户".
			name.setText(convertView.getResources().getString(R.string.app_name)+"用户");
		}
		
		// The comment body goes through ImageUtils.renderImages rather than setText, so images in
		// the content are rendered in the TextView.
		ImageUtils.renderImages(comment, model.content, false, null);
		date.setText(PostAdapter.formatRelativeTime(model.lastUpdateTime));
		
		TextView post_content = (TextView) convertView.findViewById(R.id.postcontent);
	    post_content.setText((model.post.title));
		
	    ImageView img = (ImageView) convertView.findViewById(R.id.img);
		String imagePath = ImageUtils.cacheRemoteImages(model.post.content, this);
		if (imagePath != null) {
		ImageLoader.getInstance().displayImage("file://"
			+ imagePath, img);
		} else {
		ImageLoader.getInstance().displayImage("drawable://"
			+ R.drawable.link, img);
		}
		RelativeLayout rl = (RelativeLayout) convertView.findViewById(R.id.postlayout);
		rl.setOnClickListener(this);
		// The model is attached as the tag so that onClick can find the post to open.
		rl.setTag(model);
		return convertView;
	}

	@Override
	public void onClick(final View v) {
		final CommentModel model = (CommentModel) v.getTag();
		Intent intent = new Intent(v.getContext(), PostDetailActivity.class);
		// The whole post object is passed as the "post" extra to the detail screen.
		intent.putExtra("post", model.post);
		v.getContext().startActivity(intent);
	}

	@Override
	public void onSuccess(ImageDownloader task, Object result) {
		// The refresh is posted through BaseApplication rather than called directly in the
		// download callback; it rebinds all rows so getView runs the image lookup again.
		BaseApplication.post(new Runnable() {
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onError(ImageDownloader task, Exception e) {
	}
}
