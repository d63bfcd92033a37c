/*
 * A custom View that draws five rows around the current item and moves it one row per item-height
 * of vertical drag. setCurrentItem wraps or clamps the index and notifies change listeners. Touch
 * handling also reports each step, and the end of a drag, to scroll listeners.
 */
package com.quavatra.base.view.datepicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚动轮：上下拖动切换当前项
 */
public class WheelView extends View {

	public interface OnWheelChangedListener {
		void onChanged(WheelView wheel, int oldValue, int newValue);
	}

	public interface OnWheelScrollListener {
		void onChanged(WheelView wheel);

		void onScrollingFinished(WheelView wheel);
	}

	private static final int VISIBLE_ITEMS = 5;

	private WheelAdapter adapter;
	private int currentItem;
	private boolean cyclic;
	private String label;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int itemHeight;
	private float lastY;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The row height is 36 dp in pixels; the text size is half of it, and onMeasure asks for
		// five rows of height.
		itemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36,
				context.getResources().getDisplayMetrics());
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(itemHeight / 2f);
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		// Keeps the index valid for a shorter adapter, and an empty adapter resets it to 0; no
		// change listener is notified here.
		if (currentItem >= adapter.getItemsCount()) {
			currentItem = Math.max(0, adapter.getItemsCount() - 1);
		}
		invalidate();
	}

	public WheelAdapter getAdapter() {
		return adapter;
	}

	public void setLabel(String label) {
		this.label = label;
		invalidate();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		int count = adapter.getItemsCount();
		if (cyclic) {
			// The double modulo handles negative indexes: with 12 items, -1 becomes ((-1 % 12) +
			// 12) % 12 = 11.
			index = ((index % count) + count) % count;
		} else {
			index = Math.max(0, Math.min(index, count - 1));
		}
		// Listeners fire only on a real change, after the field is updated, so getCurrentItem
		// already returns the new value.
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			for (OnWheelChangedListener listener : changingListeners) {
				listener.onChanged(this, old, currentItem);
			}
			invalidate();
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(itemHeight * VISIBLE_ITEMS, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (adapter == null) {
			return;
		}
		int count = adapter.getItemsCount();
		int center = getHeight() / 2;
		// i runs from -2 to 2, with row 0, the current item, at the vertical center; the
		// quarter-row offset lowers the baseline toward the row's middle.
		for (int i = -VISIBLE_ITEMS / 2; i <= VISIBLE_ITEMS / 2; i++) {
			int index = currentItem + i;
			if (cyclic && count > 0) {
				index = ((index % count) + count) % count;
			}
			String text = adapter.getItem(index);
			// Without cyclic mode, rows past either end get null from both shown adapters and are
			// left blank.
			if (text == null) {
				continue;
			}
			if (i == 0 && label != null) {
				text += label;
			}
			paint.setColor(i == 0 ? Color.BLACK : Color.GRAY);
			canvas.drawText(text, getWidth() / 2f, center + i * itemHeight + itemHeight / 4f, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			return true;
		case MotionEvent.ACTION_MOVE:
			// Only whole rows count: with a 36 px itemHeight, a 90 px upward drag gives 2 steps,
			// and lastY moves by 72, so the leftover 18 px carries into the next move.
			int steps = (int) ((lastY - event.getY()) / itemHeight);
			if (steps != 0) {
				lastY -= steps * itemHeight;
				// Scroll listeners hear every step, even when clamping at an end left the item
				// unchanged.
				setCurrentItem(currentItem + steps);
				for (OnWheelScrollListener listener : scrollingListeners) {
					listener.onChanged(this);
				}
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			for (OnWheelScrollListener listener : scrollingListeners) {
				listener.onScrollingFinished(this);
			}
			return true;
		}
		return super.onTouchEvent(event);
	}
}
