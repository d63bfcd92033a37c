/*
 * Year-and-month picker built on UIDatePicker. It hides the day column, returns the selection as
 * year-month, and shows itself as a full-width dialog at a chosen gravity, bottom by default.
 */
package com.quavatra.bill.module.bill.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.quavatra.base.view.datepicker.UIDatePicker;
import com.quavatra.bill.R;

public class UIMonthPicker extends UIDatePicker {
	int gravity = Gravity.BOTTOM;
	public UIMonthPicker(Context context) {
		super(context);
		findViewById(R.id.day).setVisibility(View.GONE);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) findViewById(R.id.year).getLayoutParams();
		// With the day column gone, the year column's margins are cleared.
		params.setMargins(0,0,0,0);
		findViewById(R.id.year).setLayoutParams(params);
	}
	
	@Override
	public String getSelectDate(){
		// Parsing drops leading zeros, so a month string "07" comes out as 7 in the result.
		int y = Integer.parseInt(getYear());
		int m = Integer.parseInt(getMonth());
		return y + "-" + m ;
	}
	
	@Override
    public void setGravity(int gravity) {
        this.gravity = gravity;
    }
	
	@Override
    public void show() {
        // The window attributes are read and changed only after show(), then the picker is set as
        // the dialog content.
        dialog.show();
        window = dialog.getWindow();
        windowParams = window.getAttributes();
        windowParams.gravity = gravity;
        windowParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
        dialog.onWindowAttributesChanged(windowParams);
        window.setWindowAnimations(com.quavatra.starts.R.style.PopupAnimation);
        dialog.setContentView(this);
    }
}
