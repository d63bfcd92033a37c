/*
 * Shows a swipeable deck of ten daily cards, one per day going back from today. Each card has a
 * picture, a text and a date label whose tag is that day's yyyyMMdd key. Card files live under
 * AppConfig.rDeviceId as <tag>.jpg and <tag>.txt. When they are missing, DiscoveryDataLoader
 * downloads them on a TaskExecutor thread, and the result is bound on the main thread through
 * AppContext.post2 unless the activity is finishing. The top bar offers back, sharing a captured
 * card image, and a save check.
 */
package com.quavatra.bill.module.discovery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.quavatra.base.listener.DebouncedClickListener;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.AppHelper;
import com.quavatra.base.util.TaskExecutor;
import com.quavatra.base.util.TextFileHelper;
import com.quavatra.base.util.ToastUtil;
import com.quavatra.base.util.UiUtil;
import com.quavatra.bill.AppContext;
import com.quavatra.bill.R;
import com.quavatra.bill.view.tabview.SlideBodyView;
import com.quavatra.bill.view.tabview.SlidePositionListener;
import com.quavatra.common.ShareDialogHelper;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.Calendar;
import java.util.TimeZone;

public class OneActivity extends BaseSwipeBackActivity {

	private Context context;

	private ImageView imgBack, imgMenu, imgNext;
	private ImageView imgDownload;
	private SlideBodyView slideBody;

	private AnimationDrawable nextAnimation;
	private String[] weekDays = {"SUNDAY","MONDAY","TUESDAY","WEDNESDAY","THURSDAY","FRIDAY","SATURDAY"};
	private String[] monthNames = {"JAN.","FEB.","MAR.","APR.","MAY.","JUN.","JUL.","AUG.","SEP.","OCT.","NOV.","DEC."};
	/**
	 * Starts at now and is moved back one day by each setDateText call, so the nth card created
	 * gets the date n days ago.
	 */
	private final Calendar calendar = Calendar.getInstance();

	private OneActivityClickListener clickListener = new OneActivityClickListener();
	/**
	 * Index of the visible card; the share and save actions read the date tag of this child.
	 */
	private int currentPosition = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.context = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_one_test);
		MobclickAgent.onEvent(context, "OneActivity_onCreate");

		bindViews();
		initData();
		bindListeners();
	}

	private void bindViews() {
		imgBack = (ImageView) findViewById(R.id.imgBack);
		imgMenu = (ImageView) findViewById(R.id.imgMenu);
		imgNext = (ImageView) findViewById(R.id.imgNext);
		imgDownload = (ImageView) findViewById(R.id.imgDownload);
		slideBody = (SlideBodyView) findViewById(R.id.body);
	}

	private void initData() {
		// Set before loadItems so that dates and tags are computed in GMT+8.
		calendar.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
		loadItems();
		imgNext.setImageResource(R.drawable.anim_one_next);
		nextAnimation = (AnimationDrawable) imgNext.getDrawable();
		// The animated next hint keeps running until the first page change hides it.
		nextAnimation.start();
	}

	private void bindListeners() {
		imgBack.setOnClickListener(clickListener);
		imgMenu.setOnClickListener(clickListener);
		imgDownload.setOnClickListener(clickListener);
		slideBody.setSlidePositionListener(new SlidePositionListener() {

			@Override
			public void onSlideOffset(float slideOffset) {
			}

			@Override
			public void onPositionChanged(int position) {
				// Each page change reloads that card from disk or network. The child indices
				// assume the item layout order: 0 image, 1 text, 2 date.
				if (currentPosition != position) {
					imgNext.setVisibility(View.GONE);
					nextAnimation.stop();
					currentPosition = position;
					TextView tvData = (TextView) ((RelativeLayout) slideBody.getChildAt(position)).getChildAt(2);
					TextView tvContent = (TextView) ((RelativeLayout) slideBody.getChildAt(position)).getChildAt(1);
					ImageView ivImage = (ImageView) ((RelativeLayout) slideBody.getChildAt(position)).getChildAt(0);
					loadItem(ivImage, tvData, tvContent, true);
				}

			}
		});
	}

	/**
	 * 依次加载从今天起往前10天的卡片，第一张优先使用已缓存的当日数据。
	 */
	private void loadItems() {
		// The calendar step inside setDateText runs before each card is added, so card i carries
		// the date i days before today.
		for (int i = 0; i < 10; i++) {
			View view = LayoutInflater.from(context).inflate(
					R.layout.view_one_item, null);
			final ImageView imageView = (ImageView) view.findViewById(R.id.imgOneDetail);
			final TextView textView = (TextView) view.findViewById(R.id.tvOneDetail);
			final TextView tvDate = (TextView) view.findViewById(R.id.tvDate);
			setDateText(tvDate);
			slideBody.addView(view);
			if (i == 0) {
				final String img_url = AppHelper.getTodayString("img_url");
				final String forward = AppHelper.getTodayString("forward");
				// When a cached image URL exists, the card is bound at once from the cached
				// values. Otherwise today's cache is cleared and today's archive is fetched in the
				// background.
				if (!TextUtils.isEmpty(img_url) && !TextUtils.isEmpty(img_url)) {
					Glide.with(context).load(img_url).into(imageView);
					textView.setText(forward);
				} else {
					TaskExecutor.execute(new Runnable(){

						@Override
						public void run() {
							AppHelper.clearToday();
							String result = DiscoveryDataLoader.downloadDailyData(false);
							if ("0".equals(result)) {
								AppContext.post2(new Runnable(){

									@Override
									public void run() {
										if (isFinishing()) return;
										String image_url = AppHelper.getTodayString("img_url");
										String non_forward = AppHelper.getTodayString("forward");
										Glide.with(context).load(image_url).into(imageView);
										// The regex \\n matches a literal backslash followed by n,
										// not a line break, so the text a\nb becomes ab.
										String content = non_forward.trim().replaceAll("\\\\n", "");
										textView.setText(content);
									}
								});
							}
						}});
				}
			} else {
				loadItem(imageView, tvDate, textView, false);
			}
		}

	}
	
	/**
	 * Only when both <tag>.txt and <tag>.jpg exist under rDeviceId is the card filled
	 * synchronously from disk.
	 */
	private void loadItem(final ImageView image, final TextView date, final TextView content, boolean isLocalData){
		final String tag = date.getTag().toString();
		final File textFile = new File(AppConfig.rDeviceId + tag + ".txt");
		final File imgFile = new File(AppConfig.rDeviceId + tag + ".jpg");
		if (textFile.exists() && imgFile.exists()) {
			Glide.with(context).load(new File(imgFile.getAbsolutePath())).into(image);
			String non_forward = TextFileHelper.getInstance().readText(textFile.getAbsolutePath());
			String text = non_forward.trim().replaceAll("\\\\n", "");
			content.setText(text);
		} else {
			TaskExecutor.execute(new Runnable(){

				@Override
				public void run() {
					// A "-1" result leaves the card empty; it is tried again only when the card is
					// paged to.
					String result = DiscoveryDataLoader.downloadZip(tag);
					if ("0".equals(result)) {
						AppContext.post2(new Runnable(){

							@Override
							public void run() {
								if (!isFinishing()) {
									Glide.with(context).load(new File(imgFile.getAbsolutePath())).into(image);
									String text = TextFileHelper.getInstance().readText(textFile.getAbsolutePath());
									String content2 = text.trim().replaceAll("\\\\n", "");
									content.setText(content2);
								}
							}
						});
					}
				}});
		}
	}

	/**
	 * Reads the calendar's current day, then steps the calendar back one day for the next call, so
	 * calls must follow card order.
	 */
	private void setDateText(TextView date) {
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int week = calendar.get(Calendar.DAY_OF_WEEK);
		int year = calendar.get(Calendar.YEAR);
		// The year is read before this step, so the tag keeps the year of the shown day.
		calendar.add(Calendar.DAY_OF_MONTH, -1);
		// Seven nested big tags enlarge the day number, and the month abbreviation and weekday
		// follow on the next line. DAY_OF_WEEK is 1 for Sunday, hence week-1.
		date.setText(Html.fromHtml("<big><big><big><big><big><big><big>"+day
				+"</big></big></big></big></big></big></big><br>"
				+monthNames[month]+weekDays[week-1]));
		// Zero-pads to yyyyMMdd. MONTH is 0-based, so month 6 with day 5 yields "0705" after the
		// year.
		date.setTag(year+""+ (month >= 9 ? "" : 0)+(month+1) + "" + (day > 9 ? "" : 0) + day);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Analytics session tracking, paired with onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private class OneActivityClickListener extends DebouncedClickListener {

		@Override
		public void onSafeClick(View v) {
			if (v == imgBack) {
				onBackPressed();
			} else if (v == imgMenu) {
				// The share image is named by the card's tag and saved only if absent. The saver
				// and the dialog each get their own copy of the captured bitmap.
				final TextView tvData = (TextView) ((RelativeLayout) slideBody.getChildAt(currentPosition)).getChildAt(2);
				String name = AppConfig.rDeviceId+"share_img/"+"share_img"+tvData.getTag().toString()+".png";
				final Bitmap bitmap = UiUtil.captureView(slideBody.getChildAt(currentPosition));
				if (!new File(name).exists()) {
					TaskExecutor.execute(new Runnable(){

						@Override
						public void run() {
							UiUtil.saveBitmap(AppConfig.rDeviceId + "share_img/", "share_img"+tvData.getTag().toString()+".png", bitmap.copy(bitmap.getConfig(), false));
						}
					});
				}
				ShareDialogHelper.showShareDialog(slideBody, bitmap.copy(bitmap.getConfig(), false), 0, tvData.getTag().toString());
			} else if (v == imgDownload) {
				final TextView date = (TextView) ((RelativeLayout) slideBody.getChildAt(currentPosition)).getChildAt(2);
				// Save only checks whether the downloaded <tag>.jpg is already on disk and reports
				// its path; nothing is written here.
				File file = new File(AppConfig.rDeviceId+date.getTag().toString()+".jpg");
				if (file.exists()) {
					ToastUtil.showToast("已保存至"+AppConfig.rDeviceId+date.getTag().toString()+".jpg", Toast.LENGTH_LONG);
				} else {
					ToastUtil.showToast("保存失败", Toast.LENGTH_SHORT);
				}
			}
		}
		
	}

}
