/*
 * A bottom-sheet date picker: it inflates a year/month/day wheel layout into itself, keeps its own
 * Dialog, and shows itself in that dialog through show(). The year and month wheels' change
 * listeners call updateDayRange, which rebuilds the day wheel's adapter for the selected month's
 * length. Each wheel also reports to this object's onChanged, which copies the joined
 * "year-month-day" text into the title and into the left or right range title. When
 * setTimeTitleView(true) has been called, touching a range title picks which side later wheel
 * moves write to, and parses that title back into the wheels. The confirm button hands titleView
 * to the DatePickerListener.
 */
package com.quavatra.base.view.datepicker;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavatra.base.R;
import com.quavatra.base.view.datepicker.WheelView.OnWheelChangedListener;
import com.quavatra.base.view.datepicker.WheelView.OnWheelScrollListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期选择空间
 */
public class UIDatePicker extends LinearLayout implements OnTouchListener,
		OnWheelScrollListener {
	/** 弹层 */
	protected Dialog dialog;
	/**
	 * Assigned only in show(), so both are null until the picker has been shown once.
	 */
	protected Window window;
	protected WindowManager.LayoutParams windowParams;
	/** 标题 */
	private TextView titleView;
	/** 标题下划线*/
	private RelativeLayout titleLine;
	/**头 */
	private RelativeLayout topLayout;
	// 左右日期
	String leftDate, rightDate;

	/** 左右标题 */
	private TextView leftTitle, rightTitle;
	/** 左右按钮*/
	private Button leftButton, rightButton;
	/**滚动轮View */
	private RelativeLayout wheelRelativeLayout;
	/** 包含滚动轮的容器*/
	private LinearLayout wheelLinearLayout;
	/** 年份滚动轮 */
	private WheelView yearWheel;
	/** 月份滚动轮 */
	private WheelView monthWheel;
	/** 日期滚动轮 */
	private WheelView dayWheel;
	/** 日历 */
	private Calendar calendar;
	/** 当前日期*/
	private Date date;
	/** 按钮点击监听器 */
	private DatePickerListener listener;
	/** 用来区分同一个类不同实例的标识*/
	private int tag;
	/** 指定日*/
	private boolean dayChanged = false;

	/** 日期格式*/
	private SimpleDateFormat dateFormat;
	/** 线性布局参数*/
	private LinearLayout.LayoutParams wheelLayoutParams;
	/** 当前是否在编辑左侧日期 */
	private boolean leftSelected = true;
	/**
	 * Held for init(), which needs it to build the dialog and get the layout inflater before any
	 * view field exists.
	 */
	private Context context ;
	/**
	 * 儒略历最后一年 ，1582
	 * */
	private static int gregorianCutoverYear = 1582;

	/**
	 * Both constructors store the context before init(), because init() reads the field rather
	 * than a parameter.
	 */
	public UIDatePicker(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public UIDatePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}


	/**
	 * The steps run in order: inflate, find the views, configure the year and month wheels, then
	 * size the day wheel. The day range depends on the year and month items, so those must be set
	 * first.
	 */
	private void init() {
		// 初始化弹层
		dialog = new Dialog(context,
				R.style.FullHeightDialog);
		// Touching outside dismisses the dialog without calling the listener.
		dialog.setCanceledOnTouchOutside(true);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.girlcalendar_uidatepicker, this);
		// 初始化年、月、日滚动轮
		yearWheel = (WheelView) findViewById(R.id.year);
		yearWheel.addScrollingListener(this);
		monthWheel = (WheelView) findViewById(R.id.month);
		monthWheel.addScrollingListener(this);
		dayWheel = (WheelView) findViewById(R.id.day);
		// 滚动轮滚动监听器
		dayWheel.addScrollingListener(this);
		leftButton = (Button) findViewById(R.id.leftButtonForDatePicker);
		rightButton = (Button) findViewById(R.id.rightButtonForDatePicker);
		leftTitle = (TextView) findViewById(R.id.leftButtonForDatePickerTitle);
		rightTitle = (TextView) findViewById(R.id.rightButtonForDatePickerTitle);
		// 默认右按钮（确认）的监听器
		rightButton.setText("确定");
		// With no listener set, the confirm tap does nothing at all, not even dismiss; with one,
		// the dialog closes before onSelect runs.
		rightButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (UIDatePicker.this.listener != null) {
					UIDatePicker.this.dialog.dismiss();
					// The second argument is a fixed -1, not the tag field, so callers cannot tell
					// instances apart through this default callback.
					listener.onSelect(UIDatePicker.this.titleView, -1);
				}
			}
		});
		// 默认左按钮（取消）的监听器
		leftButton.setText("取消");
		leftButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (UIDatePicker.this.dialog != null) {
					UIDatePicker.this.dialog.dismiss();
				}
			}
		});
		// 初始化标题和标题下划线
		titleView = (TextView) findViewById(R.id.datePickerTitleView);
		titleLine = (RelativeLayout) findViewById(R.id.titleViewLineForDatePicker);
		topLayout = (RelativeLayout) findViewById(R.id.layoutTop);	
	
		// 初始化日历
		calendar = Calendar.getInstance();
		// The creation-time date stays fixed; setDayAdapter reuses its day of month until the user
		// first moves the day wheel.
		date = calendar.getTime();

		// 年滚动范围：1949-2100年
		NumericWheelAdapter yearAdapter = new NumericWheelAdapter(1949, 2100);
		// 月滚动范围：1-12月
		// 初始化当前日期
		dateFormat = new SimpleDateFormat("yyyy", Locale.getDefault());
		yearWheel.setAdapter(yearAdapter);
		yearWheel.setLabel("年");
		// The item index is the year minus the adapter's first year, so 2024 maps to item 75.
		yearWheel.setCurrentItem(Integer.parseInt(dateFormat.format(date))
				- 1949);

		// The "%02d" format makes items read "01".."12", which Integer.parseInt still turns into
		// 1..12. Being cyclic, December scrolls on to January.
		monthWheel.setAdapter(new NumericWheelAdapter(1, 12, "%02d"));
		monthWheel.setLabel("月");
		monthWheel.setCyclic(true);
		dateFormat = new SimpleDateFormat("MM", Locale.getDefault());
		// Month "03" parses to 3, giving item 2, because items are zero-based.
		monthWheel.setCurrentItem(Integer.parseInt(dateFormat.format(date)) - 1);

		// 设置日滚动范围
		dayWheel.setLabel("日");
		dayWheel.setCyclic(true);
		// Builds the first day adapter from the wheels' own items rather than from the calendar,
		// so later calls follow the same path.
		updateDayRange(
				Integer.parseInt(yearWheel.getAdapter().getItem(
						yearWheel.getCurrentItem())),
				Integer.parseInt(monthWheel.getAdapter().getItem(	
						monthWheel.getCurrentItem())));
		// 给年、月、日滚动轮注册相应的滚动监听器
		yearWheel
				.addChangingListener(new OnWheelChangedListener() {
					// Fires on any year change, so crossing a leap year resizes February (for
					// example, 2024 gives 29 days and 2023 gives 28).
					public void onChanged(WheelView wheel, int oldValue,
							int newValue) {
						updateDayRange(Integer.parseInt(yearWheel.getAdapter()
								.getItem(yearWheel.getCurrentItem())),
								Integer.parseInt(monthWheel.getAdapter().getItem(
										monthWheel.getCurrentItem())));
					}
				});
		monthWheel
				.addChangingListener(new OnWheelChangedListener() {
					public void onChanged(WheelView wheel, int oldValue,
							int newValue) {
						updateDayRange(Integer.parseInt(yearWheel.getAdapter()
								.getItem(yearWheel.getCurrentItem())),
								Integer.parseInt(monthWheel.getAdapter().getItem(
										monthWheel.getCurrentItem())));

					}
				});
		// Once the day wheel has moved, dayChanged stays true, since nothing in the class sets it
		// back to false.
		dayWheel.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue,
					int newValue) {
				dayChanged = true;
			}
		});
		// dialog was assigned above, so this always seeds the title with the starting selection,
		// for example "2024-03-05".
		if (dialog != null) {
			titleView.setText(getSelectDate());
		}
	}

	/**
	 * 根据年份和月份重新计算日期范围
	 * 
	 * @param newYear
	 * @param newMonth
	 */
	private void updateDayRange(int newYear, int newMonth) {
		// A month outside 1..12 matches no case and leaves the day adapter as it was.
		switch (newMonth) {
		case    1:
		case    3:
		case    5:
		case    7:
		case   8:
		case 10 :
		case 12:
			// The leap flag is passed for every month but only changes the count when it is 28.
			setDayAdapter(31,isLeapYear(newYear));
			break;
		case 4:
		case 6:
		case 9:
		case 11:
			setDayAdapter(30,isLeapYear(newYear));
			break;
		case 2:
			setDayAdapter(28,isLeapYear(newYear));
			break;

		default:
			break;

		}
	}
	/**
	 * Builds a fresh 1..maxdays adapter and picks which day item to select. In a leap year, 28
	 * becomes 29.
	 */
	private void setDayAdapter(int maxdays, boolean isleap) {
		if (isleap) {
			if (maxdays == 28) {
				maxdays++;
			}
		}
		int tmpint;
		// Clamps the current day into the new range: day 31 (item 30) moving to April (30 days)
		// gives tmpint 29, which is day 30.
		if (dayWheel.getCurrentItem() > (maxdays - 1)) {
			tmpint = maxdays - 1;
		} else {
			tmpint = dayWheel.getCurrentItem();
		}
		// The adapter is replaced before setCurrentItem, so the index computed above is applied
		// against the new range.
		dayWheel.setAdapter(new NumericWheelAdapter(1, maxdays, "%02d"));
		dateFormat = new SimpleDateFormat("dd", Locale.getDefault());
		// After a user day edit, the clamped day is kept. Because adapter items run 1..maxdays,
		// parsing item tmpint and subtracting 1 gives tmpint back.
		if (dayChanged) {
				dayWheel.setCurrentItem(Integer.parseInt(
						dayWheel.getAdapter().getItem(tmpint))-1
					);

		} else {
			// Before any day edit, the day of month from the creation date is used again, and it
			// is not clamped to maxdays.
			dayWheel.setCurrentItem(Integer.parseInt(dateFormat
					.format(date)) - 1);
		}
	}

	/**
	 * 设置按钮监听器
	 * 
	 * @param listener
	 */
	public void setOnPickerSelectListener(DatePickerListener listener) {
		// A null argument is ignored, so a listener cannot be cleared this way.
		if (listener != null) {
			this.listener = listener;
		}
	}

	/**
	 * 设置点击标识
	 * 
	 * @param tag
	 */
	public void setTag(int tag) {
		this.tag = tag;
	}

	/**
	 * Takes calendar values and converts them to item indices: year minus 1949, and month and day
	 * minus one. For example, (2024, 3, 5) gives items 75, 2 and 4.
	 */
	public void setWheelDate(int year, int month, int day) {
		yearWheel.setCurrentItem(year - 1949);
		monthWheel.setCurrentItem(month - 1);
		dayWheel.setCurrentItem(day - 1);
	}

	/**
	 * 显示弹层
	 */
	public void show() {
		// The dialog is shown before its window attributes are read and set to bottom gravity and
		// full width.
		dialog.show();
		window = dialog.getWindow();
		windowParams = window.getAttributes();
		windowParams.gravity = Gravity.BOTTOM;
		windowParams.width = LayoutParams.MATCH_PARENT;
		dialog.onWindowAttributesChanged(windowParams);
		// 设置window的动画
		window.setWindowAnimations(R.style.PopupAnimation);
		// The content is set here, after the window setup; init() does not attach this view to the
		// dialog.
		dialog.setContentView(this);

	}

	/**
	 * On every measure pass, the wheel container's RelativeLayout is sized to the measured height
	 * of the inner wheel row plus 10 pixels.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		wheelLinearLayout = (LinearLayout) findViewById(R.id.uidatepicker_wheelLinearLayout);
		wheelRelativeLayout = (RelativeLayout) findViewById(R.id.uidatepicker_wheelRelativeLayout);
		// One LayoutParams object is created lazily and reused, and only its height is updated on
		// later passes.
		if (wheelLayoutParams == null) {
			wheelLayoutParams = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,
					wheelLinearLayout.getMeasuredHeight() + 10);
		}
		wheelLayoutParams.height = wheelLinearLayout.getMeasuredHeight() + 10;
		wheelRelativeLayout.setLayoutParams(wheelLayoutParams);
	}

	/**
	 * 获取当前选择的日期
	 *
	 * @return
	 */
	public String getSelectDate() {
		// Joins the adapter texts with "-", so year item 75, month item 2 and day item 4 give
		// "2024-03-05".
		return yearWheel.getAdapter().getItem((yearWheel.getCurrentItem())) + "-"
				+ monthWheel.getAdapter().getItem((monthWheel.getCurrentItem())) + "-"
				+ dayWheel.getAdapter().getItem((dayWheel.getCurrentItem()));
	}

	public String getYear() {
		return yearWheel.getAdapter().getItem(yearWheel.getCurrentItem());
	}

	public String getMonth() {
		return monthWheel.getAdapter().getItem((monthWheel.getCurrentItem()));
	}

	public String getDay() {
		return dayWheel.getAdapter().getItem((dayWheel.getCurrentItem()));
	}

	/**
	 * 设置标题
	 *
	 * @param text
	 */
	public void setTitle(String text) {
		titleView.setText(text);
	}

	/**获取标题
	 * @return
	 */
	public TextView getTitle() {
		return titleView;
	}

	/**设置左右时间选择
	 * @param right
	 */
	@SuppressWarnings("deprecation")
	public void setTimeTitleView(boolean right) {
		// Only true switches to range mode: the left side is selected, both titles become touch
		// targets, and both start with the current selection. False changes nothing.
		if (right) {
			((Button) titleView).setText("—");
		  	leftSelected = true;
			leftTitle.setOnTouchListener(this);
			rightTitle.setOnTouchListener(this);
			this.leftDate = this.getSelectDate();
			this.leftTitle.setText(this.getSelectDate());
			this.rightDate = this.getSelectDate();
			this.rightTitle.setText(this.getSelectDate());	
			this.leftTitle.setTextSize(8);
			this.rightTitle.setTextSize(8);
		}
	}

	/**
	 * 设置左右时间
	 *
	 * @param fromYear
	 * @param fromMonth
	 * @param fromDay
	 * @param toYear
	 * @param toMonth
	 * @param toDay
	 */
	public void setLeftRightTime(int fromYear,int fromMonth,int fromDay,int toYear,int toMonth,int toDay) {
		this.setWheelDate(fromYear, fromMonth, fromDay);
		// The titles use the "yyyy/MM/dd" form. onTouch splits this form, or the "yyyy-MM-dd" form
		// written by wheel edits, to restore the wheels.
		this.leftTitle.setText(
				fromYear
						+ "/"
						+ (fromMonth < 10 ? "0" + fromMonth : fromMonth)
						+ "/"
						+ (fromDay < 10 ? "0" + fromDay
								: fromDay));

		this.rightTitle.setText(
				toYear
						+ "/"
						+ (toMonth < 10 ? "0" + toMonth : toMonth)
						+ "/"
						+ (toDay < 10 ? "0" + toDay
								: toDay));
	}

	/**获取时间
	 * @return
	 */
	public String getTitleTime() {
		// Joins both range titles with "-", for example "2024/03/05-2024/04/01". It returns null
		// only if either title view is missing.
		if (leftTitle != null && rightTitle !=null) {
			return leftTitle.getText() + "-" + rightTitle.getText();
		}
		return null;
	}
	/**获取左侧时间
	 * @return
	 */
	public String getLeftTime() {
		if (leftTitle != null) {
			return (String) leftTitle.getText();
		}	
		return null;
	}
	/**获取右侧时间
	 * @return
	 */
	public String getRightTime() {
		if (rightTitle != null) {
			return (String) rightTitle.getText();
		}
		return null;
	}
	/**
	 * 设置左按钮
	 *
	 * @param text
	 * @param resId
	 * @param l
	 */
	// TODO:resId 没有用上
	public void setLeftButton(String text, int resId,
			View.OnClickListener l) {
		// styleButton replaces the default cancel listener, so the dialog no longer dismisses
		// itself unless l does so.
		styleButton(leftButton, text, resId, l);
	}

	public Button getLeftButton() {
		return  leftButton;
	}
	public Button getRightButton() {
		return  rightButton;
	}

	/**
	 * 设置右按钮
	 *
	 * @param text
	 * @param resId
	 * @param l
	 */
	public void setRightButton(String text, int resId,
			View.OnClickListener l) {
		styleButton(rightButton, text, resId, l);
	}

	/**
	 * 设置按钮样式
	 *
	 * @param button
	 * @param text
	 * @param resId
	 * @param l
	 */
	private void styleButton(Button button, String text, int resId,
			View.OnClickListener l) {
		button.setText(text);
		button.setGravity(Gravity.CENTER);
		button.setOnClickListener(l);
	}
	/**
	 * Uses the Gregorian rule from 1582 on, so 1900 is not a leap year but 2000 is. Before 1582,
	 * every fourth year counts.
	 */
	private boolean isLeapYear(int dateByYear) {
		// The year wheel spans 1949..2100, so wheel-driven calls always take this branch; 2100
		// yields a 28-day February.
		if (dateByYear >= gregorianCutoverYear) {
			// 凡符合下面两个条件之一的年份是闰年:
			// (1)能被4整除而不能被100整除(如1996年)是闰年;
			// (2)能被4整除又能被400整除(如2000年)是闰年;
			return (dateByYear % 4 == 0) && (dateByYear % 100 != 0 || dateByYear
					% 400 == 0);
		} else {
			return dateByYear % 4 == 0;

		}
	}


	@Override
	public void onScrollingFinished(WheelView wheel) {

	}

	@SuppressWarnings("deprecation")
	@Override
	public void onChanged(WheelView wheel) {
		// leftSelected decides the target. The left side also refreshes the main title, while the
		// right side updates only rightTitle.
		if (leftSelected) {
			this.titleView.setText(this.getSelectDate());
			this.leftTitle.setText(this.getSelectDate());
		} else {
			this.rightTitle.setText(this.getSelectDate());
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only ACTION_UP switches the side being edited. Text without "/" or "-" returns false,
		// which leaves the event unconsumed.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			TextView t = (TextView) v;
			String date = null;
			// The two checks are independent; a view that is neither title leaves date null and
			// returns false.
			if (t == this.leftTitle) {
				date = this.getLeftTime();
				this.leftSelected = true;
			}
			if (t ==  this.rightTitle) {
				date = this.getRightTime();
				this.leftSelected = false;
			}
			if (date == null || !(date.contains("/") || date.contains("-"))) {
				return false;
			}
			// For example, "2024/03/05" splits into 2024, 3 and 5, moving the wheels to items 75,
			// 2 and 4. The "-" form from getSelectDate splits the same way.
			String[] date1 = date.split("[/-]");
			// Expects exactly three numeric parts, separated by either "/" or "-".
			setWheelDate(
					Integer.parseInt(date1[0])
					,Integer.parseInt(date1[1])
					,Integer.parseInt(date1[2])
				);
		}
		// Every event other than ACTION_UP is consumed as well.
		return true;
	}


}
