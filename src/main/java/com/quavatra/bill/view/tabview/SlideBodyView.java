/*
 * Lays out its children side by side, each one view width wide, and lets a horizontal drag page
 * between them. scrollPosition holds the content offset as a value of zero or less, with page n at
 * -n * width, while the view's scrollX is its negation. A drag moves the content directly; on
 * release the position is clamped or snapped to a page with a Scroller. computeScroll then steps
 * the animation and reports each offset and the final page to the registered
 * SlidePositionListener. As a listener itself, onPositionChanged scrolls to the requested page.
 */
package com.quavatra.bill.view.tabview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Scroller;

public class SlideBodyView extends FrameLayout implements SlidePositionListener {

	private SlidePositionListener positionListener;

	/** 标记屏幕宽度 */
	private int viewWidth;
	private float downX;
	/** 当前滚动位置 */
	private float scrollPosition;

	/**
	 * The scrollX applied during a drag, kept within 0 to (childCount - 1) * viewWidth.
	 */
	private int clampedScroll;

	private VelocityTracker velocityTracker;

	private int scrollDuration = 500;

	private Scroller scroller;
	private int pageIndex = 0;

	private float startOffset = 0;

	/**
	 * Touch Filter
	 */
	private boolean touchFilterEnabled = true;

	public SlideBodyView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		// Scroller初始化
		this.scroller = new Scroller(context);
	}

	public void setSlidePositionListener(SlidePositionListener listener) {
		this.positionListener = listener;
	}

	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
		// 记录屏幕宽度
		this.viewWidth = this.getWidth();

		// 如果没有内容
		if (this.getChildCount() == 0)
			return;

		// the offset of the visible pane
		int offset = 0;
		final int childCount = this.getChildCount();

		for (int index = 0; index < childCount; index++) {
			final View child = this.getChildAt(index);

			// GONE children take no slot, so the visible pages are packed with no gaps.
			if (child.getVisibility() != View.GONE) {
				// 设置子View的布局,默认为全屏
				child.layout(offset, 0, offset + this.viewWidth, this.getHeight());
				offset += this.viewWidth;
			}
		}
	}

	@Override
	public boolean onTouchEvent(final MotionEvent ev) {
		if (!touchFilterEnabled) {
			return true;
		}
		// 在滚动动画过程中，不再响应手势
		if (this.scroller.computeScrollOffset()) {
			// While a snap animation is still running, touch events are swallowed so a drag cannot
			// fight the Scroller.
			return true;
		}
		if (this.velocityTracker == null) {
			this.velocityTracker = VelocityTracker.obtain();
		}
		this.velocityTracker.addMovement(ev);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			this.downX = ev.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			// With width 1000 and scrollPosition -1000 (page 1), dragging 200 px to the left (x -
			// downX = -200) gives clampedScroll = -(-1000 - 200) = 1200.
			this.clampedScroll = -(int) (this.scrollPosition + ev.getX() - this.downX);

			// 如果滑动越界则用边界值
			if (this.clampedScroll < 0) {
				this.clampedScroll = 0;
			} else if (this.clampedScroll > (this.getChildCount() - 1) * this.viewWidth) {
				this.clampedScroll = (this.getChildCount() - 1) * this.viewWidth;
			}
			this.scrollTo(this.clampedScroll, 0);
			break;
		case MotionEvent.ACTION_UP:
			// Accumulates the drag distance. Only a position strictly inside the bounds is
			// snapped; an out-of-range one is clamped without animating.
			this.scrollPosition += (ev.getX() - this.downX);

			if (this.scrollPosition > 0) {
				this.scrollPosition = 0;
			} else if (this.scrollPosition < -(this.getChildCount() - 1) * this.viewWidth) {
				// 该部分作用是在滑动到最后一页继续滑动即回滚到最后一页的滑动距离
				this.scrollPosition = -(this.getChildCount() - 1) * this.viewWidth;
			} else {
				// 开始滚屏，移动到合适的距离
				this.snapToPage();
			}
		default:
			break;
		}
		return true;
	}

	/**
	 * When disabled, every touch event is consumed without moving anything.
	 */
	public void setTouchFliterEnable(boolean enable) {
		touchFilterEnabled = enable;
	}

	/**
	 * 调整View滑动到合适的位置
	 */
	private void snapToPage() {
		// 获取滑动速度(DPI/S)
		int velocityX = 0;
		if (this.velocityTracker != null) {
			final VelocityTracker tempVelocityTracker = this.velocityTracker;
			tempVelocityTracker.computeCurrentVelocity(1000);
			velocityX = (int) tempVelocityTracker.getXVelocity();

			if (this.velocityTracker != null) {
				// The tracker is recycled after each snap, and onTouchEvent obtains a new one on
				// the next event.
				this.velocityTracker.recycle();
				this.velocityTracker = null;
			}
		}

		// Stops any running animation so the new scroll starts from scrollPosition.
		this.scroller.abortAnimation();

		// Division truncates toward zero. With width 1000 and scrollPosition -1300, a rightward
		// fling (> 600) gives -1000 (page 1) and a leftward fling (< -600) gives -2000 (page 2).
		// With no fling, the remainder -300 has magnitude below 500, giving -1000, while -1700
		// would give -2000.
		int destScreen = 0;
		// 如果滑动速度大于600DPI/S
		if (velocityX > 600) {
			destScreen = ((int) this.scrollPosition / this.viewWidth) * this.viewWidth;
		}

		// 如果滑动速度小于-600DPI/S
		else if (velocityX < -600) {
			destScreen = ((int) this.scrollPosition / this.viewWidth - 1) * this.viewWidth;
		} else {
			// 如果滑动距离占总宽度的比例已经超过1/2则跳往下一页
			if (Math.abs(this.scrollPosition % this.viewWidth) < this.viewWidth / 2) {
				destScreen = ((int) this.scrollPosition / this.viewWidth) * this.viewWidth;
			} else {
				destScreen = ((int) this.scrollPosition / this.viewWidth - 1) * this.viewWidth;
			}
		}

		// 开始滑动，终点由setFinalX确定
		this.scroller.startScroll((int) this.scrollPosition, 0, destScreen, 0, this.scrollDuration);
		this.scroller.setFinalX(destScreen);
		// 刷新View
		this.postInvalidate();
	}

	/** 在滚屏过程中使用此方法获取邻近位置上的坐标位置 */
	@Override
	public void computeScroll() {
		// 在没有滚动完成前
		if (this.scroller.computeScrollOffset()) {
			// 获取目前的X坐标
			this.scrollPosition = this.scroller.getCurrX();
			// 已经抵达目的X坐标
			if (this.scrollPosition == this.scroller.getFinalX()) {
				// 传递页码给调用者
				this.positionListener.onPositionChanged((int) Math.abs(this.scrollPosition / this.viewWidth));
			}
			// 移动到指定X坐标
			this.scrollTo((int) -this.scrollPosition, 0);
			this.postInvalidate();
		}
	}

	public Scroller getScroller() {
		return this.scroller;
	}

	public void scrollToPage(final int index) {
		scroller.abortAnimation();
		int destScreen = 0;
		if (viewWidth == 0) {
			destScreen = 0;
		} else if (Math.abs(scrollPosition % viewWidth) < viewWidth / 2) {
			destScreen = (((int) scrollPosition / viewWidth)) * viewWidth;
		} else {
			destScreen = ((int) scrollPosition / viewWidth - 1) * viewWidth;
		}
		// The target comes straight from the page index; index 2 with width 1000 gives -2000.
		destScreen = -viewWidth * index;

		// 开始滑动，终点由setFinalX确定
		this.scroller.startScroll((int) this.scrollPosition, 0, destScreen, 0, this.scrollDuration);
		this.scroller.setFinalX(destScreen);
		// 刷新View
		this.postInvalidate();
	}

	@Override
	public void scrollTo(int x, int y) {
		super.scrollTo(x, y);
		// Every scroll, including each animation frame from computeScroll, is reported to
		// positionListener, so it must be set before any scroll happens.
		this.positionListener.onSlideOffset(x);
	}

	@Override
	public void onPositionChanged(int position) {
		// Lets a tab bar drive this view: selecting page n animates the content to -n * viewWidth.
		scrollToPage(position);
	}

	@Override
	public void onSlideOffset(float offset) {
	}
}
