/*
 * A bottom-sheet hour and minute picker that inflates its wheel layout into itself and keeps its
 * own Dialog. The wheels start at the current time, and every scroll callback copies "hour:minute"
 * into the title and into the left or right title. onTouch switches which side is edited and
 * parses that title's text back into the wheels. The confirm button passes titleView to the
 * DatePickerListener. Unlike the date picker, the wheels are independent, with no range recomputed
 * between them.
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavatra.base.R;
import com.quavatra.base.view.datepicker.WheelView.OnWheelScrollListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class UITimePicker extends LinearLayout implements OnTouchListener,
		OnWheelScrollListener {
	/** 弹层 */
	private Dialog dialog;
	/** 标题 */
	private TextView titleView;

	/** 标题下划线*/
	private RelativeLayout titleLine;
	/**选择器容器相对布局 */
	private RelativeLayout wheelRelativeLayout;

	/** 取消和确认按钮*/
	private Button cancelButton, confirmButton;
	/** 左右标题 */
	private TextView leftTitle, rightTitle;
	/**选择器控件容器*/
	private LinearLayout wheelLinearLayout;
	/** 小时滚动轮*/
	private WheelView hourWheel;
	/** 分钟滚动轮 */
	private WheelView minuteWheel;
	/** 日历 */
	private Calendar calendar;
	/** 当前日期*/
	private Date date;
	/** 按钮点击监听器*/
	private DatePickerListener listener;
	/** 标识*/
	private int tag;
	private boolean dayChanged = false;
	/** 时间格式*/
	private SimpleDateFormat dateFormat;
	/**布局参数 */
	private LayoutParams layoutParams;
	/** 监听器标志*/
	private boolean leftSelected = true;
	/**
	 * Stored before initViews(), which reads the field to build the dialog and inflater.
	 */
	private Context context;
	/** 儒略历最后一年*/
	private static int gregorianCutoverYear = 1582;

	public UITimePicker(Context context) {
		super(context);
		this.context = context;
		initViews();
	}

	public UITimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initViews();
	}

	/**
	 * 初始化view
	 */

	private void initViews() {
		// 初始化弹层
		dialog = new Dialog(context,
				R.style.FullHeightDialog);
		// Touching outside dismisses without notifying the listener.
		dialog.setCanceledOnTouchOutside(true);
		((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.girlcalendar_uitimepicker, this);
		// 初始化时、分滚动轮
		this.hourWheel = (WheelView) findViewById(R.id.hour);
		// Both wheels report to onChanged, which keeps the titles in step with the selection.
		this.hourWheel.addScrollingListener(this);
		this.minuteWheel = (WheelView) findViewById(R.id.minute);
		this.minuteWheel.addScrollingListener(this);

		// These ids match the ones UIDatePicker looks up, so both layouts must define them.
		this.cancelButton = (Button) findViewById(R.id.leftButtonForDatePicker);
		this.confirmButton = (Button) findViewById(R.id.rightButtonForDatePicker);
		this.leftTitle = (TextView) findViewById(R.id.leftButtonForDatePickerTitle);
		this.rightTitle = (TextView) findViewById(R.id.rightButtonForDatePickerTitle);
		// 默认右按钮（确认）的监听器
		confirmButton.setText("确定");

		// With no listener set, the confirm tap neither dismisses nor notifies.
		confirmButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (UITimePicker.this.listener != null) {
					UITimePicker.this.dialog.dismiss();
				// Passes the title view and a fixed -1, not the tag field.
				listener.onSelect(UITimePicker.this.titleView, -1);
				}
			}
		});
		// 默认左按钮（取消）的监听器
		cancelButton.setText("取消");
		cancelButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (UITimePicker.this.dialog != null) {
					UITimePicker.this.dialog.dismiss();
				}
			}
		});
		// 初始化标题和标题下划线
		titleView = (TextView) findViewById(R.id.datePickerTitleView);
		titleLine = (RelativeLayout) findViewById(R.id.titleViewLineForDatePicker);
		// 初始化日历
		this.calendar = Calendar.getInstance();
		// Only the hour and minute of this creation-time date are read.
		this.date = calendar.getTime();
		// 初始化当前时间
		this.dateFormat = new SimpleDateFormat("HH", Locale.getDefault());
		this.hourWheel.setAdapter(new NumericWheelAdapter(0, 23));
		this.hourWheel.setLabel("点");
		// The hour range starts at 0, so the item index equals the hour: "09" parses to 9, which
		// is item 9.
		this.hourWheel.setCurrentItem(Integer.parseInt(dateFormat.format(date)));
		this.hourWheel.setCyclic(true);
		// Items are zero-padded ("00".."59") and cyclic, so 59 scrolls on to 00.
		this.minuteWheel.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));
		this.minuteWheel.setLabel("分");
		this.minuteWheel.setCyclic(true);
		dateFormat = new SimpleDateFormat("mm", Locale.getDefault());
		// As with hours, the minute value is its own index.
		this.minuteWheel.setCurrentItem(Integer.parseInt(dateFormat.format(date)));
		// dialog is always set at this point, so the title starts as the current time.
		if (dialog != null) {
			titleView.setText(getSelectTime());
		}
	}

	/**
	 * 设置按钮监听器
	 * 
	 * @param listener
	 */
	public void setOnPickerSelectListener(DatePickerListener listener) {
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
	 * Values are used directly as indices, which holds because both ranges start at 0.
	 */
	public void setWheelTime(int hour,int minute) {
		hourWheel
				.setCurrentItem(hour);
		minuteWheel
				.setCurrentItem(minute);
	}



	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The same container ids as the date picker layout are used, sized to the wheel row height
		// plus 10 pixels.
		this.wheelLinearLayout = (LinearLayout) findViewById(R.id.uidatepicker_wheelLinearLayout);
		this.wheelRelativeLayout = (RelativeLayout) findViewById(R.id.uidatepicker_wheelRelativeLayout);
		// One LayoutParams object is created once and then reused, with only its height updated.
		if (layoutParams == null) {
			layoutParams = new LayoutParams(
					LayoutParams.MATCH_PARENT,
					wheelLinearLayout.getMeasuredHeight() + 10);
		}
		layoutParams.height = wheelLinearLayout.getMeasuredHeight() + 10;
		this.wheelRelativeLayout.setLayoutParams(layoutParams);
	}

	/**
	 * 获取当前选择的时间
	 *
	 * @return
	 */
	public String getSelectTime() {
		// Joins the two adapter texts with ":", so hour item 14 and minute item 5 give "14:05".
		return hourWheel
				.getAdapter().getItem(
						hourWheel.getCurrentItem())
				+ ":"
				+ minuteWheel
						.getAdapter().getItem((
								minuteWheel
										.getCurrentItem()));
	}

	public String getHour() {
		return hourWheel
                .getAdapter().getItem(
						hourWheel.getCurrentItem());
	}

	public String getMinute() {
		return minuteWheel
                .getAdapter().getItem((
						minuteWheel
                                .getCurrentItem()));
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

	public String getLeftTime() {
		if (leftTitle != null) {
			return (String) leftTitle.getText();
		}
		return null;
	}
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
		// Replaces the default cancel listener, so dismissing is left to l.
		styleButton(cancelButton, text, resId, l);
	}

	public Button getLeftButton() {
		return cancelButton;
	}

	public Button getRightButton() {
		return confirmButton;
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
		styleButton(confirmButton, text, resId, l);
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


	@Override
	public void onScrollingFinished(WheelView wheel) {

	}

	@SuppressWarnings("deprecation")
	@Override
	public void onChanged(WheelView wheel) {
		// The left side also updates the main title, while the right side writes only rightTitle.
		if (leftSelected) {
			this.titleView.setText(this.getSelectTime());
			this.leftTitle.setText(this.getSelectTime());
		} else {
			this.rightTitle.setText(this.getSelectTime());
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// The title checks run independently; any other view leaves date null and returns
			// false.
			TextView t = (TextView) v;
			String date = null;
			if (t == this.leftTitle) {
				date = this.getLeftTime();
				this.leftSelected = true;
			}
			if (t ==  this.rightTitle) {
				date = this.getRightTime();
				this.leftSelected = false;
			}
			// Titles containing "/" or ":" are parsed as hour and minute, which covers the ":" form
			// that getSelectTime writes.
			if (date == null || (!date.contains("/") && !date.contains(":"))) {
				return false;
			}
			// For example, "14:05" splits into 14 and 5 and moves the wheels to those items.
			String[] date1 = date.split("[/:]");
			setWheelTime(
					Integer.parseInt(date1[0])
					,Integer.parseInt(date1[1])
				);
		}
		// Events other than ACTION_UP are consumed without changing anything.
		return true;
	}


}
