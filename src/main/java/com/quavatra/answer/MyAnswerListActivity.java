/*
 * Lists answers in pages of ten, using the same layout, paging flags and generation check as the
 * question's answer list but with no header. loadAnswers is called with a null question id and its
 * boolean flag set to true. Tapping a row opens AnswerDetailActivity with the answer and the
 * question stored on it. Pull-to-refresh, or a 30002 RESULT_OK, restarts from page one.
 */
package com.quavatra.answer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.quavatra.answer.adapter.AnswerAdapter;
import com.quavatra.answer.data.AnswerRemote;
import com.quavatra.answer.model.AnswerModel;
import com.quavatra.answer.model.BaseModel;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.UiUtil;
import com.quavatra.forum.R;

import java.util.List;

public class MyAnswerListActivity extends BaseSwipeBackActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, AbsListView.OnScrollListener,
		AdapterView.OnItemClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_question_list);
		// With no header view, list positions equal adapter indexes.
		emptyView = (View) findViewById(R.id.empty_bg);
		backButton = (ImageView) findViewById(R.id.imgBack);

		listView = (ListView) findViewById(R.id.list);
		adapter = new AnswerAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);

		backButton.setOnClickListener(this);
		emptyView.setOnClickListener(this);
		findViewById(R.id.tvAsk).setVisibility(View.GONE);

		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
		refreshLayout.setColorSchemeColors(getResources().getColor(R.color.title_bg_color));
		refreshLayout.setOnRefreshListener(this);

		refreshLayout.setRefreshing(true);
		loadNextPage();
	}

	/**
	 * Resets paging and bumps loadGeneration, so any reply still in flight is ignored when it
	 * arrives; clearing loading lets the new request start at once.
	 */
	public void refresh() {
		pageIndex = 0;
		reachedEnd = false;
		loading = false;
		loadGeneration++;
		loadNextPage();
	}

	public void showEmpty() {
		if (adapter.getCount() == 0) {
			ViewGroup.LayoutParams layoutParams = emptyView.getLayoutParams();
			// Same placeholder sizing as the question list: the free width times 268/680,
			// multiplied first so integer division keeps precision.
			layoutParams.height = (AppConfig.screenWidth - UiUtil.dpToPx(40)) * 268 / 680;
			emptyView.setVisibility(View.VISIBLE);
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
		Intent intent = new Intent(this, AnswerDetailActivity.class);
		// Rows are cast to AnswerModel to reach their question, so the adapter must hold
		// AnswerModel rows; the detail screen needs both extras.
		AnswerModel anser = (AnswerModel) adapter.getModel(position);
		intent.putExtra("answer", anser);
		intent.putExtra("question", anser.question);
		startActivity(intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 30002 && resultCode == RESULT_OK){
			refreshLayout.setRefreshing(true);
			refresh();
		}
	}

	// ------------------分页加载-------------------------
	@Override
	public void onRefresh() {
		refresh();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	public void loadNextPage() {
		if (loading || reachedEnd) {
			return;
		}
		loading = true;
		if (pageIndex > 0) {
			findViewById(R.id.loading).setVisibility(View.VISIBLE);
		}

		final int generation = loadGeneration;
		// Differs from the question list only in the null id and the true flag.
		AnswerRemote.loadAnswers(null, pageSize, pageIndex, true, new AnswerRemote.ListCallback() {

			@Override
			public void onResult(List<BaseModel> result) {
				if (generation != loadGeneration) {
					return;
				}
				refreshLayout.setRefreshing(false);
				loading = false;
				findViewById(R.id.loading).setVisibility(View.GONE);
				pageIndex++;
				// Paging continues only when a full page of pageSize rows came back; fewer rows,
				// or none, marks the end.
				reachedEnd = true;
				if (result != null && result.size() > 0) {
					if (result.size() == pageSize) {
						reachedEnd = false;
					}
					if (pageIndex == 1) {
						adapter.clearItems();
					}
					emptyView.setVisibility(View.GONE);
					adapter.addItems(result);
					adapter.notifyDataSetChanged();

				} else {
					showEmpty();
				}

			}
		});
	}

	@Override
	public void onScroll(AbsListView list, int index, int count, int total) {
		// Requests the next page when the last row comes into view; loadNextPage drops the call
		// while a load is pending or once the end is reached.
		if (index + count >= total) {
			loadNextPage();
		}
	}

	private ImageView backButton;

	private ListView listView;
	private AnswerAdapter adapter;
	private View emptyView;

	private SwipeRefreshLayout refreshLayout;

	/**
	 * Paging state with the same meaning as in AnswerListActivity: next page index, end flag,
	 * in-flight flag, and the generation that marks replies as stale.
	 */
	private int pageSize = 10;
	private int pageIndex = 0;
	private boolean reachedEnd = false;
	private boolean loading = false;
	private int loadGeneration = 0;

}
