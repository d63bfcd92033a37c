/*
 * Supplies the item count and the text for each item index.
 */
package com.quavatra.base.view.datepicker;

/**
 * 滚动轮的数据源
 */
public interface WheelAdapter {

	int getItemsCount();

	String getItem(int index);
}
