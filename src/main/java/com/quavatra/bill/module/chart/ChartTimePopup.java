/*
 * Offers a two-item dialog that leads to either a month picker or a start-and-end date picker. It
 * converts the picker text into integers and passes them to the listener.
 */
package com.quavatra.bill.module.chart;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.quavatra.base.view.datepicker.DatePickerListener;
import com.quavatra.base.view.datepicker.UIDatePicker;
import com.quavatra.bill.module.bill.view.UIMonthPicker;

/**
 * 时间选择：按月，或自定义起止日期
 */
public class ChartTimePopup {

	/**
	 * The two callbacks use different month bases, so a caller that feeds onRangeSelected months
	 * into Calendar has to subtract one itself.
	 */
	public interface OnTimeSelectListener {
		/** month从0开始 */
		void onMonthSelected(int year, int month);

		/** 月份从1开始 */
		void onRangeSelected(int startYear, int startMonth, int startDay, int endYear, int endMonth, int endDay);
	}

	public static void showRangePicker(final View anchor, final OnTimeSelectListener listener) {
		new AlertDialog.Builder(anchor.getContext())
				.setItems(new String[] { "按月选择", "自定义时间" }, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Item 0 is the month choice; any other index opens the custom range
						// picker.
						if (which == 0) {
							showMonthPicker(anchor, listener);
						} else {
							showDatePicker(anchor, listener);
						}
					}
				}).show();
	}

	private static void showMonthPicker(View anchor, final OnTimeSelectListener listener) {
		final UIMonthPicker picker = new UIMonthPicker(anchor.getContext());
		picker.setOnPickerSelectListener(new DatePickerListener() {
			@Override
			public void onSelect(View view, int tag) {
				String[] date = picker.getSelectDate().split("-");
				// The picker's 1-based month is turned into the 0-based month that onMonthSelected
				// expects; text not in year-month form makes parseInt throw.
				listener.onMonthSelected(Integer.parseInt(date[0]), Integer.parseInt(date[1]) - 1);
			}
		});
		picker.show();
	}

	private static void showDatePicker(View anchor, final OnTimeSelectListener listener) {
		final UIDatePicker picker = new UIDatePicker(anchor.getContext());
		picker.setTimeTitleView(true);
		picker.setOnPickerSelectListener(new DatePickerListener() {
			@Override
			public void onSelect(View view, int tag) {
				// 左右标题为 yyyy-MM-dd 或 yyyy/MM/dd
				String[] start = picker.getLeftTime().split("[-/]");
				String[] end = picker.getRightTime().split("[-/]");
				// Year, month and day of each side go through unchanged, so months stay 1-based
				// here.
				listener.onRangeSelected(Integer.parseInt(start[0]), Integer.parseInt(start[1]), Integer.parseInt(start[2]),
						Integer.parseInt(end[0]), Integer.parseInt(end[1]), Integer.parseInt(end[2]));
			}
		});
		picker.show();
	}
}
