/*
 * Builds its content in code as a vertically centered horizontal row holding a spinning
 * ProgressBar and a TextView; messageView is public so callers set the text directly.
 */
package com.quavatra.base.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 加载中对话框：转圈加文字
 */
public class LoadingDialog extends Dialog {

	public TextView messageView;

	public LoadingDialog(Context context) {
		super(context);
		LinearLayout layout = new LinearLayout(context);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		// Padding values are raw pixels, not dp.
		layout.setPadding(40, 40, 40, 40);
		layout.addView(new ProgressBar(context));
		messageView = new TextView(context);
		messageView.setPadding(30, 0, 0, 0);
		layout.addView(messageView);
		setContentView(layout);
	}
}
