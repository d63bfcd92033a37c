/*
 * Builds a bottom tab bar of four tabs plus a center button above a container of pages, showing
 * only the selected tab's page. addPage adds pages hidden. setParamters resolves icons, colors and
 * the bar background by resource name through SkinManager, sizes the bar, passes its height to the
 * main activity and re-runs the current selection, so it must be called after the pages are added.
 * Tab clicks and setIndex both go through selectTab, which updates page visibility, icons and
 * label colors and forwards the index to an optional SlidePositionListener.
 */
package com.quavatra.bill.view.tabview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavatra.base.listener.DebouncedClickListener;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.DrawableUtils;
import com.quavatra.base.util.UiUtil;
import com.quavatra.bill.BillMainActivity;
import com.quavatra.bill.R;
import com.quavatra.bill.module.bill.WriteBillActivity;
import com.zhy.changeskin.SkinManager;

import java.util.ArrayList;
import java.util.List;

public class TabView extends LinearLayout implements View.OnClickListener {

	private List<View> pages;

	private RelativeLayout container;
	private int currentIndex = 0;
	private RelativeLayout[] tabLayouts;
	private ImageView[] tabIcons;
	private TextView[] tabLabels;
	private Drawable[] normalIcons;
	private Drawable[] selectedIcons;
	private int normalTextColor;
	private int selectedTextColor;
	/**
	 * Static and set by setParamters, so the last computed bar height is readable anywhere in the
	 * app.
	 */
	public static int barHeight;
	private SlidePositionListener slideListener;
	private View bottomBar;
	private ImageView centerIcon;
	private TextView centerLabel;
	private Drawable backgroundDrawable;

	public TabView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.main_tab_view, this);

		tabLayouts = new RelativeLayout[4];
		tabIcons = new ImageView[4];
		tabLabels = new TextView[4];
		for (int i = 0; i < 4; i++) {
			// Views are found by the built names layout1–layout4, img1–img4 and text1–text4; each
			// layout's tag holds its 0-based index, which onClick reads back.
			tabLayouts[i] = (RelativeLayout) this.findViewById(this.getResources().getIdentifier("layout" + (i + 1), "id", this.getContext().getPackageName()));
			tabIcons[i] = (ImageView) this.findViewById(this.getResources().getIdentifier("img" + (i + 1), "id", this.getContext().getPackageName()));
			tabLabels[i] = (TextView) this.findViewById(this.getResources().getIdentifier("text" + (i + 1), "id", this.getContext().getPackageName()));

			tabLayouts[i].setOnClickListener(this);
			tabLayouts[i].setTag(i);
		}

		pages = new ArrayList<View>();
		container = (RelativeLayout) this.findViewById(R.id.container);

		bottomBar = this.findViewById(R.id.bottom);
		centerIcon = (ImageView) this.findViewById(R.id.imgCenter);
		centerLabel = (TextView) this.findViewById(R.id.textCenter);

		// Starts the bill-writing screen with request code 10002, so the host context must be an
		// Activity that handles that result.
		centerIcon.setOnClickListener(new DebouncedClickListener() {

			@Override
			public void onSafeClick(View v) {
				Intent intent = new Intent(getContext(), WriteBillActivity.class);
				((Activity) TabView.this.getContext()).startActivityForResult(intent, 10002);
			}
		});
	}

	/**
	 * 添加子页面
	 */
	public void addPage(View page) {
		pages.add(page);
		container.addView(page);
		// Pages start hidden; only selectTab makes one of them visible.
		page.setVisibility(GONE);
	}

	/**
	 * 根据皮肤资源设置底部导航的图标、颜色和背景
	 */
	public void setParamters(String backgroundImage, String[] normalIconNames, String[] selectedIconNames, String centerBtnDrawableName,
			String centerBtnSelectedDrawableName, String textColorName, String selectedTextColorName) {
		// Names are looked up in the active skin's resources. The icon arrays are indexed in step
		// with tabIcons and tabLabels, so at most four names may be passed.
		this.normalIcons = new Drawable[normalIconNames.length];
		for (int i = 0; i < selectedIconNames.length; i++) {
			this.normalIcons[i] = SkinManager.getInstance().getResourceManager().getDrawable(normalIconNames[i]);
		}

		this.selectedIcons = new Drawable[selectedIconNames.length];
		for (int i = 0; i < selectedIconNames.length; i++) {
			this.selectedIcons[i] = SkinManager.getInstance().getResourceManager().getDrawable(selectedIconNames[i]);
		}

		centerIcon.setBackgroundDrawable(DrawableUtils.createSelector(SkinManager.getInstance().getResourceManager().getDrawable(centerBtnDrawableName),
				SkinManager.getInstance().getResourceManager().getDrawable(centerBtnSelectedDrawableName)));

		backgroundDrawable = SkinManager.getInstance().getResourceManager().getDrawable(backgroundImage);

		// 颜色
		this.normalTextColor = SkinManager.getInstance().getResourceManager().getColor(textColorName);
		this.selectedTextColor = SkinManager.getInstance().getResourceManager().getColor(selectedTextColorName);

		if (backgroundDrawable instanceof BitmapDrawable) {
			// 背景调整
			final int bwidth = backgroundDrawable.getIntrinsicWidth();
			final int bheight = backgroundDrawable.getIntrinsicHeight();
			// Scales the background to the screen width while keeping its aspect ratio, with a
			// 50dp floor. A 750×98 bitmap on a 1080 px wide screen gives 1080 * 98 / 750 = 141 px,
			// and at density 3 the 150 px floor wins.
			int actHeight = AppConfig.screenWidth * bheight / bwidth;
			if (actHeight < UiUtil.dpToPx(50)) {
				actHeight = UiUtil.dpToPx(50);
			}

			bottomBar.getLayoutParams().height = actHeight;
		} else {
			int actHeight = UiUtil.dpToPx(50);
			bottomBar.getLayoutParams().height = actHeight;
		}

		// The center label gets the skin's colors as a state list only while a skin is applied;
		// otherwise it uses the app's default black text color.
		if (SkinManager.getInstance().isSkinApplied()) {
			centerLabel.setTextColor(DrawableUtils.createColorStateList(normalTextColor, selectedTextColor));
		} else {
			centerLabel.setTextColor(getResources().getColor(R.color.main_text_color_black));
		}

		barHeight = bottomBar.getLayoutParams().height;
		// Requires the main activity instance to exist at this point.
		BillMainActivity.instance.applyTheme(barHeight);
		this.requestLayout();

		if (backgroundDrawable == null) {
			bottomBar.setBackgroundColor(0xffffffff);
		} else {
			bottomBar.setBackgroundDrawable(backgroundDrawable);
		}

		if (currentIndex == -1) {
			selectTab(0);
		} else {
			int lastIndex = currentIndex;

			// Resetting to -1 defeats the early return in selectTab, so the same tab is reselected
			// and picks up the new icons and colors. On the first call this also makes page 0
			// visible, since currentIndex starts at 0.
			currentIndex = -1;
			selectTab(lastIndex);
		}
	}

	/**
	 * 添加用户页面滑动监听器
	 */
	public void setSlideListener(SlidePositionListener listener) {
		slideListener = listener;
	}

	public void setIndex(int selectIndex) {
		selectTab(selectIndex);
	}

	public void selectTab(int index) {
		// Reselecting the current tab does nothing.
		if (currentIndex == index) {
			return;
		}

		for (int i = 0; i < pages.size(); i++) {
			pages.get(i).setVisibility(GONE);
		}
		// index must be a valid page position, and setParamters must have run first because
		// normalIcons is read below.
		pages.get(index).setVisibility(VISIBLE);

		if (slideListener != null) {
			slideListener.onPositionChanged(index);
		}

		currentIndex = index;
		for (int i = 0; i < normalIcons.length; i++) {
			if (i == index) {
				tabIcons[i].setImageDrawable(selectedIcons[i]);
				tabLabels[i].setTextColor(this.selectedTextColor);
			} else {
				tabIcons[i].setImageDrawable(normalIcons[i]);
				tabLabels[i].setTextColor(this.normalTextColor);
			}
		}
	}

	@Override
	public void onClick(View v) {
		int index = (Integer) v.getTag();
		selectTab(index);
	}

}
