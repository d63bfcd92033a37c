/*
 * Maps index i to min + i, formatted with the pattern when one is given; for example, min 1 with
 * "%02d" at index 4 gives "05".
 */
package com.quavatra.base.view.datepicker;

/**
 * 数字数据源，min到max（含）
 */
public class NumericWheelAdapter implements WheelAdapter {

	private int min;
	private int max;
	private String format;

	public NumericWheelAdapter(int min, int max) {
		this(min, max, null);
	}

	public NumericWheelAdapter(int min, int max, String format) {
		this.min = min;
		this.max = max;
		this.format = format;
	}

	@Override
	public int getItemsCount() {
		// Both ends are counted: min 1 and max 12 give 12 items.
		return max - min + 1;
	}

	@Override
	public String getItem(int index) {
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		int value = min + index;
		return format != null ? String.format(format, value) : Integer.toString(value);
	}
}
