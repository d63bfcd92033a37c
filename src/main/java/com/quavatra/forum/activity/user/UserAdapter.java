/*
 * Backs a ListView of AVUser rows, each with an avatar, a nickname and a follow toggle. addUsers
 * appends rows and getView renders them. getView stores each row's user as the toggle view's tag,
 * so the one shared onClick knows which user was tapped. onClick follows or unfollows that user
 * through FavoriteRepository and relabels the view only on success; a failure shows a toast.
 */
package com.quavatra.forum.activity.user;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.DeleteCallback;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.common.ImageHelper;
import com.quavatra.common.UserInfoHelper;
import com.quavatra.base.util.ToastUtil;
import com.quavatra.forum.R;
import com.quavatra.forum.data.FavoriteRepository;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class UserAdapter extends BaseAdapter implements View.OnClickListener {
	/**
	 * Backing list in display order; positions given to getItem, getUser and getView index
	 * straight into it.
	 */
	private ArrayList<AVUser> users = new ArrayList<AVUser>();
	
	@Override
	public Object getItem(int paramInt) {
		return getUser(paramInt);
	}

	@Override
	public long getItemId(int paramInt) {
		return 0;
	}

	/**
	 * Appends rather than replaces, so passing the same users twice lists them twice; a null list
	 * is ignored.
	 */
	public void addUsers(ArrayList<AVUser> newUsers) {
		if (newUsers == null)
			return;
		
		users.addAll(newUsers);
	}
	
	@Override
	public int getCount() {
		return users.size();
	}

	public AVUser getUser(int index) {
		return users.get(index);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup paramViewGroup) {
		// A recycled row is reused when offered and a new one inflated otherwise, so every view
		// below is rebound for the current position.
		if (convertView == null) {
			convertView = LayoutInflater.from(paramViewGroup.getContext()).inflate(R.layout.user_adapter, null);
		}
		
        ImageView iconView = (ImageView) convertView.findViewById(R.id.user_icon);
        TextView usernameView = (TextView) convertView.findViewById(R.id.username);
        TextView likeHerView = (TextView) convertView.findViewById(R.id.like_her);
        final AVUser user = getUser(position);
        String iconUrl = UserInfoHelper.getInstance().getAvatarUrl(user);
        ImageLoader.getInstance().displayImage(iconUrl, iconView, ImageHelper.avatarOptions());
        usernameView.setText(UserInfoHelper.getInstance().getNickname(user, convertView.getResources().getString(R.string.app_name)));
        // The tag carries this row's user to onClick, which all rows share.
        likeHerView.setTag(getUser(position));
        likeHerView.setOnClickListener(this);
        updateFollowState(user, likeHerView);
        return convertView;
	}

    /**
     * Reads the current follow state from FavoriteRepository each time: the followed label for a
     * favorite, the follow label otherwise.
     */
    private void updateFollowState(AVUser user, TextView likeHerView) {
    	if (FavoriteRepository.isFavoriteUser(user)) {
    		likeHerView.setText("已关注");	
    	} else {
    		likeHerView.setText("关注");
    	}
    }

	@Override
	public void onClick(final View v) {
		final AVUser user = (AVUser) v.getTag();
        if (FavoriteRepository.isFavoriteUser(user)) {
			FavoriteRepository.removeFavoriteUser(user, new DeleteCallback() {
				@Override
				public void done(AVException e) {
					if (e == null) {
						// The tapped view is relabelled only after the remote change succeeds, by
						// reading the state back from FavoriteRepository.
						updateFollowState(user, (TextView) v);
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
						updateFollowState(user, (TextView) v);
					} else {
						ToastUtil.showShortToast("取消关注失败："+ e.getMessage());
					}
				}
			});
        }
	}
}
