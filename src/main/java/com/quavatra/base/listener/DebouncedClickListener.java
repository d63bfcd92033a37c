/*
 * Drops clicks that come within 500 ms of the last accepted click and passes the rest to
 * onSafeClick. The timestamp belongs to the listener instance, so views that share one instance
 * share one window.
 */
package com.quavatra.base.listener;

import android.view.View;

import java.util.Calendar;

public abstract class DebouncedClickListener implements View.OnClickListener {
	
	private final int clickInterval = 500; // 时间间隔，单位毫秒
	
	private long lastClickTime = 0; // 上次点击的时间

	@Override
	public void onClick(View v) {
		// 每次点击时，获取当前时间
		long currentTimeMillis = Calendar.getInstance().getTimeInMillis();
		
		// 防抖判断：时间间隔大于设定的间隔时间才执行
		if (currentTimeMillis - lastClickTime > clickInterval) {
			lastClickTime = currentTimeMillis; // 更新上次点击的时间
			// 调用需要防抖处理的点击操作
			onSafeClick(v); 
		}
	}
	
	// 抽象方法：需要防抖处理的点击事件，由具体的使用者实现
	public abstract void onSafeClick(View v);
}
