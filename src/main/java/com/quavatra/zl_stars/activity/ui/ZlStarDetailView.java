/*
 * Shows one star sign at a time: a header with its name, date range, image and description, above
 * a five-page pager whose pages hold today, tomorrow, week, month and year readings. Construction
 * inflates every page, restores the last chosen sign from SharedPrefs and loads the first page.
 * After that, tab selection, the star picker and the retry text each rerun the loader that matches
 * selectedTab. Each loader looks for a cached JSON string under a key built from
 * FortuneApi.currentDate() and selectedStar, and parses it with fastjson when it is there.
 * Otherwise it fetches through TaskExecutor and applies the result on the UI thread. One shared
 * loadingText serves every page as both progress label and retry control, and each fetch reads
 * selectedStar and key at the moment it runs.
 */
package com.quavatra.zl_stars.activity.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.quavatra.base.listener.DebouncedClickListener;
import com.quavatra.base.util.TaskExecutor;
import com.quavatra.base.view.datepicker.DatePickerListener;
import com.quavatra.base.view.datepicker.UIPickerView;
import com.quavatra.starts.R;
import com.quavatra.starts.fortune.FortuneApi;
import com.quavatra.starts.model.MonthStars;
import com.quavatra.starts.model.TodayStars;
import com.quavatra.starts.model.TomorrowStars;
import com.quavatra.starts.model.WeekStars;
import com.quavatra.starts.model.YearStars;
import com.quavatra.starts.prefs.SharedPrefs;
import com.quavatra.starts.view.NoScrollViewPager;
import com.quavatra.zl_stars.view.ZlStarLevelView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * All three constructors end in setup, so the view behaves the same whether it is inflated from
 * XML or created in code. setup inflates its layout and attaches it to this RelativeLayout.
 */
public class ZlStarDetailView extends RelativeLayout{

    /**
     * Titles for the five pages, indexed by pager position in the same order as pageViews.
     * getPageTitle reads it, so it must keep one entry per page.
     */
    private String[] tabTitles = new String[]{
            "",
            "",
            "",
            "",
            "",
    };
    /**
     * Star images indexed by picker position, with twelve entries matching the twelve wheel names
     * in showStarPicker. Both the saved index and the picker's current item index this array
     * directly, so a value outside 0 to 11 throws ArrayIndexOutOfBoundsException.
     */
    private int[] starImages = new int[]{
            R.drawable.zl_baiyangzuo,
            R.drawable.zl_jinniuzuo,
            R.drawable.zl_shuangzizuo,
            R.drawable.zl_juxiezuo,
            R.drawable.zl_shizizuo,
            R.drawable.zl_chunvzuo,
            R.drawable.zl_tianchengzuo,
            R.drawable.zl_tianxiezuo,
            R.drawable.zl_sheshouzuo,
            R.drawable.zl_mojiezuo,
            R.drawable.zl_shuipingzuo,
            R.drawable.zl_shuangyuzuo,
    };

    /**
     * One DebouncedClickListener instance shared by starNameText, detailLayout and, after a load
     * has failed, loadingText. onSafeClick tells these views apart by identity.
     */
    private DetailClickListener clickListener = new DetailClickListener();
    /**
     * Attached only to moreButton, where it changes the line limit of starsPointText.
     */
    private MoreClickListener moreListener = new MoreClickListener();

    /**
     * Root views of the five pages, inflated with no parent so the adapter can add them to the
     * pager and remove them. Each loader hides its root while loading and shows it once the data
     * is in place.
     */
    private View todayView , tomorrowView, weekView, monthView, yearView;
    private TextView todayMatchText,todayLuckyColorText,todayLuckyNumberText;
    private TextView tomorrowMatchText,tomorrowLuckyColorText,tomorrowLuckyNumberText;
    private TextView weekNumberText,weekHealthText,weekJobText,weekLoveText,weekMoneyText,weekWorkText;
    private TextView monthAllText,monthHealthText,monthLoveText,monthMoneyText,monthWorkText;
    private TextView yearAllText,yearHealthText,yearLoveText,yearMoneyText,yearWorkText,yearStoneText;
    private TextView todayContentText,tomorrowSummaryText;
    private ZlStarLevelView todayTotalView,todayHealthView,todayMoneyView,todayLoveView,todayWorkView;
    private ZlStarLevelView tomorrowTotalView,tomorrowHealthView,tomorrowMoneyView,tomorrowLoveView,tomorrowWorkView;
    /**
     * Public field, created in loadSavedState, so it is non-null once construction has finished.
     */
    public StarsPagerAdapter pagerAdapter;

    private Calendar calendar = Calendar.getInstance(Locale.CHINA);
    private RelativeLayout detailLayout,adLayout;
    private TabLayout tabLayout;
    private NoScrollViewPager viewPager;
    private ImageView starImage;
    private TextView dateText,moreButton,starsPointText,loadingText,starNameText;
    private UIPickerView pickerView;

    /**
     * Name of the chosen sign. It is part of every cache key and is passed to every fetch, so
     * changing it without reloading leaves pages showing the previous sign.
     */
    private String selectedStar;
    private String selectedDate;
    private String[] starPoints , starDates;

    /**
     * Pager position of the last selected tab, 0 to 4 in pageViews order. The retry click and the
     * star picker use it to pick which loader to rerun. It starts at 0 because construction loads
     * the today page.
     */
    private int selectedTab = 0;
    /**
     * Drawable shown in starImage, taken from starImages by index and replaced on each pick.
     */
    private int currentImageRes = starImages[0];
    /**
     * Index of the chosen sign into starImages, starDates and starPoints. It is persisted as text
     * under select_stars_index.
     */
    private int selectedIndex = 0;
    private String starDescription = "";
    private Context context;
    /**
     * Page roots in pager order. The adapter hands out these same objects every time, so each page
     * keeps its widgets and the fields bound to them for the life of the view.
     */
    private List<View> pageViews;
    /**
     * Down arrow drawn to the right of the star name. Its bounds are set once in loadSavedState
     * because setCompoundDrawables uses the bounds a drawable already has.
     */
    private Drawable arrowDrawable = null;

    /**
     * Extra argument handed to every FortuneApi fetch. It is set through setKey and read when each
     * background task runs.
     */
    private String key = "";

    public ZlStarDetailView(Context context) {
        super(context);
        setup(context);
    }

    public ZlStarDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public ZlStarDetailView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(context);
    }

    /**
     * Order matters. bindMainViews fills every field that loadSavedState touches, including the
     * five page roots it puts into pageViews. loadSavedState then starts the first load, and only
     * after that does bindListeners attach the tab and page listeners.
     */
    private void setup(Context context) {
        this.context = context;
        LayoutInflater.from(this.context).inflate(R.layout.view_zlstars_detail, this);
        bindMainViews();
        loadSavedState();
        bindListeners();
    }

    /**
     * Looks up the header widgets in the inflated layout, then inflates and binds the five page
     * layouts. Page widgets are looked up inside each page root rather than in this view, because
     * the pages are not attached yet.
     */
    private void bindMainViews() {
        detailLayout = (RelativeLayout) findViewById(R.id.layoutDetail);
        adLayout = (RelativeLayout) findViewById(R.id.layoutAd);

        starImage = (ImageView) findViewById(R.id.imgStarsDetail);
        starNameText = (TextView) findViewById(R.id.tvStarsName);
        dateText = (TextView) findViewById(R.id.tvDate);
        starsPointText = (TextView) findViewById(R.id.starsPoint);
        moreButton = (TextView) findViewById(R.id.tvStarsMore);
        loadingText = (TextView) findViewById(R.id.tvLoading);
        // Enables anti-aliasing up front. The loaders later replace the whole paint flag set
        // through setFlags.
        loadingText.getPaint().setAntiAlias(true);
        tabLayout = (TabLayout) findViewById(R.id.starsTabs);
        viewPager = (NoScrollViewPager) findViewById(R.id.starsViewPager);

        // today view
        bindTodayViews();
        // tommorow view
        bindTomorrowViews();
        // week view
        bindWeekViews();
        // month view
        bindMonthViews();
        // year view
        bindYearViews();
    }

    /**
     * Binds the today page. The five level views receive star levels from loadToday, and the text
     * views receive formatted strings.
     */
    private void bindTodayViews() {
        todayView = LayoutInflater.from(context).inflate(R.layout.view_zlstars_detail_today, null, false);
        todayMatchText = (TextView) todayView.findViewById(R.id.tvMatchStars);
        todayLuckyColorText = (TextView) todayView.findViewById(R.id.tvLuckyColor);
        todayLuckyNumberText = (TextView) todayView.findViewById(R.id.tvLuckyNumber);
        todayContentText = (TextView) todayView.findViewById(R.id.tvTodayContent);
        todayTotalView = (ZlStarLevelView) todayView.findViewById(R.id.rbTotalFortune);
        todayHealthView = (ZlStarLevelView) todayView.findViewById(R.id.rbHealthyFortune);
        todayMoneyView = (ZlStarLevelView) todayView.findViewById(R.id.rbMoneyFortune);
        todayLoveView = (ZlStarLevelView) todayView.findViewById(R.id.rbLoveFortune);
        todayWorkView = (ZlStarLevelView) todayView.findViewById(R.id.rbWorkFortune);
    }

    /**
     * Inflates the same layout as the today page into a second, independent tree. Each lookup
     * therefore runs on tomorrowView, to get the tomorrow copies of widgets that share ids with
     * the today page.
     */
    private void bindTomorrowViews() {
        tomorrowView = LayoutInflater.from(context).inflate(R.layout.view_zlstars_detail_today, null, false);
        tomorrowMatchText = (TextView) tomorrowView.findViewById(R.id.tvMatchStars);
        tomorrowLuckyColorText = (TextView) tomorrowView.findViewById(R.id.tvLuckyColor);
        tomorrowLuckyNumberText = (TextView) tomorrowView.findViewById(R.id.tvLuckyNumber);
        // Tomorrow's summary goes into the view with the today-content id because both pages use
        // one layout.
        tomorrowSummaryText = (TextView) tomorrowView.findViewById(R.id.tvTodayContent);
        tomorrowTotalView = (ZlStarLevelView) tomorrowView.findViewById(R.id.rbTotalFortune);
        tomorrowHealthView = (ZlStarLevelView) tomorrowView.findViewById(R.id.rbHealthyFortune);
        tomorrowMoneyView = (ZlStarLevelView) tomorrowView.findViewById(R.id.rbMoneyFortune);
        tomorrowLoveView = (ZlStarLevelView) tomorrowView.findViewById(R.id.rbLoveFortune);
        tomorrowWorkView = (ZlStarLevelView) tomorrowView.findViewById(R.id.rbWorkFortune);
    }

    /**
     * Week page widgets. weekNumberText receives the week number, and the other five get text
     * sections from loadWeek.
     */
    private void bindWeekViews() {
        weekView = LayoutInflater.from(context).inflate(R.layout.view_zlstars_detail_week, null, false);
        weekHealthText = (TextView) weekView.findViewById(R.id.tvWeekHealthy);
        weekJobText = (TextView) weekView.findViewById(R.id.tvWeekJob);
        weekLoveText = (TextView) weekView.findViewById(R.id.tvWeekLove);
        weekMoneyText = (TextView) weekView.findViewById(R.id.tvWeekMoney);
        weekNumberText = (TextView) weekView.findViewById(R.id.tvWeekNumber);
        weekWorkText = (TextView) weekView.findViewById(R.id.tvWeekWork);
    }

    /**
     * Month page widgets, one text view per section, each filled by loadMonth.
     */
    private void bindMonthViews() {
        monthView = LayoutInflater.from(context).inflate(R.layout.view_zlstars_detail_month, null, false);
        monthAllText = (TextView) monthView.findViewById(R.id.tvMonthAll);
        monthHealthText = (TextView) monthView.findViewById(R.id.tvMonthHealthy);
        monthLoveText = (TextView) monthView.findViewById(R.id.tvMonthLove);
        monthMoneyText = (TextView) monthView.findViewById(R.id.tvMonthMoney);
        monthWorkText = (TextView) monthView.findViewById(R.id.tvMonthWork);
    }

    /**
     * Year page widgets. yearStoneText gets its value as stored, while the other five receive text
     * trimmed from brackets in loadYear.
     */
    private void bindYearViews() {
        yearView = LayoutInflater.from(context).inflate(R.layout.view_zlstars_detail_year, null, false);
        yearAllText = (TextView) yearView.findViewById(R.id.tvYearAll);
        yearHealthText = (TextView) yearView.findViewById(R.id.tvYearHealthy);
        yearLoveText = (TextView) yearView.findViewById(R.id.tvYearLove);
        yearMoneyText = (TextView) yearView.findViewById(R.id.tvYearMoney);
        yearWorkText = (TextView) yearView.findViewById(R.id.tvYearWork);
        yearStoneText = (TextView) yearView.findViewById(R.id.tvYearStone);
    }

    /**
     * Restores the header state and clears stored data when the saved date is out of date. It then
     * builds the pager and starts the today load. Because it also owns pager setup, it must run
     * after bindMainViews.
     */
    private void loadSavedState() {
        arrowDrawable = getResources().getDrawable(R.drawable.icon_arrow_down_white);
        // Uses integer arithmetic, multiplying before dividing. A drawable with a minimum size of
        // 36 by 36 gets bounds of 16 by 24, since 36*4/9 is 16 and 36*2/3 is 24.
        arrowDrawable.setBounds(0, 0, arrowDrawable.getMinimumWidth() * 4 / 9, arrowDrawable.getMinimumHeight()*2/3);
        // Resource arrays read with the same index as starImages, so each needs an entry for every
        // wheel position.
        starPoints = getResources().getStringArray(R.array.stars_point);
        starDates = getResources().getStringArray(R.array.stars_date);
        selectedStar = SharedPrefs.getValue(context, "select_stars");
        selectedDate = SharedPrefs.getValue(context, "select_stars_date");
        starDescription = SharedPrefs.getValue(context, "select_stars_des");
        String index = SharedPrefs.getValue(context, "select_stars_index");
        // The three values are treated as one unit. If any of them is missing, all three are reset
        // together to the first date range, the first description and a fixed default name, so the
        // header never mixes entries from different picks.
        if (TextUtils.isEmpty(selectedStar) || TextUtils.isEmpty(selectedDate)
                || TextUtils.isEmpty(starDescription)) {
            selectedStar = "";
            selectedDate = starDates[0];
            starDescription = starPoints[0];
        }
        // The index is checked on its own, so a stored index still picks the image even when the
        // other three were reset. parseInt throws on text that is not a whole number; the picker
        // writes this value as text from selectedIndex.
        if (!TextUtils.isEmpty(index)) {
            selectedIndex = Integer.parseInt(index);
            currentImageRes = starImages[Integer.parseInt(index)];
        }
        starNameText.setText(selectedStar);
        starNameText.setCompoundDrawables(null, null, arrowDrawable, null);
        dateText.setText(selectedDate);
        String date = SharedPrefs.getValue(context, "date");
        // Runs when the stored date is empty or differs from FortuneApi.currentDate(). clearAll
        // wipes every stored preference, which drops everything saved under earlier days, and
        // today's date is recorded so this runs only once per new day.
        if (TextUtils.isEmpty(date) || !FortuneApi.currentDate().equals(date)) {
            SharedPrefs.clearAll(context);
            SharedPrefs.putValue(context, "date", FortuneApi.currentDate());
            // 每日清缓存时保留所选星座
            SharedPrefs.putValue(context, "select_stars", selectedStar);
            SharedPrefs.putValue(context, "select_stars_date", selectedDate);
            SharedPrefs.putValue(context, "select_stars_des", starDescription);
            SharedPrefs.putValue(context, "select_stars_index", index);
        }

        // List order fixes the pager positions that onTabSelected and every selectedTab check map
        // to loaders: 0 today, 1 tomorrow, 2 week, 3 month, 4 year.
        pageViews = new ArrayList<>();
        pageViews.add(todayView);
        pageViews.add(tomorrowView);
        pageViews.add(weekView);
        pageViews.add(monthView);
        pageViews.add(yearView);

        pagerAdapter = new StarsPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        // Builds one tab per adapter page, with titles from getPageTitle. This runs before
        // bindListeners, so creating the tabs here does not reach the tab listener, and loadToday
        // is called directly below instead.
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setCurrentItem(0);
        // Keeps up to three pages on each side of the current one attached. With five pages, the
        // farthest page can still be destroyed and re-added later, and instantiateItem then
        // returns the same stored view.
        viewPager.setOffscreenPageLimit(3);
        // setImageResource throws Resources.NotFoundException for an id that does not resolve. In
        // that case the first image is shown instead.
        try {
            starImage.setImageResource(currentImageRes);
        } catch (Resources.NotFoundException e) {
            starImage.setImageResource(starImages[0]);
        }
        starsPointText.setText(starDescription);
        // The description starts limited to three lines; moreButton's click changes this limit.
        starsPointText.setMaxLines(3);
        moreButton.setVisibility(VISIBLE);
        moreButton.setOnClickListener(moreListener);
        // MoreClickListener reads this tag as text. It is set here and again on every pick, so it
        // is present before any click.
        moreButton.setTag("");
        // Loads the first page explicitly, matching selectedTab's starting value of 0.
        loadToday();
    }

    /**
     * Sends header clicks to the star picker and reacts to tab and page changes. It runs last in
     * setup.
     */
    private void bindListeners() {
        starNameText.setOnClickListener(clickListener);
        detailLayout.setOnClickListener(clickListener);
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Remembers the tab so later retries and star changes reload the same period. It
                // then loads that page, from cache or network, each time the tab becomes selected.
                // Reselecting the current tab does nothing.
                selectedTab = tab.getPosition();
                if (selectedTab == 0) {
                    loadToday();
                } else if (selectedTab == 1) {
                    loadTomorrow();
                } else if (selectedTab == 2) {
                    loadWeek();
                } else if (selectedTab == 3) {
                    loadMonth();
                } else if (selectedTab == 4) {
                    loadYear();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Hands the pager the newly selected position for its height update. The adapter
                // registers each page view by position through setObjectForPosition.
                viewPager.updateHeightForPosition(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Fills the today page. If a cached JSON string exists for today's date and the current sign,
     * it is parsed and shown at once; otherwise the loading text appears and the data is fetched
     * in the background. The fetched and cached branches apply the same normalization, so they
     * must be changed together.
     */
    private void loadToday() {
        // The cache key joins the current date string, the sign name and a page suffix. Tomorrow,
        // month and year follow the same scheme with their own suffixes.
        final String todayStr = SharedPrefs.getValue(context,FortuneApi.currentDate() + selectedStar + "_today");
        // The page stays hidden until its data is applied, so a failed load leaves only
        // loadingText visible.
        todayView.setVisibility(GONE);
        if (TextUtils.isEmpty(todayStr)) {
            loadingText.setVisibility(VISIBLE);
            loadingText.setText(context.getString(R.string.stars_detail_loading));
            // Removes the retry handler while loading, so taps during a request do not start a
            // second one.
            loadingText.setOnClickListener(null);
            // setFlags replaces every paint flag, so this both restores anti-aliasing and clears
            // the underline left by a failed attempt.
            loadingText.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
            TaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // selectedStar and key are read when the task runs, not when it is queued. A
                    // sign change in between makes this request use the new sign.
                    final Object result = FortuneApi.fetchToday(context,selectedStar,key);
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Any result that is not a TodayStars, null included, counts as a
                            // failure and turns loadingText into a retry control.
                            if (result instanceof TodayStars) {
                                loadingText.setVisibility(GONE);
                                TodayStars todayStars = (TodayStars)result;
                                // Null or empty scores default to 0%, so the parsing below yields
                                // 0. Null text fields get a fixed default, so each format call has
                                // a value.
                                if (TextUtils.isEmpty(todayStars.all)) {
                                    todayStars.all = "0%";
                                }
                                if (TextUtils.isEmpty(todayStars.health)) {
                                    todayStars.health = "0%";
                                }
                                if (TextUtils.isEmpty(todayStars.money)) {
                                    todayStars.money = "0%";
                                }
                                if (TextUtils.isEmpty(todayStars.love)) {
                                    todayStars.love = "0%";
                                }
                                if (TextUtils.isEmpty(todayStars.work)) {
                                    todayStars.work = "0%";
                                }
                                if (TextUtils.isEmpty(todayStars.QFriend)) {
                                    todayStars.QFriend = "";
                                }
                                if (TextUtils.isEmpty(todayStars.color)) {
                                    todayStars.color = "";
                                }
                                if (TextUtils.isEmpty(todayStars.summary)) {
                                    todayStars.summary = "";
                                }
                                // Strips the percent sign so the rest can be parsed as a number.
                                // replaceAll takes a regex, and % has no special meaning in one.
                                todayStars.all = todayStars.all.replaceAll("%", "");
                                todayStars.health = todayStars.health.replaceAll("%", "");
                                todayStars.money = todayStars.money.replaceAll("%", "");
                                todayStars.love = todayStars.love.replaceAll("%", "");
                                todayStars.work = todayStars.work.replaceAll("%", "");
                                // Maps a percentage onto the level views' five-point scale. For
                                // example, 80% becomes 80, and 80/100*5 gives 4.0, while 0% gives
                                // 0. parseFloat expects a plain number once the % is gone.
                                todayTotalView.setLevelWithAnimation(Float.parseFloat(todayStars.all)/100.0f*5.0f);
                                todayHealthView.setLevelWithAnimation(Float.parseFloat(todayStars.health)/100.0f*5.0f);
                                todayMoneyView.setLevelWithAnimation(Float.parseFloat(todayStars.money)/100.0f*5.0f);
                                todayLoveView.setLevelWithAnimation(Float.parseFloat(todayStars.love)/100.0f*5.0f);
                                todayWorkView.setLevelWithAnimation(Float.parseFloat(todayStars.work)/100.0f*5.0f);
                                // Each label comes from a format string resource, with the value
                                // inserted as its argument.
                                todayMatchText.setText(context.getString(R.string.stars_detail_match,todayStars.QFriend));
                                todayLuckyColorText.setText(context.getString(R.string.stars_detail_lucky_color, todayStars.color));
                                // number is turned into text by concatenation before it is passed
                                // as the format argument.
                                todayLuckyNumberText.setText(context.getString(R.string.stars_detail_tvlucky_number,todayStars.number + ""));
                                todayContentText.setText(todayStars.summary);
                                todayView.setVisibility(VISIBLE);
                            }else{
                                // On failure, the same text view becomes the retry control.
                                // DetailClickListener recognises loadingText and reruns the loader
                                // for selectedTab.
                                loadingText.setOnClickListener(clickListener);
                                loadingText.setText(context.getString(R.string.stars_detail_load_again));
                                // Setting the flag set to only the underline also turns
                                // anti-aliasing off while the retry prompt is shown.
                                loadingText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                            }
                        }
                    });
                }
            });
        } else {
            // loadingText is shared by all pages, so it is hidden here in case an earlier page
            // left it showing.
            if (loadingText.getVisibility() == VISIBLE) {
                loadingText.setVisibility(GONE);
            }
            // fastjson builds a TodayStars from the cached string, and the steps below repeat the
            // fetched branch exactly.
            TodayStars todayStars = JSONObject.parseObject(todayStr,TodayStars.class);
            if (TextUtils.isEmpty(todayStars.all)) {
                todayStars.all = "0%";
            }
            if (TextUtils.isEmpty(todayStars.health)) {
                todayStars.health = "0%";
            }
            if (TextUtils.isEmpty(todayStars.money)) {
                todayStars.money = "0%";
            }
            if (TextUtils.isEmpty(todayStars.love)) {
                todayStars.love = "0%";
            }
            if (TextUtils.isEmpty(todayStars.work)) {
                todayStars.work = "0%";
            }
            if (TextUtils.isEmpty(todayStars.QFriend)) {
                todayStars.QFriend = "";
            }
            if (TextUtils.isEmpty(todayStars.color)) {
                todayStars.color = "";
            }
            if (TextUtils.isEmpty(todayStars.summary)) {
                todayStars.summary = "";
            }
            todayStars.all = todayStars.all.replaceAll("%","");
            todayStars.health = todayStars.health.replaceAll("%","");
            todayStars.money = todayStars.money.replaceAll("%","");
            todayStars.love = todayStars.love.replaceAll("%","");
            todayStars.work = todayStars.work.replaceAll("%","");
            todayTotalView.setLevelWithAnimation(Float.parseFloat(todayStars.all)/100.0f*5.0f);
            todayHealthView.setLevelWithAnimation(Float.parseFloat(todayStars.health)/100.0f*5.0f);
            todayMoneyView.setLevelWithAnimation(Float.parseFloat(todayStars.money)/100.0f*5.0f);
            todayLoveView.setLevelWithAnimation(Float.parseFloat(todayStars.love)/100.0f*5.0f);
            todayWorkView.setLevelWithAnimation(Float.parseFloat(todayStars.work)/100.0f*5.0f);
            todayMatchText.setText(context.getString(R.string.stars_detail_match,todayStars.QFriend));
            todayLuckyColorText.setText(context.getString(R.string.stars_detail_lucky_color,todayStars.color));
            todayLuckyNumberText.setText(context.getString(R.string.stars_detail_tvlucky_number,todayStars.number + ""));
            todayContentText.setText(todayStars.summary);
            todayView.setVisibility(VISIBLE);
        }
    }

    /**
     * Follows the same flow as loadToday: cache lookup, a background fetch through
     * FortuneApi.fetchTomorrow, the same score normalization, and the retry state on failure. The
     * page reuses the today layout, so it fills the same set of widgets.
     */
    private void loadTomorrow() {
        final String tomorrowStr = SharedPrefs.getValue(context, FortuneApi.currentDate() + selectedStar + "_tomorrow");
        tomorrowView.setVisibility(GONE);
        if (TextUtils.isEmpty(tomorrowStr)) {
            loadingText.setVisibility(VISIBLE);
            loadingText.setText(context.getString(R.string.stars_detail_loading));
            loadingText.setOnClickListener(null);
            loadingText.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
            TaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // Reads selectedStar and key at run time, as the other loaders do.
                    final Object result = FortuneApi.fetchTomorrow(context,selectedStar,key);
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only a TomorrowStars counts as success. Anything else, null
                            // included, leaves the page hidden and turns on the retry control.
                            if (result instanceof TomorrowStars) {
                                loadingText.setVisibility(GONE);
                                TomorrowStars tomorrowStars = (TomorrowStars)result;
                                if (TextUtils.isEmpty(tomorrowStars.all)) {
                                    tomorrowStars.all = "0%";
                                }
                                if (TextUtils.isEmpty(tomorrowStars.health)) {
                                    tomorrowStars.health = "0%";
                                }
                                if (TextUtils.isEmpty(tomorrowStars.money)) {
                                    tomorrowStars.money = "0%";
                                }
                                if (TextUtils.isEmpty(tomorrowStars.love)) {
                                    tomorrowStars.love = "0%";
                                }
                                if (TextUtils.isEmpty(tomorrowStars.work)) {
                                    tomorrowStars.work = "0%";
                                }
                                if (TextUtils.isEmpty(tomorrowStars.QFriend)) {
                                    tomorrowStars.QFriend = "";
                                }
                                if (TextUtils.isEmpty(tomorrowStars.color)) {
                                    tomorrowStars.color = "";
                                }
                                if (TextUtils.isEmpty(tomorrowStars.summary)) {
                                    tomorrowStars.summary = "";
                                }
                                tomorrowStars.all = tomorrowStars.all.replaceAll("%", "");
                                tomorrowStars.health = tomorrowStars.health.replaceAll("%", "");
                                tomorrowStars.money = tomorrowStars.money.replaceAll("%", "");
                                tomorrowStars.love = tomorrowStars.love.replaceAll("%", "");
                                tomorrowStars.work = tomorrowStars.work.replaceAll("%", "");
                                // Uses the same scale as today: a percentage p becomes p/100*5, so
                                // 60% gives a level of 3.0.
                                tomorrowTotalView.setLevelWithAnimation(Float.parseFloat(tomorrowStars.all)/100.0f*5.0f);
                                tomorrowHealthView.setLevelWithAnimation(Float.parseFloat(tomorrowStars.health)/100.0f*5.0f);
                                tomorrowMoneyView.setLevelWithAnimation(Float.parseFloat(tomorrowStars.money)/100.0f*5.0f);
                                tomorrowLoveView.setLevelWithAnimation(Float.parseFloat(tomorrowStars.love)/100.0f*5.0f);
                                tomorrowWorkView.setLevelWithAnimation(Float.parseFloat(tomorrowStars.work)/100.0f*5.0f);
                                tomorrowMatchText.setText(context.getString(R.string.stars_detail_match,tomorrowStars.QFriend));
                                tomorrowLuckyColorText.setText(context.getString(R.string.stars_detail_lucky_color, tomorrowStars.color));
                                tomorrowLuckyNumberText.setText(context.getString(R.string.stars_detail_tvlucky_number,tomorrowStars.number + ""));
                                tomorrowSummaryText.setText(tomorrowStars.summary);
                                tomorrowView.setVisibility(VISIBLE);
                            }else{
                                loadingText.setOnClickListener(clickListener);
                                loadingText.setText(context.getString(R.string.stars_detail_load_again));
                                loadingText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                            }
                        }
                    });
                }
            });
        } else {
            if (loadingText.getVisibility() == VISIBLE) {
                loadingText.setVisibility(GONE);
            }
            // Cached branch: parses the stored JSON and applies the same defaults and conversions
            // as the fetched branch.
            TomorrowStars tomorrowStars = JSONObject.parseObject(tomorrowStr,TomorrowStars.class);
            if (TextUtils.isEmpty(tomorrowStars.all)) {
                tomorrowStars.all = "0%";
            }
            if (TextUtils.isEmpty(tomorrowStars.health)) {
                tomorrowStars.health = "0%";
            }
            if (TextUtils.isEmpty(tomorrowStars.money)) {
                tomorrowStars.money = "0%";
            }
            if (TextUtils.isEmpty(tomorrowStars.love)) {
                tomorrowStars.love = "0%";
            }
            if (TextUtils.isEmpty(tomorrowStars.work)) {
                tomorrowStars.work = "0%";
            }
            if (TextUtils.isEmpty(tomorrowStars.QFriend)) {
                tomorrowStars.QFriend = "";
            }
            if (TextUtils.isEmpty(tomorrowStars.color)) {
                tomorrowStars.color = "";
            }
            if (TextUtils.isEmpty(tomorrowStars.summary)) {
                tomorrowStars.summary = "";
            }
            tomorrowStars.all = tomorrowStars.all.replaceAll("%", "");
            tomorrowStars.health = tomorrowStars.health.replaceAll("%", "");
            tomorrowStars.money = tomorrowStars.money.replaceAll("%", "");
            tomorrowStars.love = tomorrowStars.love.replaceAll("%", "");
            tomorrowStars.work = tomorrowStars.work.replaceAll("%", "");
            tomorrowTotalView.setLevelWithAnimation(Float.parseFloat(tomorrowStars.all)/100.0f*5.0f);
            tomorrowHealthView.setLevelWithAnimation(Float.parseFloat(tomorrowStars.health)/100.0f*5.0f);
            tomorrowMoneyView.setLevelWithAnimation(Float.parseFloat(tomorrowStars.money)/100.0f*5.0f);
            tomorrowLoveView.setLevelWithAnimation(Float.parseFloat(tomorrowStars.love)/100.0f*5.0f);
            tomorrowWorkView.setLevelWithAnimation(Float.parseFloat(tomorrowStars.work)/100.0f*5.0f);
            tomorrowMatchText.setText(context.getString(R.string.stars_detail_match,tomorrowStars.QFriend));
            tomorrowLuckyColorText.setText(context.getString(R.string.stars_detail_lucky_color, tomorrowStars.color));
            tomorrowLuckyNumberText.setText(context.getString(R.string.stars_detail_tvlucky_number,tomorrowStars.number + ""));
            tomorrowSummaryText.setText(tomorrowStars.summary);
            tomorrowView.setVisibility(VISIBLE);
        }
    }

    /**
     * Fills the week page with five text sections and the week number. It uses the same cache,
     * fetch and retry pattern as the other loaders, but no score conversion.
     */
    private void loadWeek(){
        // The week key is the current date plus the sign name, without the suffix used by the
        // other pages.
        final String weekStr = SharedPrefs.getValue(context,FortuneApi.currentDate() + selectedStar + "");
        weekView.setVisibility(GONE);
        if (TextUtils.isEmpty(weekStr)) {
            loadingText.setVisibility(VISIBLE);
            loadingText.setText(context.getString(R.string.stars_detail_loading));
            loadingText.setOnClickListener(null);
            loadingText.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
            TaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    final Object result = FortuneApi.fetchWeek(context,selectedStar,key);
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Success is judged by type alone. Any other object, or null, turns on
                            // the retry control on loadingText.
                            if (result instanceof WeekStars) {
                                loadingText.setVisibility(GONE);
                                WeekStars weekStars = (WeekStars)result;
                                // Each text field follows one pattern: a null or empty value gets
                                // a fixed default, and any other value goes through String.replace
                                // before display. Health alone has a second step that keeps only
                                // the text before the first match found by indexOf, so it can come
                                // out shorter than the source.
                                String health = weekStars.health;
                                if (!TextUtils.isEmpty(health) && health.contains("")) {
                                    health = health.replace("", "");
                                }
                                if (!TextUtils.isEmpty(health) && health.contains("")) {
                                    health = health.subSequence(0, health.indexOf("")).toString();
                                }else if (TextUtils.isEmpty(health)) {
                                    health = "";
                                }
                                weekHealthText.setText(health);
                                String job = weekStars.job;
                                if (!TextUtils.isEmpty(job) && job.contains("")) {
                                    job = job.replace("", "");
                                }else if (TextUtils.isEmpty(job)) {
                                    job = "";
                                }
                                weekJobText.setText(job);
                                String love = weekStars.love;
                                if (!TextUtils.isEmpty(love) && love.contains("")) {
                                    love = love.replace("", "");
                                }else if (TextUtils.isEmpty(love)) {
                                    love = "";
                                }
                                weekLoveText.setText(love);
                                String money = weekStars.money;
                                if (!TextUtils.isEmpty(money) && money.contains("")) {
                                    money = money.replace("", "");
                                }else if (TextUtils.isEmpty(money)) {
                                    money = "";
                                }
                                weekMoneyText.setText(money);
                                // weekth is turned into text by concatenation and shown as it is.
                                weekNumberText.setText(weekStars.weekth + "");
                                String work = weekStars.work;
                                if (!TextUtils.isEmpty(work) && work.contains("")) {
                                    work = work.replace("", "");
                                }else if (TextUtils.isEmpty(work)) {
                                    work = "";
                                }
                                weekWorkText.setText(work);
                                weekView.setVisibility(VISIBLE);
                            }else{
                                loadingText.setOnClickListener(clickListener);
                                loadingText.setText(context.getString(R.string.stars_detail_load_again));
                                loadingText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                            }
                        }
                    });
                }
            });
        } else {
            if (loadingText.getVisibility() == VISIBLE) {
                loadingText.setVisibility(GONE);
            }
            // Cached branch, with the same field handling as the fetched one; a change to either
            // must be made in both.
            WeekStars weekStars = JSONObject.parseObject(weekStr,WeekStars.class);
            String health = weekStars.health;
            if (!TextUtils.isEmpty(health) && health.contains("")) {
                health = health.replace("", "");
            }
            if (!TextUtils.isEmpty(health) && health.contains("")) {
                health = health.subSequence(0, health.indexOf("")).toString();
            }else if (TextUtils.isEmpty(health)) {
                health = "";
            }
            weekHealthText.setText(health);
            String job = weekStars.job;
            if (!TextUtils.isEmpty(job) && job.contains("")) {
                job = job.replace("", "");
            }else if (TextUtils.isEmpty(job)) {
                job = "";
            }
            weekJobText.setText(job);
            String love = weekStars.love;
            if (!TextUtils.isEmpty(love) && love.contains("")) {
                love = love.replace("", "");
            }else if (TextUtils.isEmpty(love)) {
                love = "";
            }
            weekLoveText.setText(love);
            String money = weekStars.money;
            if (!TextUtils.isEmpty(money) && money.contains("")) {
                money = money.replace("", "");
            }else if (TextUtils.isEmpty(money)) {
                money = "";
            }
            weekMoneyText.setText(money);
            weekNumberText.setText(weekStars.weekth + "");
            String work = weekStars.work;
            if (!TextUtils.isEmpty(work) && work.contains("")) {
                work = work.replace("", "");
            }else if (TextUtils.isEmpty(work)) {
                work = "";
            }
            weekWorkText.setText(work);
            weekView.setVisibility(VISIBLE);
        }
    }

    /**
     * Fills the month page with five sections. In each, a null or empty value is replaced by a
     * default, and every newline is removed so each section reads as one run of text. It uses the
     * same cache, fetch and retry flow as the other loaders.
     */
    private void loadMonth(){
        final String monthStr = SharedPrefs.getValue(context,FortuneApi.currentDate() + selectedStar + "_month");
        monthView.setVisibility(GONE);
        if (TextUtils.isEmpty(monthStr)) {
            loadingText.setVisibility(VISIBLE);
            loadingText.setText(context.getString(R.string.stars_detail_loading));
            loadingText.setOnClickListener(null);
            loadingText.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
            TaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    final Object result = FortuneApi.fetchMonth(context,selectedStar,key);
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only a MonthStars is treated as success; anything else turns on the
                            // retry control.
                            if (result instanceof MonthStars) {
                                loadingText.setVisibility(GONE);
                                MonthStars monthStars = (MonthStars)result;
                                if (TextUtils.isEmpty(monthStars.all)) {
                                    monthStars.all = "";
                                }
                                if (TextUtils.isEmpty(monthStars.health)) {
                                    monthStars.health = "";
                                }
                                if (TextUtils.isEmpty(monthStars.love)) {
                                    monthStars.love = "";
                                }
                                if (TextUtils.isEmpty(monthStars.money)) {
                                    monthStars.money = "";
                                }
                                if (TextUtils.isEmpty(monthStars.work)) {
                                    monthStars.work = "";
                                }
                                // Each newline is removed without adding a space, so a, newline, b
                                // is shown as ab.
                                monthAllText.setText(monthStars.all.replace("\n", ""));
                                monthHealthText.setText(monthStars.health.replace("\n", ""));
                                monthLoveText.setText(monthStars.love.replace("\n", ""));
                                monthMoneyText.setText(monthStars.money.replace("\n", ""));
                                monthWorkText.setText(monthStars.work.replace("\n", ""));
                                monthView.setVisibility(VISIBLE);
                            }else{
                                loadingText.setOnClickListener(clickListener);
                                loadingText.setText(context.getString(R.string.stars_detail_load_again));
                                loadingText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                            }
                        }
                    });
                }
            });
        } else {
            if (loadingText.getVisibility() == VISIBLE) {
                loadingText.setVisibility(GONE);
            }
            // Cached branch, parsed with fastjson and cleaned the same way as the fetched one.
            MonthStars monthStars = JSONObject.parseObject(monthStr,MonthStars.class);
            if (TextUtils.isEmpty(monthStars.all)) {
                monthStars.all = "";
            }
            if (TextUtils.isEmpty(monthStars.health)) {
                monthStars.health = "";
            }
            if (TextUtils.isEmpty(monthStars.love)) {
                monthStars.love = "";
            }
            if (TextUtils.isEmpty(monthStars.money)) {
                monthStars.money = "";
            }
            if (TextUtils.isEmpty(monthStars.work)) {
                monthStars.work = "";
            }
            monthAllText.setText(monthStars.all.replace("\n",""));
            monthHealthText.setText(monthStars.health.replace("\n",""));
            monthLoveText.setText(monthStars.love.replace("\n",""));
            monthMoneyText.setText(monthStars.money.replace("\n",""));
            monthWorkText.setText(monthStars.work.replace("\n", ""));
            monthView.setVisibility(VISIBLE);
        }
    }

    /**
     * Fills the year page. Five sections are cut out of bracketed text with substring, and the
     * lucky stone is shown as stored. It uses the same cache, fetch and retry flow as the other
     * loaders.
     */
    private void loadYear() {
        final String yearString = SharedPrefs.getValue(context,FortuneApi.currentDate() + selectedStar + "_year");
        yearView.setVisibility(GONE);
        if (TextUtils.isEmpty(yearString)) {
            loadingText.setVisibility(VISIBLE);
            loadingText.setText(context.getString(R.string.stars_detail_loading));
            loadingText.setOnClickListener(null);
            loadingText.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
            TaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    final Object result = FortuneApi.fetchYear(context,selectedStar,key);
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (result instanceof YearStars) {
                                loadingText.setVisibility(GONE);
                                YearStars yearStars = (YearStars)result;
                                // Null fields get a default, so the substring calls below run on a
                                // string rather than on null.
                                if (TextUtils.isEmpty(yearStars.mima)) {
                                    yearStars.mima = "";
                                }
                                if (TextUtils.isEmpty(yearStars.health)) {
                                    yearStars.health = "";
                                }
                                if (TextUtils.isEmpty(yearStars.love)) {
                                    yearStars.love = "";
                                }
                                if (TextUtils.isEmpty(yearStars.finance)) {
                                    yearStars.finance = "";
                                }
                                if (TextUtils.isEmpty(yearStars.career)) {
                                    yearStars.career = "";
                                }
                                if (TextUtils.isEmpty(yearStars.luckeyStone)) {
                                    yearStars.luckeyStone = "";
                                }
                                // Keeps the text from two characters after the first [ up to one
                                // character before the last ]. For the value ["abc"], indexOf
                                // gives 0 and lastIndexOf gives 6, so substring(2, 5) yields abc.
                                try {
                                    yearAllText.setText(yearStars.mima.substring(yearStars.mima.indexOf("[")+2,yearStars.mima.lastIndexOf("]")-1));
                                    yearHealthText.setText(yearStars.health.substring(yearStars.health.indexOf("[")+2,yearStars.health.lastIndexOf("]")-1));
                                    yearLoveText.setText(yearStars.love.substring(yearStars.love.indexOf("[")+2,yearStars.love.lastIndexOf("]")-1));
                                    yearMoneyText.setText(yearStars.finance.substring(yearStars.finance.indexOf("[")+2,yearStars.finance.lastIndexOf("]")-1));
                                    yearWorkText.setText(yearStars.career.substring(yearStars.career.indexOf("[")+2,yearStars.career.lastIndexOf("]")-1));
                                }catch (Exception e) {
                                    yearAllText.setText("");
                                    yearHealthText.setText("");
                                    yearLoveText.setText("");
                                    yearMoneyText.setText("");
                                    yearWorkText.setText("");
                                }
                                // Set outside the try, so the stone is still shown when the
                                // bracket trimming fails.
                                yearStoneText.setText(yearStars.luckeyStone);
                                yearView.setVisibility(VISIBLE);
                            }else{
                                loadingText.setOnClickListener(clickListener);
                                loadingText.setText(context.getString(R.string.stars_detail_load_again));
                                loadingText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                            }
                        }
                    });
                }
            });
        } else {
            if (loadingText.getVisibility() == VISIBLE) {
                loadingText.setVisibility(GONE);
            }
            // Cached branch, with the same defaults, trimming and fallback as the fetched one.
            YearStars yearStars = JSONObject.parseObject(yearString,YearStars.class);
            if (TextUtils.isEmpty(yearStars.mima)) {
                yearStars.mima = "";
            }
            if (TextUtils.isEmpty(yearStars.health)) {
                yearStars.health = "";
            }
            if (TextUtils.isEmpty(yearStars.love)) {
                yearStars.love = "";
            }
            if (TextUtils.isEmpty(yearStars.finance)) {
                yearStars.finance = "";
            }
            if (TextUtils.isEmpty(yearStars.career)) {
                yearStars.career = "";
            }
            if (TextUtils.isEmpty(yearStars.luckeyStone)) {
                yearStars.luckeyStone = "";
            }
            try {
                yearAllText.setText(yearStars.mima.substring(yearStars.mima.indexOf("[") + 2, yearStars.mima.lastIndexOf("]") - 1));
                yearHealthText.setText(yearStars.health.substring(yearStars.health.indexOf("[") + 2, yearStars.health.lastIndexOf("]") - 1));
                yearLoveText.setText(yearStars.love.substring(yearStars.love.indexOf("[") + 2, yearStars.love.lastIndexOf("]") - 1));
                yearMoneyText.setText(yearStars.finance.substring(yearStars.finance.indexOf("[") + 2, yearStars.finance.lastIndexOf("]") - 1));
                yearWorkText.setText(yearStars.career.substring(yearStars.career.indexOf("[") + 2, yearStars.career.lastIndexOf("]") - 1));
            }catch (Exception e){
                yearAllText.setText("");
                yearHealthText.setText("");
                yearLoveText.setText("");
                yearMoneyText.setText("");
                yearWorkText.setText("");
            }
            yearStoneText.setText(yearStars.luckeyStone);
            yearView.setVisibility(VISIBLE);
        }
    }

    /**
     * Opens a wheel of the twelve sign names, positioned on the saved sign. A selection updates
     * the header, persists the choice, reloads the visible page and notifies the registered
     * listener.
     */
    private void showStarPicker() {
        // Wheel entries are in the same order as starImages, starDates and starPoints, since the
        // picked position indexes all of them.
        final String[] starNames = new String[]{
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
        };

        // Created on first use and kept. Later calls reuse the same picker and only reset its
        // values, title, position and listener.
        if (pickerView == null) {
            pickerView = new UIPickerView(context);
        }
        // Starts from the persisted index rather than the in-memory field, and falls back to 0
        // when nothing is stored.
        String index = SharedPrefs.getValue(context,"select_stars_index");
        selectedIndex = 0;
        if (!TextUtils.isEmpty(index)) {
            selectedIndex = Integer.parseInt(index);
        }
        pickerView.setWheelValue(starNames);
        pickerView.setTitle("");
        pickerView.setCurrentItem(selectedIndex);
        pickerView.setOnPickerSelectListener(new DatePickerListener() {
            @Override
            public void onSelect(View selectedView, int position) {
                // Position and name come from the picker itself. The name becomes selectedStar,
                // and so part of every cache key and fetch from here on.
                selectedIndex = pickerView.getCurrentItem();
                selectedStar = pickerView.getSelectWheelValue();
                // All four header values come from one index, which keeps them consistent. A
                // resource array with fewer entries than the wheel would throw here.
                selectedDate = starDates[selectedIndex];
                currentImageRes = starImages[selectedIndex];
                starDescription = starPoints[selectedIndex];
                // Writes the same four keys that loadSavedState reads, so the choice survives a
                // restart and the daily clear.
                SharedPrefs.putValue(context,"select_stars", selectedStar);
                SharedPrefs.putValue(context,"select_stars_date",selectedDate);
                SharedPrefs.putValue(context,"select_stars_des",starDescription + "");
                SharedPrefs.putValue(context,"select_stars_index",selectedIndex + "");
                starNameText.setText(selectedStar);
                dateText.setText(selectedDate);
                starImage.setImageResource(currentImageRes);
                starsPointText.setText(starDescription);
                starsPointText.setMaxLines(3);
                moreButton.setVisibility(VISIBLE);
                moreButton.setOnClickListener(moreListener);
                // Puts the description back to three lines and resets moreButton's text and tag
                // along with it.
                moreButton.setText("");
                moreButton.setTag("");

                // Reloads only the visible page. The other pages keep the previous sign's content
                // until their tab is selected again.
                if (selectedTab == 0) {
                    loadToday();
                } else if (selectedTab == 1) {
                    loadTomorrow();
                } else if (selectedTab == 2){
                    loadWeek();
                } else if (selectedTab == 3) {
                    loadMonth();
                } else if (selectedTab == 4) {
                    loadYear();
                }
                // The listener is optional and runs once the reload has been started, not once it
                // finishes.
                if (starsListener != null) {
                    starsListener.onStarsChanged();
                }
            }
        });
        pickerView.show();
    }

    /**
     * Only affects loads that run after the call. The first today load is queued inside the
     * constructor, so whether it sees this key depends on when its background task runs.
     */
    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Routes clicks by view identity: the two header views open the picker, and loadingText, which
     * has this listener only after a failed load, retries the current page.
     */
    private class DetailClickListener extends DebouncedClickListener {

        @Override
        public void onSafeClick(View view) {
            if (view == starNameText || view == detailLayout) {
                showStarPicker();
                return;
            }
            // Reruns the loader for selectedTab. That loader sets loadingText's listener back to
            // null, so repeated taps during the new attempt are ignored.
            if (view == loadingText) {
                if (selectedTab == 0) {
                    loadToday();
                } else if (selectedTab == 1) {
                    loadTomorrow();
                } else if (selectedTab == 2){
                    loadWeek();
                } else if (selectedTab == 3) {
                    loadMonth();
                } else if (selectedTab == 4) {
                    loadYear();
                }
                return;
            }
        }
    }

    /**
     * Callback for outside code that needs to know the chosen sign has changed. Only the picker's
     * selection handler raises it.
     */
    public interface StarsChangeListener{
        public void onStarsChanged();
    }

    private StarsChangeListener starsListener;

    /**
     * Single listener slot: setting a new listener replaces the old one, and null turns the
     * callback off.
     */
    public void setStarListener(StarsChangeListener listener) {
        this.starsListener = listener;
    }

    /**
     * A plain OnClickListener on moreButton, not the debounced one. It changes the line limit of
     * starsPointText based on the string tag kept on the button.
     */
    private class MoreClickListener implements OnClickListener {
        @Override
        public void onClick(View view) {
            if (view == moreButton) {
                // The tag is a String set in loadSavedState and again after each pick, so toString
                // has a value to work on.
                String tag = moreButton.getTag().toString();
                if ("".equals(tag)) {
                    // Raising the limit to Integer.MAX_VALUE shows the whole description, and
                    // requestLayout makes the view be measured again at its new height.
                    starsPointText.setMaxLines(Integer.MAX_VALUE);
                    starsPointText.requestLayout();
                    moreButton.setTag("");
                    moreButton.setText("");
                }
                else if ("".equals(tag)) {
                    // Restores the three-line limit used on load and after each pick.
                    starsPointText.setMaxLines(3);
                    starsPointText.requestLayout();
                    moreButton.setTag("");
                    moreButton.setText("");
                }
            }
        }
    }

    /**
     * Serves the five stored page views to the pager. It never creates views; it only attaches and
     * detaches the ones in pageViews.
     */
    public class StarsPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Always five, the size of pageViews as built in loadSavedState.
            return pageViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // The identity check works because instantiateItem returns the page view itself as its
            // key object.
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A view can have only one parent, so this depends on destroyItem having removed the
            // view before the pager asks for the same position again.
            container.addView(pageViews.get(position));
            // Registers each page view with NoScrollViewPager under its position, alongside the
            // position-based height update in onPageSelected.
            viewPager.setObjectForPosition(pageViews.get(position),position);
            return pageViews.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Detaches the page but keeps it in pageViews, so its widgets and filled text survive
            // until it is added again.
            container.removeView(pageViews.get(position));
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles come from tabTitles by position; setupWithViewPager reads them when it builds
            // the tabs.
            return tabTitles[position];
        }
    }
}
