/*
 * A single-wheel picker that inflates its layout into itself and places itself in its own
 * bottom-anchored Dialog. Values come from a string array (ArrayWheelAdapter) or an integer range
 * (NumericWheelAdapter). The first wheel is looked up lazily by id, while a wheel index above 0
 * addresses a child of wheelLinearLayout. Confirm dismisses the dialog and passes this view and
 * the tag to the DatePickerListener; readers return the selected index or item text.
 */
package com.quavatra.base.view.datepicker;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavatra.base.R;

import java.util.ArrayList;

/**
 * 
 * 选择控件
 * 
 */
public class UIPickerView extends LinearLayout {
	/** 弹层. */
	private Dialog dialog;
	/** 窗体 */
	private Window window;
	/**窗体参数 */
	private WindowManager.LayoutParams windowParams;
	/**标题 */
	private TextView titleView;
	/**标题下划线 */
	private RelativeLayout titleLine;
	/** 取消按钮*/
	public Button cancelButton;
	/** 确认按钮*/
	public Button confirmButton;
	/** 滚动轮数据值*/
	private String[] values;
	/** 选择器*/
	private WheelView pickerWheel;
	/** 监听器*/
	private DatePickerListener listener;
	/**选择项数量*/
	private int wheelCount = 1;
	/**选择器控件容器*/
	private LinearLayout wheelLinearLayout;
	/**
	 * 选择器容器相对布局
	 */
	private RelativeLayout wheelRelativeLayout;
	private Context context;
	/**
	 * 标识
	 */
	private int tag;
	/**
	 * Created lazily in onMeasure and reused across passes.
	 */
	private LayoutParams layoutParams;

	public UIPickerView(Context context) {
		super(context);
		this.context = context;
		initViews();
	}

	public UIPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initViews();
	}

	/**
	 * The dialog is built in the constructor, so this always reaches it once construction has
	 * finished.
	 */
	public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
		if (dialog != null) {
			dialog.setOnDismissListener(onDismissListener);
		}
	}

	/**
	 * Unlike the date picker, this attaches itself to the dialog at the end of setup, so the
	 * dialog is ready before show().
	 */
	public void initViews() {
		dialog = new Dialog(context,R.style.FullHeightDialog);
		dialog.setCanceledOnTouchOutside(true);
		((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.girlscalendar_uipickerview, this);
		cancelButton = (Button) findViewById(R.id.emptyleftButton);
		confirmButton = (Button) findViewById(R.id.emptyrightButton);
		wheelLinearLayout = (LinearLayout) findViewById(R.id.wheelViewLinearLayout);
		confirmButton.setText("确认");
		cancelButton.setText("取消");
		cancelButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				UIPickerView.this.dialog.dismiss();
			}
		});
		// Dismisses first, then notifies. The listener receives this picker and the tag set by
		// setTag, so it can read the selection.
		confirmButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				UIPickerView.this.dialog.dismiss();
				if (UIPickerView.this.listener !=null) {
					listener.onSelect(UIPickerView.this, tag);
				}
			}
		});
		titleView = (TextView) findViewById(R.id.emptypickerTitleView);
		titleLine = (RelativeLayout) findViewById(R.id.emptytitleViewLine);
		dialog.setContentView(this);
	}

	/**
	 * Stores the array and rebuilds the first wheel's adapter; a null array keeps the previous
	 * adapter.
	 */
	public void setWheelValue(String[] values) {
		this.values = values;
		// first WheelView
		initWheel();
	}
	public String[] getWheelValue() {
		return this.values ;
	}
	/**
	 * Looks up the first wheel only once. A wheel already set by setAdapter(int, int) is kept as
	 * found.
	 */
	private void initWheel() {
		if (pickerWheel==null) {
			this.pickerWheel = (WheelView) findViewById(R.id.emptyPicker);
			// Gives the first wheel the id 0, which replaces its layout id for any later lookup by
			// id.
			this.pickerWheel.setId(0);
		}
		if (this.values !=null) {
			pickerWheel.setAdapter(new ArrayWheelAdapter<String>(this.values));
		}	
	}

	public void setTag(int tag) {
		this.tag = tag;
	}
	/**
	 * 设置滚动轮的值
	 * 
	 * @param values
	 * @param index
	 */
	public void setWheelValue(String[] values, int index) {
		// This already sets the first wheel's adapter, so index 0 below builds a second adapter
		// from the same array.
		setWheelValue(values);
		if (values !=null) {
			// first WheelView
			if (index == 0) {
				pickerWheel
						.setAdapter(new ArrayWheelAdapter<String>(values));

			}

			// An index above 0 is used as a child position in wheelLinearLayout, and that child
			// must be a WheelView.
			if (index > 0) {
				((WheelView) this.wheelLinearLayout
						.getChildAt(index))
						.setAdapter(new ArrayWheelAdapter<String>(values));
			}
		}
	}

	public void setOnPickerSelectListener(DatePickerListener listener) {
		if (listener != null) {
			this.listener = listener;
		}

	}

	/**
	 * 显示弹层
	 */
	public void show() {
		// The window is set to bottom gravity and full width before the dialog is shown.
		window = dialog.getWindow();
		windowParams = window.getAttributes();	
		windowParams.gravity = Gravity.BOTTOM;
		windowParams.width = LayoutParams.MATCH_PARENT;
		dialog.onWindowAttributesChanged(windowParams);
		// 设置window的动画
		window.setWindowAnimations(R.style.PopupAnimation);
		dialog.setContentView(this);
		dialog.show();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {	
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);	
		this.wheelRelativeLayout = (RelativeLayout) findViewById(R.id.wheelRelativeLayout);
		if (layoutParams == null) {
			layoutParams = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, wheelLinearLayout.getMeasuredHeight() + 10);		
		}
		// The wheel container is sized to the measured wheel row height plus 10 pixels.
		layoutParams.height = wheelLinearLayout.getMeasuredHeight() + 10;
		this.wheelRelativeLayout.setLayoutParams(layoutParams);
	}

	/**
	 * 设置标题
	 */
	public void setTitle(String title) {
		titleView.setText(title);
	}

	/**
	 * 设置左按钮
	 */
	public void setLeftButton(String title, OnClickListener onClickListener) {
		// Replaces the default dismiss listener, so the new listener decides whether the dialog
		// closes.
		cancelButton.setText(title);
		cancelButton.setOnClickListener(onClickListener);
	}

	/**
	 * 设置右按钮
	 */
	public void setRightButton(String title, OnClickListener onClickListener) {
		confirmButton.setText(title);
		confirmButton.setOnClickListener(onClickListener);
	}

	/**
	 * 设置选中项
	 */
	public void setCurrentItem(int index) {
		if (pickerWheel != null) {
			pickerWheel.setCurrentItem(index);
		}
	}

	/**
	 * 设置选中项
	 */
	public void setCurrentItems(int wheelIndex, int itemIndex) {
		if (pickerWheel != null) {
			if (wheelIndex == 0) {
				pickerWheel.setCurrentItem(itemIndex);
			}
			if (wheelIndex > 0) {
				((WheelView) wheelLinearLayout
						.getChildAt(wheelIndex))
						.setCurrentItem(itemIndex);
			}

		}
	}

	/**
	 * 获取选中项
	 */
	public int getCurrentItem() {
		if (pickerWheel != null) {
			return pickerWheel.getCurrentItem();
		}
		// Returns -1 when no wheel has been looked up yet, which happens before any setter has
		// run.
		return -1;
	}


	/**
	 * 获取选中项
	 */
	public int[] getCurrentItems() {
		// wheelCount starts at 1, and while it stays 1 this returns null.
		if (this.wheelCount > 1) {
			int[] index = new int[this.wheelCount];
			index[0] = pickerWheel.getCurrentItem();
			for (int i = 1; i < this.wheelCount; i++) {
				index[i] = ((WheelView) wheelLinearLayout
						.getChildAt(i)).getCurrentItem();
			}
			return index;
		}
		return null;
	}

	/**
	 * 设置适配器
	 */
	public void setAdapter(int min, int max) {
		// Finds the wheel without giving it id 0, unlike initWheel.
		if (pickerWheel == null) {
			pickerWheel = (WheelView) findViewById(R.id.emptyPicker);
		}
		pickerWheel.setAdapter(new NumericWheelAdapter(min, max));
	}

	/**
	 * 设置WheelView
	 */
	public void setWheelValue(int min, int max, int tag) {
		// Here tag is a wheel index that hides the field of the same name: 0 means the first
		// wheel, and a higher value means a child of wheelLinearLayout.
		initWheel();
		if (tag == 0) {
			pickerWheel.setAdapter(new NumericWheelAdapter(min,max));

		}

		if (tag > 0) {
			((WheelView) wheelLinearLayout.getChildAt(tag))
					.setAdapter(new NumericWheelAdapter(min, max));
		}
	}

	/**
	 * 获取第一个滚动条当前选择的值
	 * 
	 * @return
	 */
	public String getSelectWheelValue() {
		// Any failure, such as a wheel or adapter not yet set, is swallowed and turned into a null
		// result.
		try {
			return pickerWheel.getAdapter().getItem(
					pickerWheel.getCurrentItem());

		} catch (Exception e) {
		}
		return null;
	}

	public ArrayList<Object> getSelectWheelValues() {
		// Returns the item text of every wheel, starting with the first wheel, only when
		// wheelCount is above 1; otherwise it returns null.
		if (this.wheelCount > 1) {
			ArrayList<Object> result = new ArrayList<Object>();
			result.add(pickerWheel.getAdapter().getItem(
					pickerWheel.getCurrentItem()));
			for (int i = 1; i < this.wheelCount; i++) {
				result.add(((WheelView) wheelLinearLayout
						.getChildAt(i)).getAdapter().getItem(
						((WheelView) wheelLinearLayout
								.getChildAt(i)).getCurrentItem()));
			}
			return result;
		}
		return null;

	}

}
