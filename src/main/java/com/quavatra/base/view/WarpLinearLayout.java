/*
 * A flow layout in which onMeasure and onLayout apply the same line-breaking rule. Visible
 * children go left to right, and a new line starts when the next child plus the horizontal gap
 * would pass the content width. Each line is as tall as its tallest child, and grivate shifts each
 * line left, right or to the center.
 */
package com.quavatra.base.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * 自动换行的流式布局：子控件从左到右排列，放不下时换行
 */
public class WarpLinearLayout extends ViewGroup {

	/** 行内对齐：0 靠左，1 靠右，2 居中 */
	private int grivate = 0;
	/** 子控件之间的横向、纵向间距 */
	private int horizontalSpace = 0, verticalSpace = 0;

	public WarpLinearLayout(Context context) {
		this(context, null);
	}

	public WarpLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setGrivate(int grivate) {
		this.grivate = grivate;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		// With an unspecified width nothing ever wraps, so all children land on one line.
		int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
				: MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		int lineWidth = 0, lineHeight = 0, height = 0, width = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			int cw = child.getMeasuredWidth(), ch = child.getMeasuredHeight();
			// The lineWidth > 0 test lets the first child of a line stay even when it is wider
			// than maxWidth; an oversized child gets its own line, and the matching test in
			// onLayout always advances end, so the loop cannot stall.
			if (lineWidth > 0 && lineWidth + horizontalSpace + cw > maxWidth) {
				height += lineHeight + verticalSpace;
				lineWidth = 0;
				lineHeight = 0;
			}
			// Worked example: with maxWidth 200, a gap of 10 and widths 80, 80, 50, the second
			// child brings the line to 170; the third would need 230, so it starts line two at 50.
			lineWidth += (lineWidth > 0 ? horizontalSpace : 0) + cw;
			lineHeight = Math.max(lineHeight, ch);
			width = Math.max(width, lineWidth);
		}
		// The last line is never added inside the loop, so its height is added here together with
		// the vertical padding.
		height += lineHeight + getPaddingTop() + getPaddingBottom();
		width += getPaddingLeft() + getPaddingRight();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
		int top = getPaddingTop();
		int start = 0;
		while (start < getChildCount()) {
			// 找出这一行能放下的子控件
			int end = start, lineWidth = 0, lineHeight = 0;
			while (end < getChildCount()) {
				View child = getChildAt(end);
				if (child.getVisibility() != GONE) {
					if (lineWidth > 0 && lineWidth + horizontalSpace + child.getMeasuredWidth() > maxWidth)
						break;
					lineWidth += (lineWidth > 0 ? horizontalSpace : 0) + child.getMeasuredWidth();
					lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
				}
				end++;
			}
			int left = getPaddingLeft();
			if (grivate == 1) {
				left += maxWidth - lineWidth;
			} else if (grivate == 2) {
				// Centering splits the leftover space evenly; with maxWidth 200 and a 170-wide
				// line, left shifts by 15.
				left += (maxWidth - lineWidth) / 2;
			}
			for (int i = start; i < end; i++) {
				View child = getChildAt(i);
				if (child.getVisibility() == GONE)
					continue;
				child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
				left += child.getMeasuredWidth() + horizontalSpace;
			}
			top += lineHeight + verticalSpace;
			start = end;
		}
	}

	public void setHorizontal_Space(int horizontalSpace) {
		this.horizontalSpace = horizontalSpace;
		requestLayout();
	}

	public void setVertical_Space(int verticalSpace) {
		this.verticalSpace = verticalSpace;
		requestLayout();
	}
}
