/*
 * Lists the users tied to the current account: the integer "type" extra picks followed users (0,
 * the default) or followers (1). onCreate sets the layout, then runs initViews, bindListeners and
 * loadData in that order, because the listeners and the data callbacks need the views and the
 * adapter to exist. Tapping a row opens that user's profile page.
 */
package com.quavatra.forum.activity.user;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.forum.R;
import com.quavatra.forum.data.FavoriteRepository;
import com.quavatra.forum.data.RemoteRepository;

import java.util.ArrayList;
import java.util.List;

public class UserListActivity extends BaseSwipeBackActivity implements View.OnClickListener,AdapterView.OnItemClickListener {
	//UI
	private ImageView backButton;
	private TextView titleView;
	private ListView listView;
	
	//Data
	private int type = 0;
	private UserAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_list);
		type = getIntent().getIntExtra("type", 0);
		initViews();
		bindListeners();
		loadData();
	}

	private void initViews() {
		backButton = (ImageView) findViewById(R.id.imgBack);
		titleView = (TextView) findViewById(R.id.tvTitle);
		if (type == 1)
			titleView.setText("我的粉丝");
		else
			titleView.setText("我的关注");
		listView = (ListView) findViewById(R.id.list);
		// The adapter field is assigned here and filled later by the loadData callbacks.
		listView.setAdapter(adapter = new UserAdapter());
	}

	private void bindListeners() {
		backButton.setOnClickListener(this);
		listView.setOnItemClickListener(this);
	}

	private void loadData() {
		if (type == 0) { //favorite
			// The callback leaves its result and error arguments unused and rebuilds rows from the
			// static FavoriteRepository.favoriteUsers, taking each record's "like" user.
			FavoriteRepository.fetchFavoriteUsers(new RemoteRepository.ResultCallback() {
				@Override
				@SuppressWarnings("unchecked")
				public void onResult(List result, AVException e) {
					ArrayList<AVUser> users = new ArrayList<AVUser>();
					for (int i = 0; i < FavoriteRepository.favoriteUsers.size(); i++) {
						users.add(FavoriteRepository.favoriteUsers.get(i).getAVUser("like"));
					}
					// addUsers appends, and notifyDataSetChanged makes the ListView redraw with
					// the new rows.
					adapter.addUsers(users);
					adapter.notifyDataSetChanged();
				}
			});
		} else { //follower
			// Followers come from FavoriteRepository.followers, taking each record's "user" field,
			// and the adapter is changed inside runOnUiThread.
			FavoriteRepository.fetchFollowers(new RemoteRepository.ResultCallback() {
				@Override
				@SuppressWarnings("unchecked")
				public void onResult(List result, AVException e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ArrayList<AVUser> users = new ArrayList<AVUser>();
							for (int i = 0; i < FavoriteRepository.followers.size(); i++) {
								users.add(FavoriteRepository.followers.get(i).getAVUser("user"));
							}
							adapter.addUsers(users);
							adapter.notifyDataSetChanged();
						}
					});
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		if (v == backButton) {
			this.finish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Positions map straight to adapter users because this list has no header view.
		UserMainPageActivity.start(this, adapter.getUser(position));		
	}
}
