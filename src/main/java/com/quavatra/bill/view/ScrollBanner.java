/*
 * Scrolls a list of strings vertically through two stacked TextViews, one sliding out while the
 * other slides in. setList cancels any pending tick and resets the index. When the list has at
 * least two items it starts a Handler loop. Each tick swaps which view is outgoing, fills both
 * texts, animates them by scrollDistance pixels over 500 ms and reposts itself 3000 ms later.
 */
package com.quavatra.bill.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavatra.bill.R;

import java.util.List;

/**
 * 滚动banner
 */

public class ScrollBanner extends LinearLayout {

	// 移动距离
	private int scrollDistance = 100;
	private TextView firstTextView, secondTextView;
	// 数据源
	private List<String> items;

	private Handler handler;
	/**
	 * 任务
	 */
	private Runnable scrollTask;
	/**
	 * context
	 */
	private Context context;
	/**
	 * 是否已反转
	 */
	private boolean flipped = false;
	/**
	 * 当前显示的文本索引
	 */
	private int currentIndex = 0;

	public ScrollBanner(Context context) {
		this(context, null);
		this.context = context;
	}

	public ScrollBanner(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		this.context = context;
	}

	public ScrollBanner(final Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;

		View view = LayoutInflater.from(context).inflate(R.layout.instroduct_layout, this);

		firstTextView = (TextView) view.findViewById(R.id.tv1);
		secondTextView = (TextView) view.findViewById(R.id.tv2);

		handler = new Handler();
		scrollTask = new Runnable() {
			@Override
			public void run() {
				// When flipped is true, the first view carries items[currentIndex] out and the
				// second brings the next item in; when false the two views swap roles.
				flipped = !flipped;
				// With three items, the first tick shows 0 then 1 and the second shows 1 then 2.
				// On the third tick currentIndex is 2, the last index, so it resets to 0 and shows
				// 0 then 1 again.
				if (currentIndex == items.size() - 1) {
					// 本轮播放完成,继续下一轮
					currentIndex = 0;
				}
				if (flipped) {
					firstTextView.setText(items.get(currentIndex++));
					secondTextView.setText(items.get(currentIndex));
				} else {
					secondTextView.setText(items.get(currentIndex++));
					firstTextView.setText(items.get(currentIndex));
				}

				firstOffsetFrom = flipped ? 0 : scrollDistance;
				firstOffsetTo = flipped ? -scrollDistance : 0;
				ObjectAnimator animator1 = ObjectAnimator.ofFloat(firstTextView, "translationY", new float[] { firstOffsetFrom, firstOffsetTo });
				animator1.setDuration(500).start();

				secondOffsetFrom = flipped ? scrollDistance : 0;
				secondOffsetTo = flipped ? 0 : -scrollDistance;
				ObjectAnimator animator2 = ObjectAnimator.ofFloat(secondTextView, "translationY", new float[] { secondOffsetFrom, secondOffsetTo });
				animator2.setDuration(500).start();

				// The loop reposts itself indefinitely; removeCallbacks in setList is the only
				// place it is cancelled.
				handler.postDelayed(scrollTask, 3000);
			}
		};

	}

	public List<String> getList() {
		return items;
	}

	public void setList(List<String> list) {
		this.items = list;
		handler.removeCallbacks(scrollTask);
		currentIndex = 0;
		// A null list or a single-item list starts no loop, so nothing scrolls.
		if (list != null && list.size() > 1) {
			handler.post(scrollTask);
		}
	}

	private int firstOffsetFrom;
	private int firstOffsetTo;
	private int secondOffsetFrom;
	private int secondOffsetTo;

}
