/*
 * Lists comments returned by RemoteRepository.queryReceivedComments for the current user, paging
 * further items in as the list is scrolled to its end, using loading, noMore and lastTime guards.
 * Every query response writes the current time under "LAST_FORUM_UNREAD". Tapping a row opens
 * CommentDetailActivity with that comment; when the detail screen finishes with RESULT_OK after a
 * delete, the row matching the returned objectId is removed.
 */
package com.quavatra.forum.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.AppHelper;
import com.quavatra.forum.R;
import com.quavatra.forum.adapter.PostCommentAdapter;
import com.quavatra.forum.data.RemoteRepository;
import com.quavatra.forum.model.CommentModel;

import java.util.List;

public class CommentToMeActivity extends BaseSwipeBackActivity implements View.OnClickListener, AbsListView.OnScrollListener, 
					AdapterView.OnItemClickListener {
	
	private ImageView backButton;
	private ListView listView;
	private PostCommentAdapter adapter;
	private boolean loading = false;
	private boolean noMore = false;
	/**
	 * The lastUpdateTime of the last loaded comment; 0 means the first page, which clears the
	 * adapter before items are added.
	 */
	private long lastTime = 0;
	private int pageSize = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment_to_me);
		initViews();
		bindListeners();
		initAdapter();
	}
	
	private void initViews() {
		backButton = (ImageView) findViewById(R.id.imgBack);
		listView = (ListView) findViewById(R.id.listView);
	}
	
	private void bindListeners() {
		backButton.setOnClickListener(this);
		listView.setOnScrollListener(this);
		listView.setOnItemClickListener(this);
	}
	
	private void initAdapter() {
		listView.setAdapter(adapter = new PostCommentAdapter());
		// Starts the first page request right after the adapter is attached.
		loadComments();
	}
	
	public void loadComments() {
		if (loading || noMore) {
			return;
		}
		loading = true;
		if (lastTime > 0) {
			findViewById(R.id.loading).setVisibility(View.VISIBLE);
		}
		RemoteRepository.queryReceivedComments(
				pageSize, lastTime, AVUser.getCurrentUser(), 
				new RemoteRepository.ResultCallback<CommentModel>() {

					@Override
					public void onResult(List<CommentModel> list,
							AVException exception) {
						// The timestamp is written on every response, including errors and empty
						// pages, before the list is checked.
						AppHelper.putString("LAST_FORUM_UNREAD", System.currentTimeMillis() + "");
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
							// Unlike the detail screen, the cursor here comes from the last item
							// of the page just received.
							lastTime = list.get(list.size() - 1).lastUpdateTime;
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
		if (firstVisibleItem + visibleItemCount >= totalItemCount) {
			loadComments();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == backButton) {
			finish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, CommentDetailActivity.class);
		// This list has no header, so position maps straight to the adapter index.
		intent.putExtra("model", adapter.getComment(position));
		// The request code must match the one checked in onActivityResult.
		startActivityForResult(intent, 20002);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 20002 && resultCode == RESULT_OK) {
			// The "objectId" extra comes from CommentDetailActivity.deleteComment, which is the
			// only path there that sets RESULT_OK.
			adapter.removeComment(data.getStringExtra("objectId"));
			adapter.notifyDataSetChanged();
		}
	}
}
