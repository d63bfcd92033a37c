/*
 * A single callback that receives the triggering view and an integer tag.
 */
package com.quavatra.base.view.datepicker;

import android.view.View;

/**
 * 选择器确定回调
 */
public interface DatePickerListener {

	void onSelect(View view, int tag);
}
