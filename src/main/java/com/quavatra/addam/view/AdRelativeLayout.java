/*
 * Builds an ad strip in code. An AdWebView is asked for a 60dp-square ad and placed in an 80dp box
 * against the right edge. A grey 13dp text label with a 15dp right margin is laid over it, and
 * tapping the label hides the whole strip. Both children are created in the constructor, so the
 * strip is complete as soon as it is instantiated or inflated.
 */
package com.quavatra.addam.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavatra.base.util.UiUtil;

public class AdRelativeLayout extends RelativeLayout {

	public AdRelativeLayout(Context context) {
		this(context, null);
	}
	public AdRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}
	private void initViews() {
		AdWebView adview = new AdWebView(getContext());
		int width = UiUtil.dpToPx(60);
		int height = width;
		adview.loadUrl("http://www.adchannel.example/channel21.html?w=" + width + "&h=" + height);
		adview.setVisibility(View.VISIBLE);
		
		LayoutParams layout = new LayoutParams(UiUtil.dpToPx(80), UiUtil.dpToPx(80));
		layout.addRule(ALIGN_PARENT_RIGHT, TRUE);
		addView(adview, layout);
		
		layout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layout.addRule(ALIGN_PARENT_RIGHT, TRUE);
		layout.setMargins(0, 0, UiUtil.dpToPx(15), 0);
		TextView close = new TextView(getContext());
		close.setTextColor(0xff666666);
		close.setText("\u5173\u95ed");
		close.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		addView(close, layout);
		close.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Hides this whole layout, web view included; GONE also gives its space back to
				// the parent.
				AdRelativeLayout.this.setVisibility(GONE);
				
			}
		});
	}
}
