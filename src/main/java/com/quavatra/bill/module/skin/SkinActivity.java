/*
 * Shows the online skin catalogue as a two-group expandable list and pages more entries in as the
 * user scrolls to the bottom. Each page request goes through SkinQuery with the creation date of
 * the last item received as its cursor. Results are handed to SkinListAdapter, which sorts them
 * into the free and paid groups.
 */
package com.quavatra.bill.module.skin;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.bill.R;
import com.quavatra.forum.data.RemoteRepository.ResultCallback;

import java.util.Date;
import java.util.List;

public class SkinActivity extends BaseSwipeBackActivity implements
		View.OnClickListener, ExpandableListView.OnGroupClickListener {

	private ExpandableListView list;
	private SkinListAdapter adapter;
	private ImageView backButton;
	private TextView rightButton;

	/**
	 * loading blocks overlapping requests; finished stops paging once a page comes back short or
	 * empty.
	 */
	private boolean loading = false, finished = false;

	/**
	 * null on the first request, so SkinQuery applies no lower bound.
	 */
	private Date lastCreatedDate = null;

	private int pageSize = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bill_skin);
		initViews();
		setupList();
		setupListeners();
		loadSkins();
	}

	private void initViews() {
		backButton = (ImageView) findViewById(R.id.imgBack);
		list = (ExpandableListView) findViewById(R.id.list);
		rightButton = (TextView) findViewById(R.id.tvRight);
	}

	private void setupList() {
		adapter = new SkinListAdapter();
		list.setAdapter(adapter);
		list.setGroupIndicator(null);
		// The adapter always reports two groups, so both indexes exist.
		list.expandGroup(0);
		list.expandGroup(1);
		list.setOnGroupClickListener(this);
	}

	private void setupListeners() {
		backButton.setOnClickListener(this);
		list.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int first, int count, int total) {
				// Fires whenever the last visible row reaches the end of the list, including the
				// first layout; the guard in loadSkins absorbs the repeated calls.
				if (first + count >= total) {
					loadSkins();
				}
			}
		});

		rightButton.setOnClickListener(this);
	}

	public void loadSkins() {
		if (loading || finished) {
			return;
		}
		loading = true;
		findViewById(R.id.loading).setVisibility(View.VISIBLE);
		SkinQuery.queryOnlineSkins(pageSize, lastCreatedDate,
				new ResultCallback() {
					@Override
					public void onResult(List result, AVException e) {
						loading = false;
						// Set to finished first and reopened when a full page arrives or the query
						// fails, so an empty or short result ends paging.
						finished = true;
						findViewById(R.id.loading).setVisibility(View.GONE);
						if (e != null) {
							finished = false;
							return;
						}
						if (result != null && result.size() > 0) {
							// With pageSize 10, a page of 10 reopens paging, while a page of 7
							// leaves finished true and stops further requests.
							if (result.size() == pageSize) {
								finished = false;
							}
							adapter.addSkins(result);
							// The next request asks for entries created after this item, matching
							// the ascending creation order of the query.
							lastCreatedDate = ((SkinInfo) result.get(result
									.size() - 1)).createdDate;
							adapter.notifyDataSetChanged();
						}
					}
				});
	}

	@Override
	public void onClick(View v) {
		if (v == backButton) {
			finish();
		} else if (v == rightButton) {
		}
	}

	@Override
	public boolean onGroupClick(ExpandableListView list, View v, int groupPosition,
			long childPosition) {
		// Consuming every group click keeps both groups expanded.
		return true;
	}
}
