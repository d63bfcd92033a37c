/*
 * Shows fortune details for one chosen star sign, split across six pages: today, tomorrow, this
 * week, next week, this month and this year. Construction inflates the header and six detached
 * page layouts, restores the saved sign from SharedPrefs, and wipes SharedPrefs when the stored
 * day differs from FortuneApi.currentDate(). setCurrentContent puts one page into contentView and
 * calls its loader. Each loader renders cached JSON stored under current date plus sign plus a
 * suffix, or else fetches through FortuneApi on TaskExecutor and renders on the UI thread, turning
 * tvLoading into a retry link on failure. The context must be an Activity, because it is cast to
 * Activity in several places.
 */
package com.quavatra.starts.activity.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.quavatra.base.listener.DebouncedClickListener;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.TaskExecutor;
import com.quavatra.base.util.UiUtil;
import com.quavatra.starts.R;
import com.quavatra.starts.activity.ChooseStarActivity;
import com.quavatra.starts.fortune.FortuneApi;
import com.quavatra.starts.model.MonthStars;
import com.quavatra.starts.model.NextWeekStars;
import com.quavatra.starts.model.TodayStars;
import com.quavatra.starts.model.TomorrowStars;
import com.quavatra.starts.model.WeekStars;
import com.quavatra.starts.model.YearStars;
import com.quavatra.starts.prefs.SharedPrefs;
import com.quavatra.starts.view.StarLevelView;

import java.util.ArrayList;
import java.util.List;

/**
 * Star detail view (星座详情)
 */
public class StarDetailView extends RelativeLayout {

	/** 选中星座名称 **/
	private String selectedStar;
	/** 选中星座日期 **/
	private String selectedStarDate;

	/**
	 * Twelve entries, indexed by the same star index as starIcons, starDates and starPoints;
	 * setSelectStar reads the saved name from here, and that name becomes part of every cache key.
	 */
	public static final String[] starNames = { "", "", "", "",
			"", "", "", "", "", "", "", "" };

	// 详情弹出层
	private RelativeLayout detailLayout;
	// 星座头像
	private ImageView imgStarsHeader;
	// 星座名称
	private TextView tvName;
	// 当前选择的星座日期
	private TextView tvDate;

	/**
	 * Serves as both the loading label and the retry button; it only gets clickHandler after a
	 * fetch fails, and the loaders remove that listener again while a fetch is running.
	 */
	private TextView tvLoading;

	/**
	 * Holds the page of the selected tab; setCurrentContent empties it before adding the next
	 * page.
	 */
	private RelativeLayout contentView;

	/**
	 * Built detached in bindTodayViews and filled by loadToday; it appears on screen only once
	 * setCurrentContent adds it to contentView.
	 */
	private View todayView;
	/** 今日运势 **/
	private TextView todayMatchStars;
	private TextView todayLuckyColor;
	private TextView todayLuckyNumber;
	private TextView todayTodayContent;
	/**
	 * The five level views take values from 0 to 5, computed in loadToday from percentage strings.
	 */
	private StarLevelView rbTotalFortune;
	private StarLevelView rbHealthyFortune;
	private StarLevelView rbMoneyFortune;
	private StarLevelView rbLoveFortune;
	private StarLevelView rbWorkFortune;
	/** 明日运势 **/
	private View tomorrowView;
	/**
	 * These are looked up in a second inflation of the today layout, so the ids match the today
	 * fields, but each lookup stays inside its own tree.
	 */
	private TextView tomorrowMatchStars;
	private TextView tomorrowLuckyColor;
	private TextView tomorrowLuckyNumber;
	private TextView tomorrowTodayContent;
	private StarLevelView tomorrowRbTotalFortune;
	private StarLevelView tomorrowRbHealthyFortune;
	private StarLevelView tomorrowRbMoneyFortune;
	private StarLevelView tomorrowRbLoveFortune;
	private StarLevelView tomorrowRbWorkFortune;
	/** 本周运势 **/
	private View weekView;
	/**
	 * Text views of the week page; loadWeek fills them, and weekView is the tree they come from.
	 */
	private TextView tvWeekHealthy;
	private TextView tvWeekJob;
	private TextView tvWeekLove;
	private TextView tvWeekMoney;
	private TextView tvWeekNumber;
	private TextView tvWeekWork;
	/** 下周运势 **/
	private View nextWeekView;
	private TextView nextWeekHealthy;
	private TextView nextWeekJob;
	private TextView nextWeekLove;
	private TextView nextWeekMoney;
	private TextView nextWeekNumber;
	private TextView nextWeekWork;
	/** 本月运势 **/
	private View monthView;
	private TextView tvMonthAll;
	private TextView tvMonthHealthy;
	private TextView tvMonthLove;
	private TextView tvMonthMoney;
	private TextView tvMonthWork;
	/** 今年运势 **/
	private View yearView;
	private TextView tvYearAll;
	private TextView tvYearHealthy;
	private TextView tvYearLove;
	private TextView tvYearMoney;
	private TextView tvYearWork;
	private TextView tvYearStone;

	/**
	 * The order matters: positions 0 to 5 match the selectedTabIndex branches in
	 * setCurrentContent, ClickHandler and setSelectStar.
	 */
	private List<View> pageViews;
	/**
	 * Loaded from resource arrays and read by star index together with starDates; a missing saved
	 * selection falls back to entry 0 of both.
	 */
	private String[] starPoints;
	private String[] starDates;

	/**
	 * Java runs field initializers before the constructor body, so this exists when initView binds
	 * listeners.
	 */
	private ClickHandler clickHandler = new ClickHandler();

	// 当前选中页
	private int selectedTabIndex = 0;
	private String[] tabTitles = { "", "", "", "", "", "" };
	// 当前选中星座
	private int selectedStarIndex = 0;

	/**
	 * Persisted together with the sign name and date; if any of the three is empty when initData
	 * reads them, all three are reset.
	 */
	private String selectedStarDesc = "";

	/**
	 * Kept for inflation, SharedPrefs, string lookup, and the Activity cast that the loaders use
	 * to post results back to the UI thread.
	 */
	private Context context;

	/**
	 * Indexed by selectedStarIndex; an index outside 0 to 11 throws ArrayIndexOutOfBoundsException
	 * in initData and setSelectStar.
	 */
	private int[] starIcons = { R.drawable.baiyangzuo, R.drawable.jinniuzuo,
			R.drawable.shuangzizuo, R.drawable.juxiezuo, R.drawable.shizizuo,
			R.drawable.chunvzuo, R.drawable.tianchengzuo,
			R.drawable.tianxiezuo, R.drawable.sheshouzuo, R.drawable.mojiezuo,
			R.drawable.shuipingzuo, R.drawable.shuangyuzuo };

	private String[] starLabels = { "", "", "", "", "",
			"", "", "", "", "", "", "" };

	/**
	 * Sent with every FortuneApi fetch and read on the worker thread when the fetch starts; it
	 * changes only through setKey.
	 */
	private String queryKey = "";

	/**
	 * Shown to the right of the sign name; it is created in initData and needs explicit bounds
	 * before it can be drawn.
	 */
	private Drawable arrowDrawable = null;

	/**
	 * All three constructors end in initView, so the view works the same whether it is built in
	 * code or inflated from XML.
	 */
	public StarDetailView(Context context) {
		super(context);
		initView(context);
	}

	public StarDetailView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public StarDetailView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	/**
	 * 初始化视图
	 * 
	 * @param context
	 */
	private void initView(final Context context) {
		// Stored first, because the bind and init steps that follow inflate layouts and read prefs
		// through this field.
		this.context = context;
		// Passing this as root attaches the header layout's children directly to this
		// RelativeLayout, which is why bindViews can use findViewById on itself.
		LayoutInflater.from(this.context).inflate(R.layout.view_stars_detail,
				this);
		// xml中的控件关联
		bindViews();
		// 数据初始化
		initData();
		// 绑定监听
		bindListeners();
	}

	/**
	 * xml中的控件关联
	 */
	private void bindViews() {
		detailLayout = (RelativeLayout) findViewById(R.id.layoutDetail);
		imgStarsHeader = (ImageView) findViewById(R.id.imgStarsDetail);
		tvName = (TextView) findViewById(R.id.tvStarsName);
		tvDate = (TextView) findViewById(R.id.tvDate);
		tvLoading = (TextView) findViewById(R.id.tvLoading);
		// Sets only the anti-alias flag; the loaders later replace the paint flags as the label
		// switches between loading and retry states.
		tvLoading.getPaint().setAntiAlias(true);
		contentView = (RelativeLayout) findViewById(R.id.contentView);
		// 今日运势
		bindTodayViews();
		// 明日运势
		bindTomorrowViews();
		// 本周运势
		bindWeekViews();
		// 下周运势
		bindNextWeekViews();
		// 本月运势
		bindMonthViews();
		// 今年运势
		bindYearViews();
	}

	/**
	 * 今日运势控件关联
	 */
	private void bindTodayViews() {
		// Inflated with a null parent and not attached, so the page can later be moved in and out
		// of contentView.
		todayView = LayoutInflater.from(context).inflate(
				R.layout.view_stars_detail_today, null, false);
		todayMatchStars = (TextView) todayView.findViewById(R.id.tvMatchStars);
		todayLuckyColor = (TextView) todayView.findViewById(R.id.tvLuckyColor);
		todayLuckyNumber = (TextView) todayView
				.findViewById(R.id.tvLuckyNumber);
		todayTodayContent = (TextView) todayView
				.findViewById(R.id.tvTodayContent);
		rbTotalFortune = (StarLevelView) todayView
				.findViewById(R.id.rbTotalFortune);
		rbHealthyFortune = (StarLevelView) todayView
				.findViewById(R.id.rbHealthyFortune);
		rbMoneyFortune = (StarLevelView) todayView
				.findViewById(R.id.rbMoneyFortune);
		rbLoveFortune = (StarLevelView) todayView
				.findViewById(R.id.rbLoveFortune);
		rbWorkFortune = (StarLevelView) todayView
				.findViewById(R.id.rbWorkFortune);
	}

	/**
	 * 明日运势控件关联
	 */
	private void bindTomorrowViews() {
		// Uses the same layout as the today page; this second, independent copy lets both pages
		// hold their own data.
		tomorrowView = LayoutInflater.from(context).inflate(
				R.layout.view_stars_detail_today, null, false);
		tomorrowMatchStars = (TextView) tomorrowView
				.findViewById(R.id.tvMatchStars);
		tomorrowLuckyColor = (TextView) tomorrowView
				.findViewById(R.id.tvLuckyColor);
		tomorrowLuckyNumber = (TextView) tomorrowView
				.findViewById(R.id.tvLuckyNumber);
		tomorrowTodayContent = (TextView) tomorrowView
				.findViewById(R.id.tvTodayContent);
		tomorrowRbTotalFortune = (StarLevelView) tomorrowView
				.findViewById(R.id.rbTotalFortune);
		tomorrowRbHealthyFortune = (StarLevelView) tomorrowView
				.findViewById(R.id.rbHealthyFortune);
		tomorrowRbMoneyFortune = (StarLevelView) tomorrowView
				.findViewById(R.id.rbMoneyFortune);
		tomorrowRbLoveFortune = (StarLevelView) tomorrowView
				.findViewById(R.id.rbLoveFortune);
		tomorrowRbWorkFortune = (StarLevelView) tomorrowView
				.findViewById(R.id.rbWorkFortune);
	}

	/**
	 * 本周运势控件关联
	 */
	private void bindWeekViews() {
		weekView = LayoutInflater.from(context).inflate(
				R.layout.view_stars_detail_week, null, false);
		tvWeekHealthy = (TextView) weekView.findViewById(R.id.tvWeekHealthy);
		tvWeekJob = (TextView) weekView.findViewById(R.id.tvWeekJob);
		tvWeekLove = (TextView) weekView.findViewById(R.id.tvWeekLove);
		tvWeekMoney = (TextView) weekView.findViewById(R.id.tvWeekMoney);
		tvWeekNumber = (TextView) weekView.findViewById(R.id.tvWeekNumber);
		tvWeekWork = (TextView) weekView.findViewById(R.id.tvWeekWork);
	}

	/**
	 * 下周运势控件关联
	 */
	private void bindNextWeekViews() {
		// Reuses the week layout, so the next-week fields share the week ids but are separate view
		// instances.
		nextWeekView = LayoutInflater.from(context).inflate(
				R.layout.view_stars_detail_week, null, false);
		nextWeekHealthy = (TextView) nextWeekView
				.findViewById(R.id.tvWeekHealthy);
		nextWeekJob = (TextView) nextWeekView.findViewById(R.id.tvWeekJob);
		nextWeekLove = (TextView) nextWeekView.findViewById(R.id.tvWeekLove);
		nextWeekMoney = (TextView) nextWeekView.findViewById(R.id.tvWeekMoney);
		nextWeekNumber = (TextView) nextWeekView
				.findViewById(R.id.tvWeekNumber);
		nextWeekWork = (TextView) nextWeekView.findViewById(R.id.tvWeekWork);
	}

	/**
	 * 本月运势控件关联
	 */
	private void bindMonthViews() {
		monthView = LayoutInflater.from(context).inflate(
				R.layout.view_stars_detail_month, null, false);
		tvMonthAll = (TextView) monthView.findViewById(R.id.tvMonthAll);
		tvMonthHealthy = (TextView) monthView.findViewById(R.id.tvMonthHealthy);
		tvMonthLove = (TextView) monthView.findViewById(R.id.tvMonthLove);
		tvMonthMoney = (TextView) monthView.findViewById(R.id.tvMonthMoney);
		tvMonthWork = (TextView) monthView.findViewById(R.id.tvMonthWork);
	}

	/**
	 * 今年运势控件关联
	 */
	private void bindYearViews() {
		// The year layout adds a stone field that the month layout lacks.
		yearView = LayoutInflater.from(context).inflate(
				R.layout.view_stars_detail_year, null, false);
		tvYearAll = (TextView) yearView.findViewById(R.id.tvYearAll);
		tvYearHealthy = (TextView) yearView.findViewById(R.id.tvYearHealthy);
		tvYearLove = (TextView) yearView.findViewById(R.id.tvYearLove);
		tvYearMoney = (TextView) yearView.findViewById(R.id.tvYearMoney);
		tvYearWork = (TextView) yearView.findViewById(R.id.tvYearWork);
		tvYearStone = (TextView) yearView.findViewById(R.id.tvYearStone);
	}

	/**
	 * 初始化数据
	 */
	private void initData() {

		// The cast assumes the context is an Activity; any other Context throws ClassCastException
		// during construction.
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) getContext()).getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		// Writes static AppConfig fields, so every instance overwrites values that are shared
		// across the app.
		AppConfig.screenWidth = dm.widthPixels;
		AppConfig.screenHeight = dm.heightPixels;
		AppConfig.screenDensity = dm.density;

		arrowDrawable = getResources().getDrawable(R.drawable.icon_arrow_down_pink);
		// The bounds are 15 dp square; setCompoundDrawables draws a drawable using its own bounds,
		// so without them the arrow would not show.
		arrowDrawable.setBounds(0, 0, UiUtil.dpToPx(15.0F), UiUtil.dpToPx(15.0F));

		// 星座说明
		starPoints = getResources().getStringArray(R.array.stars_point);

		// 星座日期
		starDates = getResources().getStringArray(R.array.stars_date);

		// 取出保存的星座
		selectedStar = SharedPrefs.getValue(context, "select_stars");

		// 取出保存的星座日期
		selectedStarDate = SharedPrefs.getValue(context, "select_stars_date");

		// 取出保存的星座说明
		selectedStarDesc = SharedPrefs.getValue(context, "select_stars_des");

		// 取出保存的星座序号
		String index = SharedPrefs.getValue(context, "select_stars_index");

		// Any one missing value resets the name, date and description together: date and
		// description come from entry 0 of their arrays.
		if (TextUtils.isEmpty(selectedStar) || TextUtils.isEmpty(selectedStarDate) || TextUtils.isEmpty(selectedStarDesc)){
			selectedStar = "";
			selectedStarDate = starDates[0];
			selectedStarDesc = starPoints[0];
		}
		// The index is parsed separately from the fallback above; a stored value that is not
		// numeric throws NumberFormatException here.
		if(!TextUtils.isEmpty(index)) {
			selectedStarIndex = Integer.parseInt(index);
		}

		tvName.setText(selectedStar);
		tvName.setCompoundDrawablePadding(UiUtil.dpToPx(5.0F));
		// This is the non-intrinsic variant, so it depends on the bounds set on arrowDrawable a
		// few lines up.
		tvName.setCompoundDrawables(null, null, arrowDrawable, null);
		tvDate.setText(selectedStarDate);

		// A stored day that differs from FortuneApi.currentDate() means cached results belong to
		// another day; since every cache key starts with the date, clearing everything drops them.
		String currentDate = SharedPrefs.getValue(context, "date");
		if (TextUtils.isEmpty(currentDate)
				|| !FortuneApi.currentDate().equals(currentDate)) {
			// Everything is cleared first and then rewritten, so the new date and the current
			// selection survive the wipe; swapping the order would erase them.
			SharedPrefs.clearAll(context);
			SharedPrefs.putValue(context, "date", FortuneApi.currentDate());
			// 每日清缓存时保留所选星座
			SharedPrefs.putValue(context, "select_stars", selectedStar);
			SharedPrefs.putValue(context, "select_stars_date", selectedStarDate);
			SharedPrefs.putValue(context, "select_stars_des", selectedStarDesc);
			// The index is written back exactly as it was read, even when the name, date and
			// description were just reset to defaults.
			SharedPrefs.putValue(context, "select_stars_index", index);
		}

		// 关联星座对应的详情页面
		pageViews = new ArrayList<View>();
		// Added in the same order that the tab numbers 0 to 5 dispatch to loaders.
		pageViews.add(todayView);
		pageViews.add(tomorrowView);
		pageViews.add(weekView);
		pageViews.add(nextWeekView);
		pageViews.add(monthView);
		pageViews.add(yearView);

		// Uses the restored index directly, so a saved index must lie in 0 to 11.
		imgStarsHeader.setImageResource(starIcons[selectedStarIndex]);

		// 加载今日信息
		loadToday();
	}

	/**
	 * 获取选中页
	 * 
	 * @return
	 */
	public int getSelectTabIndex() {
		return this.selectedTabIndex;
	}

	/**
	 * 当前页显示
	 * 
	 * @param pos
	 */
	public void setCurrentContent(int pos) {
		// A page may already sit in contentView, even the same one being reselected; removing
		// first avoids adding a view that still has a parent, which Android rejects.
		contentView.removeAllViews();
		this.selectedTabIndex = pos;
		// pos must be 0 to 5; any other value throws IndexOutOfBoundsException from the list
		// before a loader runs.
		contentView.addView(pageViews.get(pos));
		if (this.selectedTabIndex == 0) {
			// 加载今日信息
			loadToday();
		} else if (this.selectedTabIndex == 1) {
			// 加载明日信息
			loadTomorrow();
		} else if (this.selectedTabIndex == 2) {
			// 加载本周信息
			loadWeek();
		} else if (this.selectedTabIndex == 3) {
			// 加载下周信息
			loadNextWeek();
		} else if (this.selectedTabIndex == 4) {
			// 加载本月信息
			loadMonth();
		} else if (this.selectedTabIndex == 5) {
			// 加载今年信息
			loadYear();
		}
	}
	/**
	 * One handler for every clickable view; it tells them apart by identity and responds through
	 * onSafeClick.
	 */
	private class ClickHandler extends DebouncedClickListener {
		@Override
		public void onSafeClick(View v) {
			// A tap on the name, image or surrounding layout opens the sign picker; the new sign
			// arrives later through setSelectStar.
			if (v == tvName || v == detailLayout || v == imgStarsHeader) {
				openChooseStar();
			} else if (v == tvLoading) {
				// A retry reloads whichever page is current; tvLoading only carries this handler
				// after a fetch has failed.
				if (selectedTabIndex == 0) {
					// 加载今日信息
					loadToday();
				} else if (selectedTabIndex == 1) {
					// 加载明日信息
					loadTomorrow();
				} else if (selectedTabIndex == 2) {
					// 加载本周信息
					loadWeek();
				} else if (selectedTabIndex == 3) {
					// 加载下周信息
					loadNextWeek();
				} else if (selectedTabIndex == 4) {
					// 加载本月信息
					loadMonth();
				} else if (selectedTabIndex == 5) {
					// 加载今年信息
					loadYear();
				}
			}
		}
	}
	/**
	 * 监听绑定
	 */
	private void bindListeners() {
		// tvLoading is left out here because the loaders add or remove its listener depending on
		// the fetch state.
		detailLayout.setOnClickListener(clickHandler);
		tvName.setOnClickListener(clickHandler);
		imgStarsHeader.setOnClickListener(clickHandler);
	}

	/**
	 * 加载今日信息
	 */
	private void loadToday() {
		// The cache key is the current date, then the sign name, then a per-page suffix; this
		// class only reads this key and never writes it.
		String result = SharedPrefs.getValue(context, FortuneApi.currentDate()
				+ selectedStar + "_today");
		// The page stays hidden until data has been bound, so old content from the previous sign
		// or day never shows during a load.
		todayView.setVisibility(View.GONE);
		if (TextUtils.isEmpty(result)) {
			tvLoading.setVisibility(View.VISIBLE);
			tvLoading.setText(context.getString(R.string.stars_detail_loading));
			// Removing the listener stops retry taps from starting a second fetch while one is
			// already running.
			tvLoading.setOnClickListener(null);
			// Paint.setFlags replaces the whole flag set, so this also clears the underline that
			// the failure branch sets.
			tvLoading.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
			// The network call runs off the UI thread; its result is handed back through
			// Activity.runOnUiThread, because views may only be touched on that thread.
			TaskExecutor.execute(new Runnable() {
				@Override
				public void run() {
					// selectedStar and queryKey are read when the worker runs, not when loadToday
					// was called.
					final Object obj = FortuneApi.fetchToday(context,
							selectedStar, queryKey);
					((Activity) context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Any result that is not a TodayStars, null included, takes the retry
							// branch.
							if (obj instanceof TodayStars) {

								tvLoading.setVisibility(View.GONE);

								TodayStars tStars = (TodayStars) obj;
								// Missing scores become "0%" and missing text becomes empty, so
								// the stripping and parsing below never see null.
								if (TextUtils.isEmpty(tStars.all)) {
									tStars.all = "0%";
								}
								if (TextUtils.isEmpty(tStars.health)) {
									tStars.health = "0%";
								}
								if (TextUtils.isEmpty(tStars.money)) {
									tStars.money = "0%";
								}
								if (TextUtils.isEmpty(tStars.love)) {
									tStars.love = "0%";
								}
								if (TextUtils.isEmpty(tStars.work)) {
									tStars.work = "0%";
								}
								if (TextUtils.isEmpty(tStars.QFriend)) {
									tStars.QFriend = "";
								}
								if (TextUtils.isEmpty(tStars.color)) {
									tStars.color = "";
								}
								if (TextUtils.isEmpty(tStars.summary)) {
									tStars.summary = "";
								}

								// 最大分数为5颗星
								tStars.all = tStars.all.replaceAll("%", "");
								tStars.health = tStars.health.replaceAll("%",
										"");
								tStars.money = tStars.money.replaceAll("%", "");
								tStars.love = tStars.love.replaceAll("%", "");
								tStars.work = tStars.work.replaceAll("%", "");

								// A score of "80%" becomes "80", then 80 / 100 * 5 = 4.0 levels;
								// "0%" gives 0. A value that is still not numeric throws
								// NumberFormatException, which is not caught.
								rbTotalFortune
										.setLevelWithAnimation((Float
												.parseFloat(tStars.all) / 100f) * 5f);
								rbHealthyFortune
										.setLevelWithAnimation((Float
												.parseFloat(tStars.health) / 100f) * 5f);
								rbMoneyFortune
										.setLevelWithAnimation((Float
												.parseFloat(tStars.money) / 100f) * 5f);
								rbLoveFortune
										.setLevelWithAnimation((Float
												.parseFloat(tStars.love) / 100f) * 5f);
								rbWorkFortune
										.setLevelWithAnimation((Float
												.parseFloat(tStars.work) / 100f) * 5f);

								todayMatchStars
										.setText(context
												.getString(
														R.string.stars_detail_match,
														tStars.QFriend));
								todayLuckyColor
										.setText(context
												.getString(
														R.string.stars_detail_lucky_color,
														tStars.color));
								// Concatenating with "" turns number into text whatever its field
								// type is.
								todayLuckyNumber
										.setText(context
												.getString(
														R.string.stars_detail_tvlucky_number,
														"" + tStars.number));
								todayTodayContent
										.setText(tStars.summary);

								todayView.setVisibility(View.VISIBLE);
							} else {
								// On failure the label becomes a retry link wired to clickHandler,
								// which calls this loader again for the current tab.
								tvLoading.setOnClickListener(clickHandler);
								tvLoading
										.setText(context
												.getString(R.string.stars_detail_load_again));
								// Replacing the flags with underline alone also turns
								// anti-aliasing off for the retry text.
								tvLoading.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
							}
						}
					});
				}
			});
		} else {
			// On a cache hit the label is only hidden; its listener keeps whatever an earlier load
			// left on it.
			if (tvLoading.getVisibility() == View.VISIBLE) {
				tvLoading.setVisibility(View.GONE);
			}
			// fastjson maps the cached JSON onto TodayStars; what follows repeats the network
			// branch's defaults and the 0 to 5 conversion.
			TodayStars tStars = JSONObject.parseObject(result,
					TodayStars.class);
			if (TextUtils.isEmpty(tStars.all)) {
				tStars.all = "0%";
			}
			if (TextUtils.isEmpty(tStars.health)) {
				tStars.health = "0%";
			}
			if (TextUtils.isEmpty(tStars.money)) {
				tStars.money = "0%";
			}
			if (TextUtils.isEmpty(tStars.love)) {
				tStars.love = "0%";
			}
			if (TextUtils.isEmpty(tStars.work)) {
				tStars.work = "0%";
			}
			if (TextUtils.isEmpty(tStars.QFriend)) {
				tStars.QFriend = "";
			}
			if (TextUtils.isEmpty(tStars.color)) {
				tStars.color = "";
			}
			if (TextUtils.isEmpty(tStars.summary)) {
				tStars.summary = "";
			}

			// 最大分数为5颗星
			tStars.all = tStars.all.replaceAll("%", "");
			tStars.health = tStars.health.replaceAll("%", "");
			tStars.money = tStars.money.replaceAll("%", "");
			tStars.love = tStars.love.replaceAll("%", "");
			tStars.work = tStars.work.replaceAll("%", "");

			// Same conversion as above: percent / 100 * 5, so "60" gives 3.0 levels.
			rbTotalFortune.setLevelWithAnimation((Float
					.parseFloat(tStars.all) / 100f) * 5f);
			rbHealthyFortune.setLevelWithAnimation((Float
					.parseFloat(tStars.health) / 100f) * 5f);
			rbMoneyFortune.setLevelWithAnimation((Float
					.parseFloat(tStars.money) / 100f) * 5f);
			rbLoveFortune.setLevelWithAnimation((Float
					.parseFloat(tStars.love) / 100f) * 5f);
			rbWorkFortune.setLevelWithAnimation((Float
					.parseFloat(tStars.work) / 100f) * 5f);

			todayMatchStars.setText(context.getString(
					R.string.stars_detail_match, tStars.QFriend));
			todayLuckyColor.setText(context.getString(
					R.string.stars_detail_lucky_color, tStars.color));
			todayLuckyNumber.setText(context.getString(
					R.string.stars_detail_tvlucky_number, tStars.number + ""));
			todayTodayContent.setText(tStars.summary);

			todayView.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * 加载明日信息
	 */
	private void loadTomorrow() {
		// Same flow as loadToday, with its own suffix and the tomorrow page's views.
		String result = SharedPrefs.getValue(context, FortuneApi.currentDate()
				+ selectedStar + "_tomorrow");
		tomorrowView.setVisibility(View.GONE);
		if (TextUtils.isEmpty(result)) {
			tvLoading.setVisibility(View.VISIBLE);
			tvLoading.setText(context.getString(R.string.stars_detail_loading));
			tvLoading.setOnClickListener(null);
			tvLoading.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
			TaskExecutor.execute(new Runnable() {
				@Override
				public void run() {
					final Object obj = FortuneApi.fetchTomorrow(context,
							selectedStar, queryKey);
					((Activity) context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The type check keeps a failed or unexpected fetch result out of the
							// cast below.
							if (obj instanceof TomorrowStars) {

								tvLoading.setVisibility(View.GONE);

								TomorrowStars tStars = (TomorrowStars) obj;
								if (TextUtils.isEmpty(tStars.all)) {
									tStars.all = "0%";
								}
								if (TextUtils.isEmpty(tStars.health)) {
									tStars.health = "0%";
								}
								if (TextUtils.isEmpty(tStars.money)) {
									tStars.money = "0%";
								}
								if (TextUtils.isEmpty(tStars.love)) {
									tStars.love = "0%";
								}
								if (TextUtils.isEmpty(tStars.work)) {
									tStars.work = "0%";
								}
								if (TextUtils.isEmpty(tStars.QFriend)) {
									tStars.QFriend = "";
								}
								if (TextUtils.isEmpty(tStars.color)) {
									tStars.color = "";
								}
								if (TextUtils.isEmpty(tStars.summary)) {
									tStars.summary = "";
								}

								// 最大分数为5颗星
								tStars.all = tStars.all.replaceAll("%", "");
								tStars.health = tStars.health.replaceAll("%",
										"");
								tStars.money = tStars.money.replaceAll("%", "");
								tStars.love = tStars.love.replaceAll("%", "");
								tStars.work = tStars.work.replaceAll("%", "");

								tomorrowRbTotalFortune
										.setLevelWithAnimation((Float
												.parseFloat(tStars.all) / 100f) * 5f);
								tomorrowRbHealthyFortune
										.setLevelWithAnimation((Float
												.parseFloat(tStars.health) / 100f) * 5f);
								tomorrowRbMoneyFortune
										.setLevelWithAnimation((Float
												.parseFloat(tStars.money) / 100f) * 5f);
								tomorrowRbLoveFortune
										.setLevelWithAnimation((Float
												.parseFloat(tStars.love) / 100f) * 5f);
								tomorrowRbWorkFortune
										.setLevelWithAnimation((Float
												.parseFloat(tStars.work) / 100f) * 5f);

								tomorrowMatchStars
										.setText(context
												.getString(
														R.string.stars_detail_match,
														tStars.QFriend));
								tomorrowLuckyColor
										.setText(context
												.getString(
														R.string.stars_detail_lucky_color,
														tStars.color));
								tomorrowLuckyNumber
										.setText(context
												.getString(
														R.string.stars_detail_tvlucky_number,
														"" + tStars.number));
								tomorrowTodayContent
										.setText(tStars.summary);

								tomorrowView.setVisibility(View.VISIBLE);
							} else {
								tvLoading.setOnClickListener(clickHandler);
								tvLoading
										.setText(context
												.getString(R.string.stars_detail_load_again));
								tvLoading.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
							}
						}
					});
				}
			});
		} else {
			if (tvLoading.getVisibility() == View.VISIBLE) {
				tvLoading.setVisibility(View.GONE);
			}
			// Cached tomorrow JSON is normalised the same way as fresh data before it is bound.
			TomorrowStars tStars = JSONObject.parseObject(result,
					TomorrowStars.class);
			if (TextUtils.isEmpty(tStars.all)) {
				tStars.all = "0%";
			}
			if (TextUtils.isEmpty(tStars.health)) {
				tStars.health = "0%";
			}
			if (TextUtils.isEmpty(tStars.money)) {
				tStars.money = "0%";
			}
			if (TextUtils.isEmpty(tStars.love)) {
				tStars.love = "0%";
			}
			if (TextUtils.isEmpty(tStars.work)) {
				tStars.work = "0%";
			}
			if (TextUtils.isEmpty(tStars.QFriend)) {
				tStars.QFriend = "";
			}
			if (TextUtils.isEmpty(tStars.color)) {
				tStars.color = "";
			}
			if (TextUtils.isEmpty(tStars.summary)) {
				tStars.summary = "";
			}

			// 最大分数为5颗星
			tStars.all = tStars.all.replaceAll("%", "");
			tStars.health = tStars.health.replaceAll("%", "");
			tStars.money = tStars.money.replaceAll("%", "");
			tStars.love = tStars.love.replaceAll("%", "");
			tStars.work = tStars.work.replaceAll("%", "");

			tomorrowRbTotalFortune
					.setLevelWithAnimation((Float.parseFloat(tStars.all) / 100f) * 5f);
			tomorrowRbHealthyFortune
					.setLevelWithAnimation((Float
							.parseFloat(tStars.health) / 100f) * 5f);
			tomorrowRbMoneyFortune
					.setLevelWithAnimation((Float
							.parseFloat(tStars.money) / 100f) * 5f);
			tomorrowRbLoveFortune
					.setLevelWithAnimation((Float
							.parseFloat(tStars.love) / 100f) * 5f);
			tomorrowRbWorkFortune
					.setLevelWithAnimation((Float
							.parseFloat(tStars.work) / 100f) * 5f);

			tomorrowMatchStars.setText(context.getString(
					R.string.stars_detail_match, tStars.QFriend));
			tomorrowLuckyColor.setText(context.getString(
					R.string.stars_detail_lucky_color, tStars.color));
			tomorrowLuckyNumber.setText(context.getString(
					R.string.stars_detail_tvlucky_number, tStars.number + ""));
			tomorrowTodayContent.setText(tStars.summary);

			tomorrowView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 本周运势
	 */
	private void loadWeek() {
		// Reads the cached week entry under the date-and-sign key and fills the week page; there
		// are no star levels here, only text.
		String result = SharedPrefs.getValue(context, FortuneApi.currentDate()
				+ selectedStar + "");
		weekView.setVisibility(View.GONE);
		if (TextUtils.isEmpty(result)) {
			tvLoading.setVisibility(View.VISIBLE);
			tvLoading.setText(context.getString(R.string.stars_detail_loading));
			tvLoading.setOnClickListener(null);
			tvLoading.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
			TaskExecutor.execute(new Runnable() {
				@Override
				public void run() {
					final Object obj = FortuneApi.fetchWeek(context,
							selectedStar, queryKey);
					((Activity) context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// A WeekStars result fills the text fields; anything else switches
							// tvLoading to retry mode.
							if (obj instanceof WeekStars) {
								tvLoading.setVisibility(View.GONE);
								WeekStars wStars = (WeekStars) obj;

								String health = wStars.health;
								if (!TextUtils.isEmpty(health)
										&& health.contains("")) {
									health = health.replace("", "");
								}
								if (!TextUtils.isEmpty(health)
										&& health.contains("")) {
									health = health.subSequence(0,
											health.indexOf("")) + "";
								} else if (TextUtils.isEmpty(health)) {
									health = "";
								}
								tvWeekHealthy.setText(health);

								String job = wStars.job;
								if (!TextUtils.isEmpty(job)
										&& job.contains("")) {
									job = job.replace("", "");
								} else if (TextUtils.isEmpty(job)) {
									job = "";
								}
								// Each field falls back to empty text when missing, so setText
								// never receives null.
								tvWeekJob.setText(job);

								String love = wStars.love;
								if (!TextUtils.isEmpty(love)
										&& love.contains("")) {
									love = love.replace("", "");
								} else if (TextUtils.isEmpty(love)) {
									love = "";
								}
								tvWeekLove.setText(love);

								String money = wStars.money;
								if (!TextUtils.isEmpty(money)
										&& money.contains("")) {
									money = money.replace("", "");
								} else if (TextUtils.isEmpty(money)) {
									money = "";
								}
								tvWeekMoney.setText(money);

								// weekth is shown through string concatenation, with no default of
								// its own.
								tvWeekNumber.setText(wStars.weekth + "");

								String work = wStars.work;
								if (!TextUtils.isEmpty(work)
										&& work.contains("")) {
									work = work.replace("", "");
								} else if (TextUtils.isEmpty(work)) {
									work = "";
								}
								tvWeekWork.setText(work);

								weekView.setVisibility(View.VISIBLE);
							} else {
								tvLoading.setOnClickListener(clickHandler);
								tvLoading
										.setText(context
												.getString(R.string.stars_detail_load_again));
								tvLoading.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
							}
						}
					});
				}
			});
		} else {
			if (tvLoading.getVisibility() == View.VISIBLE) {
				tvLoading.setVisibility(View.GONE);
			}
			// The cached week JSON is parsed into WeekStars and goes through the same per-field
			// handling as fresh data.
			WeekStars wStars = JSONObject.parseObject(result, WeekStars.class);

			String health = wStars.health;
			if (!TextUtils.isEmpty(health) && health.contains("")) {
				health = health.replace("", "");
			}
			if (!TextUtils.isEmpty(health) && health.contains("")) {
				health = health.subSequence(0, health.indexOf("")) + "";
			} else if (TextUtils.isEmpty(health)) {
				health = "";
			}
			tvWeekHealthy.setText(health);

			String job = wStars.job;
			if (!TextUtils.isEmpty(job) && job.contains("")) {
				job = job.replace("", "");
			} else if (TextUtils.isEmpty(job)) {
				job = "";
			}
			tvWeekJob.setText(job);

			String love = wStars.love;
			if (!TextUtils.isEmpty(love) && love.contains("")) {
				love = love.replace("", "");
			} else if (TextUtils.isEmpty(love)) {
				love = "";
			}
			tvWeekLove.setText(love);

			String money = wStars.money;
			if (!TextUtils.isEmpty(money) && money.contains("")) {
				money = money.replace("", "");
			} else if (TextUtils.isEmpty(money)) {
				money = "";
			}
			tvWeekMoney.setText(money);

			tvWeekNumber.setText(wStars.weekth + "");

			String work = wStars.work;
			if (!TextUtils.isEmpty(work) && work.contains("")) {
				work = work.replace("", "");
			} else if (TextUtils.isEmpty(work)) {
				work = "";
			}
			tvWeekWork.setText(work);

			weekView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 下周运势
	 */
	private void loadNextWeek() {
		// Same flow as loadWeek, but with NextWeekStars, its own key suffix, and the next-week
		// page's views.
		String result = SharedPrefs.getValue(context, FortuneApi.currentDate()
				+ selectedStar + "_nextweek");
		nextWeekView.setVisibility(View.GONE);
		if (TextUtils.isEmpty(result)) {
			tvLoading.setVisibility(View.VISIBLE);
			tvLoading.setText(context.getString(R.string.stars_detail_loading));
			tvLoading.setOnClickListener(null);
			tvLoading.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
			TaskExecutor.execute(new Runnable() {
				@Override
				public void run() {
					final Object obj = FortuneApi.fetchNextWeek(context,
							selectedStar, queryKey);
					((Activity) context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (obj instanceof NextWeekStars) {
								tvLoading.setVisibility(View.GONE);
								NextWeekStars wStars = (NextWeekStars) obj;

								String health = wStars.health;
								if (!TextUtils.isEmpty(health)
										&& health.contains("")) {
									health = health.replace("", "");
								}
								if (!TextUtils.isEmpty(health)
										&& health.contains("")) {
									health = health.subSequence(0,
											health.indexOf("")) + "";
								} else if (TextUtils.isEmpty(health)) {
									health = "";
								}
								nextWeekHealthy.setText(health);

								String job = wStars.job;
								if (!TextUtils.isEmpty(job)
										&& job.contains("")) {
									job = job.replace("", "");
								} else if (TextUtils.isEmpty(job)) {
									job = "";
								}
								nextWeekJob.setText(job);

								String love = wStars.love;
								if (!TextUtils.isEmpty(love)
										&& love.contains("")) {
									love = love.replace("", "");
								} else if (TextUtils.isEmpty(love)) {
									love = "";
								}
								nextWeekLove.setText(love);

								String money = wStars.money;
								if (!TextUtils.isEmpty(money)
										&& money.contains("")) {
									money = money.replace("", "");
								} else if (TextUtils.isEmpty(money)) {
									money = "";
								}
								nextWeekMoney.setText(money);

								// The week number is taken from the next-week result, in the same
								// way the week page shows weekth.
								nextWeekNumber.setText(wStars.weekth + "");

								String work = wStars.work;
								if (!TextUtils.isEmpty(work)
										&& work.contains("")) {
									work = work.replace("", "");
								} else if (TextUtils.isEmpty(work)) {
									work = "";
								}
								nextWeekWork.setText(work);

								nextWeekView.setVisibility(View.VISIBLE);
							} else {
								tvLoading.setOnClickListener(clickHandler);
								tvLoading
										.setText(context
												.getString(R.string.stars_detail_load_again));
								tvLoading.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
							}
						}
					});
				}
			});
		} else {
			if (tvLoading.getVisibility() == View.VISIBLE) {
				tvLoading.setVisibility(View.GONE);
			}
			NextWeekStars wStars = JSONObject.parseObject(result,
					NextWeekStars.class);

			String health = wStars.health;
			if (!TextUtils.isEmpty(health) && health.contains("")) {
				health = health.replace("", "");
			}
			if (!TextUtils.isEmpty(health) && health.contains("")) {
				health = health.subSequence(0, health.indexOf("")) + "";
			} else if (TextUtils.isEmpty(health)) {
				health = "";
			}
			nextWeekHealthy.setText(health);

			String job = wStars.job;
			if (!TextUtils.isEmpty(job) && job.contains("")) {
				job = job.replace("", "");
			} else if (TextUtils.isEmpty(job)) {
				job = "";
			}
			nextWeekJob.setText(job);

			String love = wStars.love;
			if (!TextUtils.isEmpty(love) && love.contains("")) {
				love = love.replace("", "");
			} else if (TextUtils.isEmpty(love)) {
				love = "";
			}
			nextWeekLove.setText(love);

			String money = wStars.money;
			if (!TextUtils.isEmpty(money) && money.contains("")) {
				money = money.replace("", "");
			} else if (TextUtils.isEmpty(money)) {
				money = "";
			}
			nextWeekMoney.setText(money);

			nextWeekNumber.setText(wStars.weekth + "");

			String work = wStars.work;
			if (!TextUtils.isEmpty(work) && work.contains("")) {
				work = work.replace("", "");
			} else if (TextUtils.isEmpty(work)) {
				work = "";
			}
			nextWeekWork.setText(work);

			nextWeekView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 本月运势
	 */
	private void loadMonth() {
		// Month data is plain text per category; only newline removal is applied before display.
		String result = SharedPrefs.getValue(context, FortuneApi.currentDate()
				+ selectedStar + "_month");
		monthView.setVisibility(View.GONE);
		if (TextUtils.isEmpty(result)) {
			tvLoading.setVisibility(View.VISIBLE);
			tvLoading.setText(context.getString(R.string.stars_detail_loading));
			tvLoading.setOnClickListener(null);
			tvLoading.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
			TaskExecutor.execute(new Runnable() {
				@Override
				public void run() {
					final Object obj = FortuneApi.fetchMonth(context,
							selectedStar, queryKey);
					((Activity) context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (obj instanceof MonthStars) {
								tvLoading.setVisibility(View.GONE);
								MonthStars wStars = (MonthStars) obj;

								// Missing fields become empty text so the replace calls below
								// cannot hit null.
								if (TextUtils.isEmpty(wStars.all)) {
									wStars.all = "";
								}
								if (TextUtils.isEmpty(wStars.health)) {
									wStars.health = "";
								}
								if (TextUtils.isEmpty(wStars.love)) {
									wStars.love = "";
								}
								if (TextUtils.isEmpty(wStars.money)) {
									wStars.money = "";
								}
								if (TextUtils.isEmpty(wStars.work)) {
									wStars.work = "";
								}

								// Every newline is removed, not swapped for a space: "good\nmonth"
								// shows as "goodmonth".
								tvMonthAll.setText(wStars.all.replace("\n", ""));
								tvMonthHealthy.setText(wStars.health
										.replace("\n", ""));
								tvMonthLove.setText(wStars.love.replace("\n",
										""));
								tvMonthMoney.setText(wStars.money.replace("\n",
										""));
								tvMonthWork.setText(wStars.work.replace("\n",
										""));

								monthView.setVisibility(View.VISIBLE);
							} else {
								tvLoading.setOnClickListener(clickHandler);
								tvLoading
										.setText(context
												.getString(R.string.stars_detail_load_again));
								tvLoading.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
							}
						}
					});
				}
			});
		} else {
			if (tvLoading.getVisibility() == View.VISIBLE) {
				tvLoading.setVisibility(View.GONE);
			}
			MonthStars wStars = JSONObject.parseObject(result,
					MonthStars.class);
			if (TextUtils.isEmpty(wStars.all)) {
				wStars.all = "";
			}
			if (TextUtils.isEmpty(wStars.health)) {
				wStars.health = "";
			}
			if (TextUtils.isEmpty(wStars.love)) {
				wStars.love = "";
			}
			if (TextUtils.isEmpty(wStars.money)) {
				wStars.money = "";
			}
			if (TextUtils.isEmpty(wStars.work)) {
				wStars.work = "";
			}
			// Cached month JSON passes through the same empty defaults and newline removal as
			// fresh data.
			tvMonthAll.setText(wStars.all.replace("\n", ""));
			tvMonthHealthy.setText(wStars.health.replace("\n", ""));
			tvMonthLove.setText(wStars.love.replace("\n", ""));
			tvMonthMoney.setText(wStars.money.replace("\n", ""));
			tvMonthWork.setText(wStars.work.replace("\n", ""));

			monthView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 今年运势
	 */
	private void loadYear() {
		// The year page takes text out of bracketed field values; the lucky stone is shown as is.
		String result = SharedPrefs.getValue(context, FortuneApi.currentDate()
				+ selectedStar + "_year");
		yearView.setVisibility(View.GONE);
		if (TextUtils.isEmpty(result)) {
			tvLoading.setVisibility(View.VISIBLE);
			tvLoading.setText(context.getString(R.string.stars_detail_loading));
			tvLoading.setOnClickListener(null);
			tvLoading.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
			TaskExecutor.execute(new Runnable() {
				@Override
				public void run() {
					final Object obj = FortuneApi.fetchYear(context,
							selectedStar, queryKey);
					((Activity) context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (obj instanceof YearStars) {
								tvLoading.setVisibility(View.GONE);
								YearStars wStars = (YearStars) obj;

								// The defaults matter most for luckeyStone, which is set outside
								// the try block below.
								if (TextUtils.isEmpty(wStars.mima)) {
									wStars.mima = "";
								}
								if (TextUtils.isEmpty(wStars.health)) {
									wStars.health = "";
								}
								if (TextUtils.isEmpty(wStars.love)) {
									wStars.love = "";
								}
								if (TextUtils.isEmpty(wStars.finance)) {
									wStars.finance = "";
								}
								if (TextUtils.isEmpty(wStars.career)) {
									wStars.career = "";
								}
								if (TextUtils.isEmpty(wStars.luckeyStone)) {
									wStars.luckeyStone = "";
								}

								// Keeps what lies between the first "[" and the last "]" minus one
								// character on each side: for "x[ abc ]", substring(3, 6) gives
								// "abc". With no brackets, both searches return -1 and
								// substring(1, -2) throws.
								try {
									tvYearAll
											.setText(wStars.mima
													.substring(
															wStars.mima
																	.indexOf("[") + 2,
															wStars.mima
																	.lastIndexOf("]") - 1));
									tvYearHealthy
									.setText(wStars.health
											.substring(
													wStars.health
															.indexOf("[") + 2,
															wStars.health
															.lastIndexOf("]") - 1));
									tvYearLove.setText(wStars.love.substring(
											wStars.love.indexOf("[") + 2,
											wStars.love.lastIndexOf("]") - 1));
									tvYearMoney
											.setText(wStars.finance
													.substring(
															wStars.finance
																	.indexOf("[") + 2,
															wStars.finance
																	.lastIndexOf("]") - 1));
									tvYearWork.setText(wStars.career.substring(
											wStars.career.indexOf("[") + 2,
											wStars.career.lastIndexOf("]") - 1));
								} catch (Exception e) {
									// Any failed extraction blanks all five fields, including ones
									// already set earlier in the try block.
									tvYearAll.setText("");
									tvYearHealthy.setText("");
									tvYearLove.setText("");
									tvYearMoney.setText("");
									tvYearWork.setText("");
								}

								// Set outside the try block, so the stone still shows when the
								// bracket extraction fails.
								tvYearStone.setText(wStars.luckeyStone);

								yearView.setVisibility(View.VISIBLE);
							} else {
								tvLoading.setOnClickListener(clickHandler);
								tvLoading
										.setText(context
												.getString(R.string.stars_detail_load_again));
								tvLoading.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
							}
						}
					});
				}
			});
		} else {
			if (tvLoading.getVisibility() == View.VISIBLE) {
				tvLoading.setVisibility(View.GONE);
			}
			YearStars wStars = JSONObject
					.parseObject(result, YearStars.class);
			if (TextUtils.isEmpty(wStars.mima)) {
				wStars.mima = "";
			}
			if (TextUtils.isEmpty(wStars.health)) {
				wStars.health = "";
			}
			if (TextUtils.isEmpty(wStars.love)) {
				wStars.love = "";
			}
			if (TextUtils.isEmpty(wStars.finance)) {
				wStars.finance = "";
			}
			if (TextUtils.isEmpty(wStars.career)) {
				wStars.career = "";
			}
			if (TextUtils.isEmpty(wStars.luckeyStone)) {
				wStars.luckeyStone = "";
			}
			// The cached path applies the same bracket extraction, and the same all-or-nothing
			// blanking on failure.
			try {
				tvYearAll.setText(wStars.mima.substring(
						wStars.mima.indexOf("[") + 2,
						wStars.mima.lastIndexOf("]") - 1));
				tvYearHealthy.setText(wStars.health.substring(
						wStars.health.indexOf("[") + 2,
						wStars.health.lastIndexOf("]") - 1));
				tvYearLove.setText(wStars.love.substring(
						wStars.love.indexOf("[") + 2,
						wStars.love.lastIndexOf("]") - 1));
				tvYearMoney.setText(wStars.finance.substring(
						wStars.finance.indexOf("[") + 2,
						wStars.finance.lastIndexOf("]") - 1));
				tvYearWork.setText(wStars.career.substring(
						wStars.career.indexOf("[") + 2,
						wStars.career.lastIndexOf("]") - 1));
			} catch (Exception e) {
				tvYearAll.setText("");
				tvYearHealthy.setText("");
				tvYearLove.setText("");
				tvYearMoney.setText("");
				tvYearWork.setText("");
			}
			tvYearStone.setText(wStars.luckeyStone);

			yearView.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * 打开选择星座
	 */
	protected void openChooseStar() {
		// Started for a result, so the chosen sign returns to the host Activity's onActivityResult
		// under this request code; this view changes only when setSelectStar is then called.
		Intent intent = new Intent();
		intent.setClass(getContext(), ChooseStarActivity.class);
		((Activity) getContext()).startActivityForResult(intent, 0x4E20);
	}

	/**
	 * 设置选择的星座
	 * 
	 * @param index
	 */
	public void setSelectStar(int index) {
		// 当前选择的星座
		selectedStarIndex = index;
		// One index selects from four parallel arrays, so starNames, starDates, starIcons and
		// starPoints must list the signs in the same order, and index must be valid for all of
		// them.
		selectedStar = starNames[selectedStarIndex];
		// 当前星座相关的日期
		selectedStarDate = starDates[selectedStarIndex];
		// 当前星座对应的图标id
		int startIconId = starIcons[selectedStarIndex];
		// 选中星座说明
		selectedStarDesc = starPoints[selectedStarIndex];

		// Uses the same four keys that initData restores, so the choice survives restarts and the
		// daily cache wipe.
		SharedPrefs.putValue(context, "select_stars", selectedStar);
		SharedPrefs.putValue(context, "select_stars_date", selectedStarDate);
		SharedPrefs.putValue(context, "select_stars_des",
				selectedStarDesc + "");
		SharedPrefs.putValue(context, "select_stars_index",
				selectedStarIndex + "");

		tvName.setText(selectedStar);
		tvDate.setText(selectedStarDate);
		imgStarsHeader.setImageResource(startIconId);
		// Only the visible page reloads now; other pages load for the new sign when
		// setCurrentContent selects them, since their cache keys include the sign name.
		if (selectedTabIndex == 0) {
			// 加载今日信息
			loadToday();
		} else if (selectedTabIndex == 1) {
			// 加载明日信息
			loadTomorrow();
		} else if (selectedTabIndex == 2) {
			// 加载本周信息
			loadWeek();
		} else if (selectedTabIndex == 3) {
			// 加载下周信息
			loadNextWeek();
		} else if (selectedTabIndex == 4) {
			// 加载本月信息
			loadMonth();
		} else if (selectedTabIndex == 5) {
			// 加载今年信息
			loadYear();
		}
	}

	/**
	 * Stores the key sent with later fetches; the first loadToday runs inside the constructor
	 * before any setKey call, so that fetch uses the field's initial value.
	 */
	public void setKey(String result) {
		this.queryKey = result;
	}
}
