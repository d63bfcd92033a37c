/*
 * Shows a horoscope detail screen whose title works as a drop-down for picking one of six fortune
 * periods: today, tomorrow, this week, next week, this month and this year. onCreate restores the
 * last period index from preferences, binds views, builds the StarDetailView and applies that
 * index. On the very first visit it then opens the star picker for a result, which is handed to
 * the view. The chosen period lives in a static field and is written back to preferences on every
 * selection, so it carries over across instances and launches.
 */
package com.quavatra.bill.module.stars;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quavatra.base.listener.DebouncedClickListener;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.AppHelper;
import com.quavatra.base.util.DrawableUtils;
import com.quavatra.base.util.UiUtil;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.bill.R;
import com.quavatra.starts.activity.ChooseStarActivity;
import com.quavatra.starts.activity.ui.StarDetailView;
import com.quavatra.starts.prefs.SharedPrefs;
import com.umeng.analytics.MobclickAgent;

/**
 * 星座详情页
 * 
 */
public class StarDetailActivity extends BaseSwipeBackActivity {

	private ImageView backImage;
	private TextView titleView;
	private FrameLayout moreItemLayout;
	/**
	 * An empty stored value marks a first visit; it is set to "true" before the picker opens, so
	 * the picker is launched automatically only once.
	 */
	private static String firstStarKey = "FIRST_STAR_KEY";

	private StarDetailView starView;

	/**
	 * Static, so every instance shares it; it indexes starTitles and must stay within 0–5.
	 */
	public static int selectedStar = 0;
	private static final String[] starTitles = { "今日运势", "明日运势", "本周运势", "下周运势", "本月运势", "本年运势" };

	private PopupWindow starMenuPopup;

	// 响应事件 处理类
	private ClickHandler clickHandler = new ClickHandler();

	private String moreItemType = "0";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_star_detail);

		// selectStar stores the index as decimal text, so it parses back to the same int here.
		String index = SharedPrefs.getValue(this, "STAR_SELECT_INDEX");
		if (!TextUtils.isEmpty(index)) {
			selectedStar = Integer.parseInt(index);
		}

		// 绑定视图
		bindViews();
		// 初始化星座详情视图
		setupStarView();
		// 绑定各种监听器
		bindClickListeners();

		MobclickAgent.onEvent(this, "star_main");

		if (TextUtils.isEmpty(AppHelper.getString(firstStarKey))) {
			AppHelper.putString(firstStarKey, "true");

			Intent intent = new Intent();
			intent.setClass(this, ChooseStarActivity.class);
			// Request code 20000 is matched in onActivityResult, which passes the chosen star to
			// starView.
			startActivityForResult(intent, 20000);
		}

	}

	/**
	 * 绑定视图
	 */
	private void bindViews() {
		moreItemType = getIntent().getStringExtra("more_item_type");

		backImage = (ImageView) findViewById(R.id.imgBack);
		titleView = (TextView) findViewById(R.id.tvTitle);
		moreItemLayout = (FrameLayout) findViewById(R.id.layoutMoreItem);
	}

	public void bindClickListeners() {
		backImage.setOnClickListener(clickHandler);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a confirmed pick with this request code changes the star; a cancel leaves the view
		// untouched, and a missing extra yields star 0.
		if (requestCode == 20000 && resultCode == RESULT_OK) {
			// 选择星座返回
			int star = data.getIntExtra("star", 0);
			starView.setSelectStar(star);
		}

	}

	/**
	 * 初始化星座详情视图和标题
	 */
	private void setupStarView() {
		// Relies on bindViews having set moreItemLayout and titleView, and creates starView before
		// selectStar uses it.
		starView = new StarDetailView(this);
		String key = AppHelper.getString("stars_key");
		// A stored key of the literal text "null" is treated like an empty one, so setKey is
		// skipped.
		if (!TextUtils.isEmpty(key) && !"null".equals(key)) {
			starView.setKey(key);
		}
		moreItemLayout.addView(starView);

		// The 15dp arrow, 5dp from the title text, marks the title as the control that opens the
		// period menu.
		Drawable drawable = this.getResources().getDrawable(R.drawable.arrow_pull_down);
		drawable.setBounds(0, 0, UiUtil.dpToPx(15), UiUtil.dpToPx(15));
		titleView.setCompoundDrawablePadding(UiUtil.dpToPx(5));
		titleView.setCompoundDrawables(null, null, drawable, null);
		titleView.setOnClickListener(clickHandler);

		selectStar(selectedStar);
	}

	/**
	 * Used both at startup and by the menu rows. It stores the index in the static field and in
	 * preferences, then shows that period's content and title. A position outside 0–5 fails at the
	 * starTitles lookup.
	 */
	public void selectStar(int position) {
		selectedStar = position;
		SharedPrefs.putValue(this, "STAR_SELECT_INDEX", "" + selectedStar);

		starView.setCurrentContent(selectedStar);
		titleView.setText(starTitles[selectedStar]);
	}

	// 响应事件
	private class ClickHandler extends DebouncedClickListener {

		@Override
		public void onSafeClick(View v) {
			if (v == backImage) {
				onBackPressed();
			} else if (v == titleView) {
				showStarMenu();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * The PopupWindow is created once and reused, but its rows are rebuilt on every call so the
	 * checkmark follows the current selection.
	 */
	public void showStarMenu() {
		if (starMenuPopup == null) {
			starMenuPopup = new PopupWindow();
			starMenuPopup.setWidth(AppConfig.screenWidth);
			starMenuPopup.setHeight(UiUtil.dpToPx(300));
			starMenuPopup.setFocusable(true);
			// A background drawable, together with focusable and outside-touchable, lets a tap
			// outside the popup dismiss it.
			starMenuPopup.setBackgroundDrawable(new BitmapDrawable());
			starMenuPopup.setOutsideTouchable(true);
		}

		LinearLayout layout = new LinearLayout(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiUtil.dpToPx(50));
		layout.setBackgroundColor(0xffffffff);
		layout.setOrientation(LinearLayout.VERTICAL);

		Drawable selDrawable = getResources().getDrawable(R.drawable.dui);
		selDrawable.setBounds(0, 0, UiUtil.dpToPx(18), UiUtil.dpToPx(18));

		for (int i = 0; i < 6; i++) {
			TextView tv = new TextView(this);
			tv.setTextColor(0xff666666);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			tv.setText(starTitles[i]);

			// The view id doubles as the period index, which the row's click handler reads back
			// with getId.
			tv.setId(i);
			tv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					selectStar(v.getId());

					starMenuPopup.dismiss();
				}
			});

			tv.setGravity(Gravity.CENTER_VERTICAL);
			// Selected row: 50dp padding + 18dp check icon + 10dp drawable padding = 78dp, the
			// same text start as the unselected rows' 78dp padding, so all titles line up.
			if (i == selectedStar) {
				tv.setCompoundDrawablePadding(UiUtil.dpToPx(10));
				tv.setCompoundDrawables(selDrawable, null, null, null);
				tv.setPadding(UiUtil.dpToPx(50), 0, 0, 0);
			} else {
				tv.setPadding(UiUtil.dpToPx(78), 0, 0, 0);
			}

			tv.setBackgroundDrawable(DrawableUtils.createSelector(new ColorDrawable(0xffffffff), new ColorDrawable(0xffeeeeee)));

			layout.addView(tv, params);
		}

		starMenuPopup.setContentView(layout);

		starMenuPopup.showAsDropDown(titleView);
	}
}
