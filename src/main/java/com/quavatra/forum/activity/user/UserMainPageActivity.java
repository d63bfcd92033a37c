/*
 * Profile page for one AVUser passed as the "user" parcelable extra. A header holds the nickname,
 * the avatar, a follow toggle and the following and follower counts, above a paged list of that
 * user's posts. initViews builds the header and list and starts the count queries; bindListeners
 * then routes clicks, scrolling and item clicks to this activity. Within this class posts load
 * only through onScroll, which calls loadPosts whenever the end of the list is in view. The same
 * callback fades the header's top layout against the title bar.
 */
package com.quavatra.forum.activity.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.CountCallback;
import com.avos.avoscloud.DeleteCallback;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.common.ImageHelper;
import com.quavatra.common.UserInfoHelper;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.DrawableUtils;
import com.quavatra.base.util.ToastUtil;
import com.quavatra.base.util.UiUtil;
import com.quavatra.forum.R;
import com.quavatra.forum.adapter.PostAdapter;
import com.quavatra.forum.activity.PostDetailActivity;
import com.quavatra.forum.cache2.ImagePreviewDialog;
import com.quavatra.forum.data.FavoriteRepository;
import com.quavatra.forum.data.RemoteRepository;
import com.quavatra.forum.model.PostModel;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class UserMainPageActivity extends BaseSwipeBackActivity implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
	//Data
	private AVUser user;
	private PostAdapter postAdapter;
	/**
	 * Set while a page request is in flight, so repeated onScroll calls start no second request.
	 */
	private boolean loading = false;
	/**
	 * 0 means the first page; afterwards it holds the lastUpdateTime of the last post received.
	 */
	private long pageCursor;
	private int pageSize = 10;
	/**
	 * Set once a page comes back shorter than pageSize or empty; after that loadPosts does
	 * nothing.
	 */
	private boolean endReached = false;
	/**
	 * Filled by the count callbacks; the click handlers open the user lists only while the
	 * matching count is above zero.
	 */
	private int followingCount, fansCount;
	
	//UI
	private ImageView backButton;
	private View headerView,topLayout;
	private TextView nameView;
	private TextView titleView;
	private TextView likeHerView;
	private ImageView portraitView;
	private ImageView iconView;
	private TextView fansView;
	private TextView likeView;
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_mainpage);
		user = (AVUser) getIntent().getParcelableExtra("user");
		initViews();
		bindListeners();
	}

	private void initViews() {
		listView = (ListView) findViewById(R.id.listview);
		headerView = LayoutInflater.from(this).inflate(R.layout.user_main_page_header, null);
		topLayout = headerView.findViewById(R.id.top_layout);
		// The header takes list position 0, so onItemClick subtracts one to reach a post index.
		listView.addHeaderView(headerView);
		listView.setAdapter(postAdapter = new PostAdapter());
		postAdapter.setShowForumName(true);
		
		backButton = (ImageView) findViewById(R.id.imgBack);
		nameView = (TextView) headerView.findViewById(R.id.name);
		String name = UserInfoHelper.getInstance().getNickname(user,getResources().getString(R.string.app_name));
		nameView.setText(name);
		titleView = (TextView) findViewById(R.id.tvTitle);
		titleView.setText(name);
		portraitView = (ImageView) headerView.findViewById(R.id.portrait);
		String iconUrl = UserInfoHelper.getInstance().getAvatarUrl(user);
		ImageLoader.getInstance().displayImage(iconUrl, portraitView, ImageHelper.avatarOptions());
		iconView = (ImageView) findViewById(R.id.icon);
		ImageLoader.getInstance().displayImage(iconUrl, iconView, ImageHelper.avatarOptions());
		likeHerView = (TextView) headerView.findViewById(R.id.like_her);
				
		// The follow toggle is hidden when nobody is logged in or when the page shows the
		// logged-in user.
		if (AVUser.getCurrentUser() == null || user.getObjectId().equals(AVUser.getCurrentUser().getObjectId())) {
			likeHerView.setVisibility(View.GONE);
		}
		
		fansView = (TextView) findViewById(R.id.fans);
		fansView.setOnClickListener(this);
		likeView = (TextView) findViewById(R.id.like);
		likeView.setOnClickListener(this);
		loadFollowCounts();
		updateFollowButton();
	}

	/**
	 * The two counts arrive separately and asynchronously; each callback sets its count and label
	 * whatever the error argument holds.
	 */
	private void loadFollowCounts() {
		FavoriteRepository.countFollowing(user, new CountCallback() {
			@Override
			public void done(int count, AVException e) {
				followingCount = count;
				likeView.setText(followingCount + "\r\n关注");
			}
		});
		
		FavoriteRepository.countFollowers(user, new CountCallback() {
			@Override
			public void done(int count, AVException e) {
				fansCount = count;
				fansView.setText(fansCount + "\r\n粉丝");
			}
		});
	}

	/**
	 * Both branches set the same background, so only the text tells followed from not followed.
	 */
	private void updateFollowButton() {
		if (FavoriteRepository.isFavoriteUser(user)) {
			likeHerView.setBackgroundDrawable(DrawableUtils.createSelector(this,R.drawable.bg_white_corner,R.drawable.bg_white_corner));
			likeHerView.setText("已关注");
		} else {
			likeHerView.setBackgroundDrawable(DrawableUtils.createSelector(this, R.drawable.bg_white_corner, R.drawable.bg_white_corner));
			likeHerView.setText("关  注");
		}
	}

	private void bindListeners() {
		backButton.setOnClickListener(this);
		likeHerView.setOnClickListener(this);
		portraitView.setOnClickListener(this);
		listView.setOnScrollListener(this);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == backButton) {
			this.finish();
		} else if (v == likeHerView) {
			// Follows or unfollows based on FavoriteRepository's current state, and redraws the
			// button only after the remote call succeeds.
			if (FavoriteRepository.isFavoriteUser(user)) {
				FavoriteRepository.removeFavoriteUser(user,	new DeleteCallback() {
					@Override
					public void done(AVException e) {
						if (e == null) {
							updateFollowButton();
						} else {
							ToastUtil.showShortToast("取消关注失败："+ e.getMessage());
						}
					}
				});
			} else {
				FavoriteRepository.addFavoriteUser(user, new SaveCallback() {
					@Override
					public void done(AVException e) {
						if (e == null) {
							updateFollowButton();
						} else {
							ToastUtil.showShortToast("取消关注失败："+ e.getMessage());
						}
					}
				});
			}
		} else if (v == portraitView) {
			ImagePreviewDialog.showImage(this, UserInfoHelper.getInstance().getAvatarUrl(user));
		} else if (v == likeView) {
			// Type 0 opens the followed-users list and type 1 (below) the follower list, matching
			// UserListActivity's loadData.
			if (followingCount > 0 && UserInfoHelper.getInstance().isSameUser(user)) {
				Intent intent = new Intent(this, UserListActivity.class);
				intent.putExtra("type", 0);
				this.startActivity(intent);
			}
		} else if (v == fansView) {
			if (fansCount > 0 && UserInfoHelper.getInstance().isSameUser(user)) {
				Intent intent = new Intent(this, UserListActivity.class);
				intent.putExtra("type", 1);
				this.startActivity(intent);
			}
		}
	}

	public void loadPosts() {
		// Blocks a second request while one runs, and any request after the last page.
		if (loading || endReached) {
			return;
		}
		
		loading = true;
		// The loading indicator shows only for later pages, not for the first load.
		if (pageCursor != 0) {
			findViewById(R.id.loading).setVisibility(View.VISIBLE);
		}
		
		FavoriteRepository.loadUserPosts(user, pageSize, pageCursor, new RemoteRepository.ResultCallback<PostModel>() {
			@Override
			public void onResult(List<PostModel> result, AVException e) {
				loading = false;
				findViewById(R.id.loading).setVisibility(View.GONE);
				// The end is assumed unless a full page arrived: with pageSize 10, a 10-post
				// result keeps paging and a 7-post result ends it.
				endReached = true;
				if (result != null && result.size() > 0) {					
					if (result.size() == pageSize) {
						endReached = false;
					}

					// A first-page result replaces what the adapter held; later pages append.
					if (pageCursor == 0) {
						postAdapter.clearPosts();
					}
					
					postAdapter.addPosts(result);
					// The next request continues from the lastUpdateTime of the last post, so
					// pages are keyed by time, not by offset.
					pageCursor = result.get(result.size() - 1).lastUpdateTime;
					postAdapter.notifyDataSetChanged();
				} else {
					if (pageCursor == 0) {
						postAdapter.clearPosts();
						postAdapter.notifyDataSetChanged();
					}
				}
			}
		});
	}

	@Override
	public void onScroll(AbsListView arg0, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// True while the last item is at least partly visible; the flags in loadPosts absorb the
		// many repeated calls.
		if (firstVisibleItem + visibleItemCount >= totalItemCount) {
			loadPosts();
		}
		
		// The fade is only recomputed while the header is the first visible item, so the last
		// value applied stays once it scrolls away.
		if (firstVisibleItem == 0) {
			if (listView.getChildAt(0) == null)
				return;

			// With topLayout 300px tall and 45dp equal to 90px, the range is 210px. Scrolling the
			// header up 105px gives alpha 1 - 0.5 = 0.5 for both the top layout and the title bar.
			// At 210px or more, alpha is clamped to 0 and float_layout is shown.
			int top = -headerView.getTop();
			float alpha = (float) top / (topLayout.getHeight() - UiUtil.dpToPx(45.0F));
			alpha = 1-alpha;
			if (alpha <= 0) {
				alpha = 0;
				findViewById(R.id.float_layout).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.float_layout).setVisibility(View.GONE);
			}
			topLayout.setAlpha(alpha);
			findViewById(R.id.title_layout).setAlpha(1-alpha);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
    	
	}

	/**
	 * Used by UserListActivity; the user travels as a parcelable extra that onCreate reads back.
	 */
	public static void start(Context context, AVUser user) {
		Intent intent = new Intent();
		intent.setClass(context, UserMainPageActivity.class);
		intent.putExtra("user", user);
        context.startActivity(intent);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int paramInt,
			long paramLong) {
		// Position 0 is the header view, which has no post.
		if (paramInt == 0)
			return;
		
        Intent intent = new Intent(this, PostDetailActivity.class);
        intent.putExtra("post", postAdapter.getPost(paramInt-1));
		// The title and content of the tapped row are greyed to mark the post as opened.
		TextView titleView = (TextView) view.findViewById(R.id.title); 
		titleView.setTextColor(parent.getContext().getResources().getColor(R.color.main_text_color_gray));
		startActivityForResult(intent, 0x4E21);
        TextView textView = (TextView) view.findViewById(R.id.content); 
        textView.setTextColor(parent.getContext().getResources().getColor(R.color.main_text_color_gray));	
	}
}
