/*
 * Creates a new bill, or edits the BillModel passed in the intent extra "bill", by letting the
 * user pick expense or income, a category from a grid, a date, a note and an amount typed on a
 * custom number keyboard. The keyboard listener keeps calculator state in amount, pendingOperator,
 * pendingInput and pendingOperand, so the amount field can hold chains of additions and
 * subtractions. The action key reads "保存" while no operator is pending and "=" otherwise. Saving
 * folds any pending operation through calculateResult, checks the amount and category, fills the
 * bill, writes it by _id through DbUtils and returns RESULT_OK.
 */
package com.quavatra.bill.module.bill;

import android.content.Context;
import android.content.Intent;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView.OnKeyboardActionListener;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavatra.base.db.DbUtils;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.AppHelper;
import com.quavatra.base.util.DrawableUtils;
import com.quavatra.base.util.ToastUtil;
import com.quavatra.base.view.datepicker.DatePickerListener;
import com.quavatra.base.view.datepicker.UIDatePicker;
import com.quavatra.bill.AppContext;
import com.quavatra.bill.R;
import com.quavatra.bill.module.bill.account.AccountManager;
import com.quavatra.bill.module.bill.account.SoftInputAdjuster;
import com.quavatra.bill.module.bill.adapter.PagedBillAdapter;
import com.quavatra.bill.module.bill.model.BillModel;
import com.quavatra.bill.module.bill.view.NumberKeyBoard;
import com.quavatra.bill.module.settings.category.CategoryActivity;
import com.quavatra.bill.module.settings.category.CategoryModel;
import com.quavatra.bill.module.settings.category.CategoryRepository;
import com.umeng.analytics.MobclickAgent;
import com.zhy.changeskin.SkinManager;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 写账单（包括记一笔和修改）
 */
public class WriteBillActivity extends BaseSwipeBackActivity implements OnClickListener{

	private Context context;
	private GridView categoryGrid;
	private CategoryAdapter categoryAdapter;
	private EditText noteEdit, amountEdit;
	private TextView expenseTab, incomeTab, cancelButton, saveButton,emptyView;
	private RelativeLayout dateLayout;
	private TextView dateText;
	private UIDatePicker datePicker;
	private LinearLayout keyboardLayout;
	private NumberKeyBoard keyboardView;
	private Keyboard keyboard;

	/**
	 * Bill type currently shown: 0 for expense, 1 for income, as stored at save. The starting -1
	 * matches neither, so the first switchType call always loads categories and styles the tabs.
	 */
	private int type = -1;
	/**
	 * Either the bill taken from the intent or a fresh one stamped with the current time. Save
	 * copies the form into it before writing.
	 */
	private BillModel bill;
	/**
	 * Grid position of the chosen category, or -1 for none. Save accepts it only below
	 * getCount()-1, because the last cell is the custom-category entry.
	 */
	private int selectedIndex = -1;
	
	//收入类别
	public static final String[] INCOME_CATEGORIES = new String[] {
		"工资", "兼职", "礼金", "奖金 ", "其他"
	};
	//支出类别
	public static final String[] EXPENSE_CATEGORIES = new String[] {
		"餐饮", "交通", "住房", "美容", "服饰", 
		"运动", "旅行", "娱乐", "生活", "医疗", 
		"通讯", "学习", 
		"礼物", "母婴", "数码", "零食", "购物",
		"其他"
	};

	/**
	 * Formats dates to day precision only. The time of day stays in bill.time: either from the
	 * incoming bill or midnight when picked in the date picker.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Digits typed since the last operator key. It is null while no operator has been entered
	 * since the last reset, so digit keys don't append to it. It becomes "" right after an
	 * operator.
	 */
	private String pendingInput=null;
	/**
	 * "" when no operation is pending, otherwise "+" or "-". Its emptiness decides whether the
	 * action key saves or computes.
	 */
	private String pendingOperator="";
	/**
	 * The value parsed from pendingInput when an operation is folded. It is reset to 0 after each
	 * fold.
	 */
	private double pendingOperand=0;
	/**
	 * Running total. Before any operator it mirrors the plain number in the field. Example: typing
	 * 12 then + then 3 leaves amount at 12 with pendingInput "3"; pressing = makes it 15.
	 */
	private double amount=0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;

		// The extra is cast straight to BillModel. Without it a new bill gets the current time,
		// which feeds the date shown below.
		if(getIntent().getExtras()!=null&&getIntent().getExtras().get("bill")!=null){
			bill = (BillModel) getIntent().getExtras().get("bill");
		}else{
			bill = new BillModel();
			bill.time = System.currentTimeMillis();
		}

		setContentView(getLayoutInflater().inflate(R.layout.activity_write_bill, null));
		// 支出 收入
		expenseTab = (TextView) findViewById(R.id.zhichu);
		expenseTab.setOnClickListener(this);
		incomeTab = (TextView) findViewById(R.id.shouru);
		incomeTab.setOnClickListener(this);

		cancelButton = (TextView) findViewById(R.id.cancel);
		saveButton = (TextView) findViewById(R.id.save);
		cancelButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);

		dateLayout = (RelativeLayout) findViewById(R.id.layoutDate);
		dateLayout.setOnClickListener(this);
		dateText = (TextView) findViewById(R.id.tvDayOfMonth);
		// Temporary text only. It is overwritten from bill.time once the bill fields are applied
		// further down.
		dateText.setText(dateFormat.format(new Date()));

		categoryGrid = (GridView) findViewById(R.id.gridview);
		categoryAdapter = new CategoryAdapter();
		categoryGrid.setAdapter(categoryAdapter);

		noteEdit = (EditText) findViewById(R.id.edit);
		// The window keeps soft input hidden (see the SOFT_INPUT_STATE_ALWAYS_HIDDEN setting
		// below), so the note field must ask for the system keyboard explicitly.
		noteEdit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				noteEdit.requestFocus();
				((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(noteEdit, 0);
			}
		});
		// The label next to the note field forwards its taps, so tapping either one opens the note
		// keyboard.
		findViewById(R.id.text).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				noteEdit.performClick();
			}
		});

		amountEdit = (EditText) findViewById(R.id.value);
		emptyView = (TextView) findViewById(R.id.tvEmpty);

		// The last cell is the custom-category entry. It opens CategoryActivity in the current
		// type's mode and leaves the selection alone. onResume reloads the list when the user
		// comes back.
		categoryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				//自定义类别
				if (position==(categoryAdapter.getCount()-1)) {
					Intent it = new Intent(WriteBillActivity.this, CategoryActivity.class);
					it.putExtra("mode", type);
					startActivity(it);
					return;
				}
				selectedIndex = position;
				// Redrawing makes getView show the clicked drawable on the newly selected cell.
				categoryAdapter.notifyDataSetChanged();
				//点击类别显示键盘
				AppContext.post(new Runnable() {
					@Override
					public void run() {
						amountEdit.requestFocus();
						emptyView.callOnClick();
					}
				});
			}
		});
		//如果传递了账单信息，进行个性化修改。
		Date date = new Date(bill.time);
		// Shows the bill's own date, replacing the placeholder set above.
		dateText.setText(dateFormat.format(date));
		noteEdit.setText(bill.extra);
		// Because type is still -1, this call reloads the categories for bill.type and styles the
		// tabs. The category matching below depends on that list.
		switchType(bill.type);
		//等到写账ui加载完毕，再通知ui
		AppContext.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// Resetting type to -1 defeats switchType's same-type shortcut. After 100 ms the
				// categories are reloaded and the tabs restyled again.
				type = -1;
				switchType(bill.type);
			}
		}, 100);
		
		
		// For bills that PagedBillAdapter reports as using a default icon, the name is rebuilt
		// from type and nameIndex so it can match a category name below.
		if(PagedBillAdapter.isDefaultIcon(bill)){
			bill.name = PagedBillAdapter.getTypeName(bill.type, bill.nameIndex);
		}
		// The loop stops before the custom cell and takes the first category whose name equals
		// bill.name. If none matches, selectedIndex is left as it was, so a new bill must still
		// have a category chosen before save.
		for(int i=0;i<categoryAdapter.getCount()-1;i++){//所有类别一个一个比较。
			if(categoryAdapter.getCategory(i).name.equals(bill.name)){
				selectedIndex = i;
				break;
			}
		}
		// A value of 0 counts as "no amount", and the field stays empty. Otherwise amount is
		// seeded too, so a first operator key starts from the existing value.
		if(bill.value!=0){
			amount = bill.value;
			amountEdit.setText(bill.value+"");
			// Puts the caret at the end, because every key handler inserts or deletes at the
			// caret.
			amountEdit.setSelection(amountEdit.getText().length());
		}

		// 延迟100ms弹出键盘
		AppContext.postDelayed(new Runnable() {
			@Override
			public void run() {
				// After 100 ms, focuses the amount field and shows the custom keyboard through the
				// same emptyView click used by the grid.
				amountEdit.requestFocus();
				emptyView.callOnClick();
			}
		}, 100);
		
		SoftInputAdjuster softInputAdjuster = new SoftInputAdjuster(this, findViewById(R.id.extralayout));
		softInputAdjuster.attach();
		
		// 禁止金额输入框弹出系统软键盘
		if (Build.VERSION.SDK_INT <= 10) {
			// On API 10 and lower, a null input type alone stops the system keyboard from
			// appearing for the amount field.
			amountEdit.setInputType(InputType.TYPE_NULL);
		} else {
			// On newer APIs the window hides soft input, and setShowSoftInputOnFocus(false) is
			// called on the amount field by reflection. If that call fails, the error is only
			// logged.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			try {
				Method method = EditText.class.getMethod("setShowSoftInputOnFocus", new Class[] { boolean.class });
				method.setAccessible(true);
				method.invoke(amountEdit, new Object[] { false });
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Must run after amountEdit, noteEdit and emptyView are assigned, because the listeners it
		// installs use them. It also creates the keyboard that setSaveLabel and isSaveMode read.
		initKeyboard();
	}

	/**
	 * Does nothing when the requested type is already shown. Otherwise it stores the type, reloads
	 * the categories and restyles both tabs with skin drawables and colours. Type 1 gets the
	 * income style and any other value the expense style.
	 */
	private void switchType(int type) {
		
		if (this.type==type) {
			return;
		}
		this.type = type;
		// Must come before notifyDataSetChanged, because getView reads both the new list and type.
		categoryAdapter.reload();
		//如果是收入
		if (this.type == 1) {
			incomeTab.setBackgroundDrawable(SkinManager.getInstance().getResourceManager().getDrawable("right_category_choose"));
			incomeTab.setTextColor(SkinManager.getInstance().getResourceManager().getColor("title_bg_color"));
			expenseTab.setBackgroundDrawable(SkinManager.getInstance().getResourceManager().getDrawable("left_category_normal"));
			expenseTab.setTextColor(getResources().getColor(R.color.white));
			//如果是支出
		} else {
			incomeTab.setBackgroundDrawable(SkinManager.getInstance().getResourceManager().getDrawable("right_category_normal"));	
			incomeTab.setTextColor(getResources().getColor(R.color.white));
			expenseTab.setBackgroundDrawable(SkinManager.getInstance().getResourceManager().getDrawable("left_category_choose"));
			expenseTab.setTextColor(SkinManager.getInstance().getResourceManager().getColor("title_bg_color"));		
		}
		categoryAdapter.notifyDataSetChanged();
	}

	/**
	 * Binds the number keyboard XML to the NumberKeyBoard view and routes its key codes into the
	 * amount field. It also wires note focus and the emptyView click so that only one keyboard
	 * shows at a time.
	 */
	private void initKeyboard() {
		keyboardLayout = (LinearLayout)findViewById(R.id.layoutKeyboard);
		keyboardView = (NumberKeyBoard) this.findViewById(R.id.numKeyboard);
		keyboard = new Keyboard(context, R.xml.keyboard_number);
		// 给键盘视图绑定数字键盘
		keyboardView.setKeyboard(keyboard);
		keyboardView.setEnabled(true);
		// 关闭按键预览
		keyboardView.setPreviewEnabled(false);
		// 设置键盘监听事件，当按下某个值的时候，如果是数字键盘，则直接在文本框显示出来
		keyboardView.setOnKeyboardActionListener(new OnKeyboardActionListener() {

			@Override
			public void swipeUp() {

			}

			@Override
			public void swipeRight() {

			}

			@Override
			public void swipeLeft() {

			}

			@Override
			public void swipeDown() {

			}

			@Override
			public void onText(CharSequence text) {

			}

			@Override
			public void onRelease(int primaryCode) {

			}

			@Override
			public void onPress(int primaryCode) {

			}

			@Override
			public void onKey(int primaryCode, int[] keyCodes) {
				// editable is the live text being changed. oldText is a snapshot taken before this
				// key. start is the caret, and all edits happen there.
				Editable editable = amountEdit.getText();
				String oldText = editable.toString();
				int start = amountEdit.getSelectionStart();
				// Code 45 is '-'. It is ignored on empty text or after another '-'. A trailing '+'
				// is deleted first, so "12+" becomes "12-" with amount still 12.
				if (primaryCode == 45) {//当按下-键的时候
					if (TextUtils.isEmpty(oldText))return;
					if (oldText.endsWith("-"))return;
					if (oldText.endsWith("+")&& start > 0) {
						editable.delete(start - 1, start);
					}
					
					// A trailing operator followed by a dot, as in "12+.", is removed as a pair,
					// and the caret moves back by two.
					if ((oldText.endsWith("-.")|| oldText.endsWith("+.")) && start>2) {
						editable.delete(start - 2, start);//如果以运算符加小数点结尾，那么删除这两个字符
						start = start-2;//并且将start置为start-2
					}
					
					// A pending addition is folded before the subtraction starts. Example: "12+3"
					// then '-' sets amount to 15 and rewrites the field to "15" before the '-' is
					// appended.
					if ("+".equals(pendingOperator)) {
						if (!TextUtils.isEmpty(pendingInput)&& !".".equals(pendingInput)) {
							pendingOperand = Double.parseDouble(pendingInput);
						}
						amount += pendingOperand;
						pendingInput = "";
						pendingOperand = 0;
						editable.clear();
						editable.insert(0, AppHelper.formatFloatTrimmed((float) amount));
						start = AppHelper.formatFloatTrimmed((float) amount).length();
						
					}

					// Subtracts the operand typed since the last '-'. Example: "15-4" then '-'
					// gives amount 11, then the text is rewritten to "11" and becomes "11-". On a
					// first operator pendingInput is null, so amount stays as typed.
					if (!TextUtils.isEmpty(pendingInput)&& !".".equals(pendingInput)) {
						pendingOperand = Double.parseDouble(pendingInput);
					}
					amount -= pendingOperand;
					pendingOperator = "-";
					pendingInput = "";
					pendingOperand = 0;
					// The text is replaced by the total only when it still holds a '-'. For a
					// first '-' on "12", the text stays "12" and only the sign is appended.
					if(editable.toString().contains("-")){
						editable.clear();
						editable.insert(0, AppHelper.formatFloatTrimmed((float) amount));
						start = AppHelper.formatFloatTrimmed((float) amount).length();
					}
					editable.insert(start, Character.toString((char) primaryCode));
				} else if (primaryCode == 43) {//当按下+键的时候
					// Code 43 is '+'. It mirrors the '-' branch with the roles swapped. Example:
					// "20-5" then '+' folds the subtraction to 15 and shows "15+".
					if (TextUtils.isEmpty(oldText))return;
					if (oldText.endsWith("+"))return;
					if (oldText.endsWith("-")&& start > 0) {
						editable.delete(start - 1, start);
					}
					
					if ((oldText.endsWith("-.")|| oldText.endsWith("+.")) && start>2) {
						editable.delete(start - 2, start);//如果以运算符加小数点结尾，那么删除这两个字符
						start = start-2;//并且将start置为start-2
					}
					
					if ("-".equals(pendingOperator)) {
						if (!TextUtils.isEmpty(pendingInput)&& !".".equals(pendingInput)) {
							pendingOperand = Double.parseDouble(pendingInput);
						}
						amount -= pendingOperand;
						pendingInput = "";
						pendingOperand = 0;
						editable.clear();
						editable.insert(0, AppHelper.formatFloatTrimmed((float) amount));
						start = AppHelper.formatFloatTrimmed((float) amount).length();
					}

					if (!TextUtils.isEmpty(pendingInput)&& !".".equals(pendingInput)) {
						pendingOperand = Double.parseDouble(pendingInput);
					}
					amount += pendingOperand;
					pendingOperator = "+";
					pendingInput = "";
					pendingOperand = 0;
					if(editable.toString().contains("+")){
						editable.clear();
						editable.insert(0, AppHelper.formatFloatTrimmed((float) amount));
						start = AppHelper.formatFloatTrimmed((float) amount).length();
					}
					editable.insert(start, Character.toString((char) primaryCode));
				}else if (primaryCode == -5) {//当按下删除的时候
					// Code -5 is the keyboard's delete key. It removes the character before the
					// caret and trims the last digit from pendingInput when there is one.
					if (editable != null && oldText.length() > 0) {
						if (start > 0) {
							editable.delete(start - 1, start);
						}
						
						if (!TextUtils.isEmpty(pendingInput)) {
							pendingInput = pendingInput.substring(0, pendingInput.length()-1);
						}
						
						String textValue = amountEdit.getText().toString();
						// Clearing the field fully resets the calculator. pendingInput goes back
						// to null, so the next digits are again read as a plain number.
						if (TextUtils.isEmpty(textValue)) {
							amount = 0;
							pendingOperator = "";
							pendingInput = null;
							return;
						}

						// If the text now ends in an operator, that operator stays pending and
						// amount keeps the left-hand total.
						if (textValue.endsWith("+") || textValue.endsWith("-")) {
							return;
						}

						// The expression still has an operator, other than a leading minus sign.
						// Example: deleting the 3 from "12+34" leaves amount at 12.
						if (textValue.contains("+") || textValue.contains("-")&& !textValue.startsWith("-")) {
							return;
						}
						// Only a plain number is left, so amount is re-read from it and the
						// pending state cleared. Example: deleting '+' from "12+" leaves "12",
						// amount 12 and no operator.
						try {
							amount = Double.parseDouble(textValue);
							pendingInput = null;
							pendingOperand = 0;
							pendingOperator = "";
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
						
					}
				} else if (primaryCode == (-3525)) {//保存或者等号加计算
					// The label on key 11 decides the action: "保存" saves, anything else evaluates
					// the expression.
					if(isSaveMode()){
						saveButton.performClick();//执行保存
					}else{
						calculateResult();//执行计算等号
					}
				} else {//当按下数字或.号的时候
					// Digit or dot key. The guards below reject a leading dot, a second dot in the
					// current operand, and a third decimal place. Example: with pendingInput
					// "3.25", a further '7' is dropped.
					String currentKey = Character.toString((char) primaryCode);
					//首位为.的时候
					if (TextUtils.isEmpty(oldText)&& ".".equals(currentKey))return;
					//首位有运算符的时候
					if (TextUtils.isEmpty(oldText)&& ("-".equals(currentKey)|| "+".equals(currentKey)))return;
					//双点卡限
					if (oldText.endsWith(".") && ".".equals(currentKey)) return;
				
					//当前运算数的双点卡限
					if (!TextUtils.isEmpty(pendingInput)&& pendingInput.contains(".")&& ".".equals(currentKey)) return;
					//当前运算数有小数且只能有两位小数卡限
					if (!TextUtils.isEmpty(pendingInput)&& pendingInput.contains(".")&& pendingInput.split("\\.").length>1&& pendingInput.split("\\.")[1].length() >=2) return;
					
					
					//oldText有小数点的双点卡限
					if (!TextUtils.isEmpty(oldText)&& oldText.contains(".") && !oldText.contains("+") && !oldText.contains("-") && (".".equals(currentKey))) return;
					//oldText有运算符时，有小数且只能两位小数的情况卡限
					if (!TextUtils.isEmpty(oldText)
							&& oldText.contains(".") && !oldText.contains("+")
							&& (!oldText.contains("-") || oldText.contains("-")&& oldText.lastIndexOf("-") == 0)
							&& oldText.split("\\.").length > 1&& oldText.split("\\.")[1].length() >= 2) return;

					// Digits are tracked in pendingInput only after an operator has made it
					// non-null. Before that, the number is read from the whole field.
					if (pendingInput != null) {
						pendingInput += currentKey;
					}
					editable.insert(start, currentKey);
					// The first character of a fresh entry zeroes amount, so no old total
					// survives.
					if (TextUtils.isEmpty(oldText)) {
						amount = 0;
					}

					// Re-reads amount only when the field is a plain number, optionally with a
					// leading minus, and not a lone ".". Example: "12.5" sets 12.5, while "12+3"
					// is left alone.
					String amountText = amountEdit.getText().toString();
					if (!TextUtils.isEmpty(amountText)&& !amountText.contains("+")
							&& (!amountText.contains("-")
									|| amountText.contains("-")
									&& amountText.lastIndexOf("-") == 0)
							&& !".".equals(amountText)) {
						amount = Double.parseDouble(amountText);
					}
				}
				// Runs after every key that reaches the end. Guard returns skip it and leave the
				// label unchanged.
				setSaveLabel(TextUtils.isEmpty(pendingOperator));
			}
		});

		// 给备注editText绑定监听事件
		noteEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Focusing the note hides the custom keyboard panel. Losing focus hides the system
				// keyboard, so at most one of them is up.
				if (hasFocus) {
					keyboardLayout.setVisibility(View.GONE);
				} else {
					InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null) {
						imm.hideSoftInputFromWindow(noteEdit.getWindowToken(), 0);
					}
				}
			}
		});

		// 给textview绑定点击事件
		emptyView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The shared entry point for showing the number keyboard. The panel appears only
				// after 300 ms, and only when it was hidden.
				noteEdit.clearFocus();//主要用于在选中一个类别后并没有获取edittext的焦点，使用时切换到键盘
				amountEdit.requestFocus();
				//输入帐单时切换键盘
				if (keyboardLayout.getVisibility() == View.GONE) {
					v.postDelayed(new Runnable() {
						@Override
						public void run() {
							keyboardLayout.setVisibility(View.VISIBLE);
						}
					},  300);
				}
			}
		});
	}
	/**
	 * Changes the label of key index 11 and sets the keyboard again so the view redraws it.
	 * isSaveMode compares against the same "保存" string, so the two must stay identical.
	 */
	private void setSaveLabel(boolean toSave){
		if(toSave){
			keyboard.getKeys().get(11).label  = "保存";
			keyboardView.setKeyboard(keyboard);
		}else{
			keyboard.getKeys().get(11).label  = "=";
			keyboardView.setKeyboard(keyboard);
		}
	}
	public boolean isSaveMode(){
		if(keyboard.getKeys().get(11).label.equals("保存"))return true;
		return false;
	}
	/**
	 * Lists the categories for the current type, plus one trailing custom-category cell. getCount
	 * is 0 until reload has produced a list.
	 */
	private class CategoryAdapter extends  BaseAdapter{
		private List<CategoryModel> categories;
		
		public  Object getItem(int position) {
			return getCategory(position);
		}
		public void reload(){
			categories = CategoryRepository.loadCategories(type);
		}
		
		public int getCount() {
			if(categories!=null){
				return categories.size()+1;
			}
			return 0;
		}

		/**
		 * Reads the list directly, so only positions 0 to size-1 are valid. The custom cell's
		 * position is not.
		 */
		public CategoryModel getCategory(int position) {
			return categories.get(position);
		}

		// 获取每一个Item的ID
		public long getItemId(int position) {
			return position;
		}

		// 作用：每一个item项中显示的内容
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a new view on every call, and convertView is not reused.
			View view = getLayoutInflater().inflate(R.layout.weather_item, null);

			ImageView img = (ImageView) view.findViewById(R.id.img);
			TextView text = (TextView) view.findViewById(R.id.text);
			
			text.setVisibility(View.VISIBLE);
			
			// The last position is always the "自定义" cell, even for an empty category list. Any other
			// position would read past the list.
			if(position==getCount()-1){//自定义
				text.setText("自定义");
				img.setImageDrawable(DrawableUtils.createSelector(WriteBillActivity.this, R.drawable.zidingyi_normal, R.drawable.zidingyi_normal));
				return view;
			}
			CategoryModel categoryDb = categories.get(position);
			text.setText(categoryDb.name);
			// Drawable ids are looked up by name from picIndex, with the prefix "jz_" for type 0
			// and "sr_" otherwise. Example: expense picIndex 3 looks up "jz_3_normal" and
			// "jz_3_click". A name that is not found gives id 0.
			int normalDrawable = 0;int clickDrawable = 0;
			if (type == 0 ) {//支出
				normalDrawable=parent.getResources().getIdentifier("jz_"+categoryDb.picIndex+"_normal", "drawable", parent.getContext().getPackageName());
				clickDrawable=parent.getResources().getIdentifier("jz_"+categoryDb.picIndex+"_click", "drawable", parent.getContext().getPackageName());
			}else{
				normalDrawable=parent.getResources().getIdentifier("sr_"+categoryDb.picIndex+"_normal", "drawable", parent.getContext().getPackageName());
				clickDrawable=parent.getResources().getIdentifier("sr_"+categoryDb.picIndex+"_click", "drawable", parent.getContext().getPackageName());
			}
			// The selected cell shows its clicked drawable in both states, so it stays
			// highlighted.
			if (selectedIndex == position) {
				img.setImageDrawable(DrawableUtils.createSelector(WriteBillActivity.this, clickDrawable,clickDrawable));
			}else{
				img.setImageDrawable(DrawableUtils.createSelector(WriteBillActivity.this, normalDrawable,clickDrawable));
			}
			return view;
		}
	}

	@Override
	public void finish() {
		// Hides any soft keyboard still bound to the amount field before the activity closes.
		InputMethodManager imm = (InputMethodManager)getSystemService( INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(amountEdit.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
		super.finish();
	}

	/**
	 * Drops a trailing operator, which clears pendingOperator. Otherwise it folds the pending
	 * operand into amount and rewrites the field to the total. Example: "12+3" becomes "15", and
	 * "12+" becomes "12". The state is then reset.
	 */
	private void calculateResult() {
		Editable editable = amountEdit.getText();
		String oldText = editable.toString();
		int start = amountEdit.getSelectionStart();
		if (!TextUtils.isEmpty(oldText)&& (oldText.endsWith("-") || oldText.endsWith("+"))) {
			editable.delete(start - 1, start);
			pendingOperator = "";
		}

		if ("-".equals(pendingOperator)) {
			if (!TextUtils.isEmpty(pendingInput)&& !".".equals(pendingInput)) {
				pendingOperand = Double.parseDouble(pendingInput);
			}
			amount -= pendingOperand;
			editable.clear();
			editable.insert(0, AppHelper.formatFloatTrimmed((float) amount));
		} else if ("+".equals(pendingOperator)) {
			if (!TextUtils.isEmpty(pendingInput)&& !".".equals(pendingInput)) {
				pendingOperand = Double.parseDouble(pendingInput);
			}
			amount += pendingOperand;
			editable.clear();
			editable.insert(0, AppHelper.formatFloatTrimmed((float) amount));
		}

		// Returns to the no-operator state, so the action key can switch back to save.
		pendingInput = null;
		pendingOperand = 0;
		pendingOperator = "";
	}
	@Override
	public void onClick(View v) {
		// Cancel hides the note keyboard and closes without setting a result.
		if(v == cancelButton){
			InputMethodManager imm = (InputMethodManager)getSystemService( INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(noteEdit.getWindowToken(),0);
			finish();
		}else if(v == saveButton){
			// This local String hides the numeric field of the same name. It rejects empty text
			// and a lone ".".
			String amount = amountEdit.getText().toString().trim();
			if(TextUtils.isEmpty(amount) || amount.contains(".") && amount.length()==1){
				ToastUtil.showShortToast("请输入金额");
				return;
			}
			// Both types run the same check and differ only in their message. Positions at or past
			// the custom cell are rejected, for example after the list has shrunk.
			if (type==0) {
				if(selectedIndex==-1 || selectedIndex >= categoryAdapter.getCount()-1){
					ToastUtil.showShortToast("请选择支出项");
					return;
				}
			} else {
				if(selectedIndex==-1 || selectedIndex >= categoryAdapter.getCount()-1){
					ToastUtil.showShortToast("请选择收入项");
					return;
				}
				
			}
			bill.extra = noteEdit.getText().toString();//备注
			//保存之前计算加减号
			try{
				// The pending expression is evaluated first, so "12+3" is saved as 15. A negative
				// total such as "5-8" giving -3 is refused.
				calculateResult();
				amount = amountEdit.getText().toString().trim();
				bill.value = Float.valueOf(amount);
				if(bill.value<0){
					ToastUtil.showShortToast("请输入正确的金额");
					return;					
 				}
			}catch (NumberFormatException e){
				e.printStackTrace();
			}
			
			// Copies the type, the chosen category's picIndex and name, and the selected account
			// into the bill, and marks it as not uploaded.
			bill.type = type;//支出：0 收入：1
			bill.picIndex = categoryAdapter.getCategory(selectedIndex).picIndex;//保存选中的图片
			bill.name = categoryAdapter.getCategory(selectedIndex).name;//保存选中的名字
			bill.account = AccountManager.getSelectedAccount();//保存默认账户
			bill.hasUpLoaded = false;//未提交至服务器
			try{
				//基于maps完成的数据库创建或修改。
				HashMap<String, Object> maps = new HashMap<String, Object>();//传递参数值，key为列名
				// The row is located by the bill's _id key, which decides whether
				// createOrUpdateSingle creates or updates.
				maps.put("_id", bill._id);//按_id创建或修改
				DbUtils.createOrUpdateSingle(bill, maps);//创建或修改数据到数据库
				// The result is set before onBackPressed so the caller receives RESULT_OK.
				setResult(RESULT_OK);//把保存的结果返回
				this.onBackPressed();
				InputMethodManager imm = (InputMethodManager)getSystemService( INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(noteEdit.getWindowToken(),0);
			}catch (Exception e){
				e.printStackTrace();
			}
		}else if(v == dateLayout){
			// The picker is created on first use and then reused. onSelect turns the picked parts
			// into midnight of that day. Its month is 1-based, so 3 becomes Calendar index 2.
			if(datePicker==null){
				datePicker = new UIDatePicker(this);
				datePicker.setOnPickerSelectListener(new DatePickerListener() {
					@Override
					public void onSelect(View v, int selected_item) {
						int year = Integer.parseInt(datePicker.getYear());
						int month = Integer.parseInt(datePicker.getMonth());
						int day = Integer.parseInt(datePicker.getDay());
						Calendar c = Calendar.getInstance();
						c.set(year, month-1, day, 0, 0, 0);
						bill.time = c.getTimeInMillis();
						dateText.setText(dateFormat.format(new Date(bill.time)));
					}

				});
			}
			datePicker.show();
		}else if(v == incomeTab){
			switchType(1);
		}else if(v == expenseTab){
			switchType(0);
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Reloads so that categories added in CategoryActivity appear. selectedIndex stays a
		// position and is not re-matched by name.
		categoryAdapter.reload();
		categoryAdapter.notifyDataSetChanged();
	}
	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the analytics resume call in onResume.
		MobclickAgent.onPause(this);
	}

}
