/*
 * Edits the display cycle, start day and budget options of a UserSettingModel and uploads it on
 * save. Every row and dialog changes the settings object held in the field at once, and the update
 * methods redraw the matching texts from it. Nothing is stored until save calls
 * UserSettingStore.uploadSettings, and both the back button and the back key ask before leaving.
 * One UIPickerView serves both the cycle and the start-day choices, and onSelect tells them apart
 * by the option array the picker holds. Category budgets are edited in BudgetClassifyActivity on
 * the same object and re-totalled in onResume.
 */
package com.quavatra.bill.module.settings.account.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.AppHelper;
import com.quavatra.base.util.DrawableUtils;
import com.quavatra.base.util.ToastUtil;
import com.quavatra.base.util.UiUtil;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.view.datepicker.UIPickerView;
import com.quavatra.base.view.datepicker.DatePickerListener;
import com.quavatra.bill.AppContext;
import com.quavatra.bill.R;
import com.quavatra.bill.module.bill.BillMainView;
import com.quavatra.bill.module.settings.account.UserSettingStore;
import com.quavatra.bill.module.settings.account.model.UserSettingModel;
import com.beldenia.commerce.callback.ResultCallback;
import com.zhy.changeskin.SkinManager;

/**
 * 周期设置Activity
 */
public class CycleSettingActivity extends BaseSwipeBackActivity implements View.OnClickListener, DatePickerListener {

    /**
     * Taken once when the activity is built; every edit on this screen goes to this object until
     * it is uploaded.
     */
    private UserSettingModel settings = UserSettingStore.getSettings();

    /**
     * The index in this array is the value stored in settings.cycle: updateCycleText shows
     * cycleOptions[settings.cycle], and onSelect stores the wheel index.
     */
    private String[] cycleOptions = new String[]{"按月展示", "按年展示", "全部展示"};
    /**
     * Only days 1 to 28 are offered. settings.startDay is one-based, so day 28 sits at index 27.
     */
    private String[] dayOptions = new String[]{"1号", "2号", "3号", "4号", "5号", "6号", "7号", "8号", "9号", "10号", "11号", "12号", "13号", "14号", "15号",
            "16号", "17号", "18号", "19号", "20号", "21号", "22号", "23号", "24号", "25号", "26号", "27号", "28号"};



    private UIPickerView wheelPicker;
    private ImageView back;
    private TextView save;
    private LinearLayout cycleLayout;
    private LinearLayout startDayLayout;
    private LinearLayout budgetTotalLayout;
    private LinearLayout classifyLayout;
    private LinearLayout showBudgetLayout;
    private LinearLayout showYueLayout;
    private ImageView showBudgetImg;
    private ImageView showYueImg;
    private TextView cycleText;
    private TextView startDayText;
    private TextView totalBudgetText;
    private TextView classifyBudgetText;
    private TextView cycleLabel;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_cycle);

        initViews();

        setListeners();

        // refreshAll reads the views found by initViews, so it has to run after it.
        refreshAll();
    }

    private void initViews() {
        wheelPicker = new UIPickerView(this);
        back = (ImageView) findViewById(R.id.imgBack);
        save = (TextView) findViewById(R.id.tvRight);
        showBudgetImg = (ImageView) findViewById(R.id.img_show_budget);
        showYueImg = (ImageView) findViewById(R.id.img_show_yue);
        cycleLayout = (LinearLayout) findViewById(R.id.layoutCycle);
        startDayLayout = (LinearLayout) findViewById(R.id.layoutStartDay);
        showBudgetLayout = (LinearLayout) findViewById(R.id.layoutShowBudget);
        showYueLayout = (LinearLayout) findViewById(R.id.layoutShowYuE);
        budgetTotalLayout = (LinearLayout) findViewById(R.id.layoutBudgetTotal);
        classifyLayout = (LinearLayout) findViewById(R.id.layoutBudgetClassify);
        cycleLayout.setBackground(DrawableUtils.createRectDrawable(Color.WHITE, 0xfff0f0f0));
        startDayLayout.setBackground(DrawableUtils.createRectDrawable(Color.WHITE, 0xfff0f0f0));
        showBudgetLayout.setBackground(DrawableUtils.createRectDrawable(Color.WHITE, 0xfff0f0f0));
        showYueLayout.setBackground(DrawableUtils.createRectDrawable(Color.WHITE, 0xfff0f0f0));
        budgetTotalLayout.setBackground(DrawableUtils.createRectDrawable(Color.WHITE, 0xfff0f0f0));
        classifyLayout.setBackground(DrawableUtils.createRectDrawable(Color.WHITE, 0xfff0f0f0));
        cycleText = (TextView) findViewById(R.id.text_cycle);
        startDayText = (TextView) findViewById(R.id.text_start_day);
        totalBudgetText = (TextView) findViewById(R.id.text_total_budget);
        classifyBudgetText = (TextView) findViewById(R.id.text_classify_budget);
        cycleLabel = (TextView) findViewById(R.id.cycle_lable);
    }

    private void setListeners() {
        back.setOnClickListener(this);
        save.setOnClickListener(this);
        cycleLayout.setOnClickListener(this);
        startDayLayout.setOnClickListener(this);
        showBudgetLayout.setOnClickListener(this);
        showYueLayout.setOnClickListener(this);
        budgetTotalLayout.setOnClickListener(this);
        classifyLayout.setOnClickListener(this);
    }

    /**
     * Draws the whole screen from settings, including the hint text, which is rendered as HTML
     * with one coloured part. setBudgetVisible also writes settings.showBudget back, here with its
     * own value.
     */
    private void refreshAll() {

        String text = "提示：选择按周/月/年展示模式，<font color=\"#ff9ab7\">进入新的周/月/年后，上个周期的账单会被折叠收起</font>，点击首页时间下拉箭头可以选择时间查看";
        cycleLabel.setText(Html.fromHtml(text));
        //设置是否展示预算
        setBudgetVisible(settings.showBudget);

        //周期
        updateCycleText();
        updateStartDay();

        updateClassifyBudget();
        updateTotalBudgetText();



    }

    @Override
    public void onClick(View v) {
        if (v == back) {
            confirmExit();
        } else if (v == save) {
            // Save first runs validateCycle, then uploads with a loading indicator. On success it
            // shows a toast, resets and reloads the bill main view if one exists, returns
            // RESULT_OK and closes. On failure it shows the error message and stays open with the
            // edits kept.
            if (!validateCycle(settings)) return;
            showLoading("正在保存...");
            UserSettingStore.uploadSettings(settings, new ResultCallback() {
                @Override
                public void onResult(Object result, AVException e) {
                    hideLoading();
                    if (e == null) {
                        ToastUtil.showShortToast("设置成功");
                        if (BillMainView.instance != null) {
                            BillMainView.instance.resetDateCache();
                            BillMainView.instance.reload();
                        }
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        ToastUtil.showShortToast("保存失败：" + e.getMessage());
                    }
                }
            });



        } else if (v == cycleLayout) {
            // The wheel's current item carries over from its last use, so it is clamped to this
            // array. For example, coming from the day wheel at item 27, 27 + 1 >= 3 moves it to
            // item 2.
            wheelPicker.setWheelValue(cycleOptions);
            if (wheelPicker.getCurrentItem() + 1 >= wheelPicker.getWheelValue().length) {
                wheelPicker.setCurrentItem(wheelPicker.getWheelValue().length - 1);
            }
            wheelPicker.setOnPickerSelectListener(this);
            wheelPicker.show();

        } else if (v == startDayLayout) {
            // Day options are loaded only for the monthly cycle. updateStartDay hides this row for
            // the yearly and all cycles.
            if (settings.cycle == UserSettingModel.CYCLE_MONTH) {
                wheelPicker.setWheelValue(dayOptions);
            }
            if (wheelPicker.getCurrentItem() + 1 >= wheelPicker.getWheelValue().length) {
                wheelPicker.setCurrentItem(wheelPicker.getWheelValue().length - 1);
            }
            wheelPicker.setOnPickerSelectListener(this);
            wheelPicker.show();
        } else if (v == showBudgetLayout) {
            // The two rows work as a pair of options: this one shows the budget rows and sets
            // showBudget, and the other hides them and clears it.
            setBudgetVisible(true);
        } else if (v == showYueLayout) {
            setBudgetVisible(false);
        } else if (v == budgetTotalLayout) {
            showTotalBudgetDialog();
        } else if (v == classifyLayout) {
            BudgetClassifyActivity.start(this, settings);
        }
    }

    /**
     * Opens a centred dialog, screen width minus 40dp wide and 165dp tall, prefilled with the
     * current total and with the cursor at its end. Tapping the dialog's root view or cancel
     * dismisses it without changes.
     */
    private void showTotalBudgetDialog(){
        final Dialog dialog = new Dialog(this, R.style.FullHeightDialog);
        dialog.setCanceledOnTouchOutside(true);
        View view = getLayoutInflater().inflate(R.layout.cycle_setting_total_budget_dialog, null);
        dialog.setContentView(view);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        TextView cancel = (TextView) view.findViewById(R.id.cancel);
        final EditText edit = (EditText) view.findViewById(R.id.edit);

        if (!TextUtils.isEmpty(settings.totalBudget)) {
            edit.setText(settings.totalBudget);
            edit.setSelection(settings.totalBudget.length());
        }
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        TextView submit = (TextView) view.findViewById(R.id.submit);
        submit.setTextColor(SkinManager.getInstance().getResourceManager().getColor("title_bg_color"));
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input is accepted and clears the total; any other input must parse as a
                // float. After the value is stored, updateClassifyBudget may raise it again if it
                // is below the category sum.
                String input = edit.getText().toString();
                if (!TextUtils.isEmpty(input)) {
                    try {
                        Float.parseFloat(input);
                    } catch (NumberFormatException ex) {
                        ToastUtil.showShortToast("金额格式有误");
                        return;
                    }
                }
                dialog.dismiss();
                settings.totalBudget = input;
                updateTotalBudgetText();
                updateClassifyBudget();
            }
        });

        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = AppConfig.screenWidth - UiUtil.dpToPx(40.0f);
        lp.height = UiUtil.dpToPx(165.0f);
        dialog.onWindowAttributesChanged(lp);

        AppContext.post2(new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
        });
    }

    /**
     * 校验用户选择的时间是否正确，如果校验错误，自动重置该项为默认
     */
    private boolean validateCycle(UserSettingModel settings) {
        // A false result stops save. The failing case resets settings.cycle to 0, shows a toast
        // and reopens the start-day picker so the user chooses again.
        switch (settings.cycle) {
            case 1:
                int maxLength = dayOptions.length;
                if (settings.cycle >= maxLength) {
                    settings.cycle = 0;
                    ToastUtil.showShortToast("起始时间有误,请重新选择");
                    startDayLayout.performClick();
                    return false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Sets both the view state and settings.showBudget, so the stored flag follows whichever of
     * the two rows was tapped last.
     */
    private void setBudgetVisible(boolean b) {
        if (b) {
            showBudgetImg.setVisibility(View.VISIBLE);
            showYueImg.setVisibility(View.GONE);
            budgetTotalLayout.setVisibility(View.VISIBLE);
            classifyLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.viewdivider).setVisibility(View.VISIBLE);
            settings.showBudget = true;
        } else {
            showBudgetImg.setVisibility(View.GONE);
            showYueImg.setVisibility(View.VISIBLE);
            budgetTotalLayout.setVisibility(View.GONE);
            classifyLayout.setVisibility(View.GONE);
            findViewById(R.id.viewdivider).setVisibility(View.GONE);
            settings.showBudget = false;
        }
    }

    /**
     * Makes the row visible first, then hides it for the yearly and all cycles. For a monthly
     * cycle it shows dayOptions[startDay - 1], so startDay must be between 1 and 28.
     */
    private void updateStartDay() {
        startDayLayout.setVisibility(View.VISIBLE);
        switch (settings.cycle) {
            case UserSettingModel.CYCLE_MONTH://月展示
                startDayText.setText(dayOptions[settings.startDay - 1]);
                break;
            case UserSettingModel.CYCLE_YEAR://年展示
                startDayLayout.setVisibility(View.GONE);
                break;
            case UserSettingModel.CYCLE_ALL://全部展示
                startDayLayout.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    private void updateCycleText() {
        cycleText.setText(cycleOptions[settings.cycle]);
    }

    /**
     * An empty or zero total reads as not set; otherwise the value is formatted by
     * AppHelper.formatFloat. totalBudget must parse as a float, which the dialog checks before
     * storing.
     */
    private void updateTotalBudgetText() {
        if (TextUtils.isEmpty(settings.totalBudget)) {
            totalBudgetText.setText("未设置");
            return;
        }
        Float budgetFload = Float.parseFloat(settings.totalBudget);
        if (budgetFload == 0.0f) {
            totalBudgetText.setText("未设置");
            return;
        }
        totalBudgetText.setText(AppHelper.formatFloat(budgetFload));
    }

    /**
     * Sums the category budgets and shows the sum; for example, "300" and "200" give 500. Each
     * budget string must parse as a float.
     */
    private void updateClassifyBudget() {
        if (settings.list.size() == 0) {
            classifyBudgetText.setText("未设置");
            return;
        }
        float toalBudget = 0;
        for (int i = 0; i < settings.list.size(); i++) {
            float classifyBudget = Float.parseFloat(settings.list.get(i).budget);
            toalBudget += classifyBudget;
        }
        classifyBudgetText.setText("共" + AppHelper.formatFloat(toalBudget));

        //总预算不能小于分类预算之和
        float total = 0;
        // An empty total counts as 0, so any positive sum replaces it. For example, with a total
        // of "400" and a sum of 500, the total becomes the formatted 500 and a toast explains why.
        if (TextUtils.isEmpty(settings.totalBudget)) {
            total = 0;
        } else {
            total = Float.parseFloat(settings.totalBudget);
        }
        if (total < toalBudget) {
            settings.totalBudget = AppHelper.formatFloat(toalBudget);
            ToastUtil.showShortToast("总预算不能小于分类预算");
            updateTotalBudgetText();
        }
    }

    @Override
    public void onSelect(View view, int position) {
        // The arrays are compared by reference here. This works because the wheel was given the
        // cycleOptions field itself, so any other array means the day wheel.
        if (wheelPicker.getWheelValue().equals(cycleOptions)) {
            // Picking the current cycle again changes nothing. A new cycle resets startDay to 1,
            // so the start-day row never shows a day left over from the old cycle.
            if (settings.cycle == wheelPicker.getCurrentItem()) {
                return;
            }
            settings.cycle = wheelPicker.getCurrentItem();
            settings.startDay = 1;
            updateCycleText();
            updateStartDay();
        } else {
            // Wheel items are zero-based and days are one-based, so item 0 gives day 1.
            settings.startDay = wheelPicker.getCurrentItem() + 1;
            updateStartDay();
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Skipping super keeps the back key from closing the screen directly; only the dialog's
        // exit button finishes it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            confirmExit();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The negative button exits without saving and the positive one keeps editing. Changes already
     * made to settings in memory are not undone on exit.
     */
    private void confirmExit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("您还没有保存当前设置,是否退出?");
        builder.setNegativeButton("立即退出", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        builder.setPositiveButton("继续编辑", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-totals the category budgets when the screen returns, for example from
        // BudgetClassifyActivity, which edits the same settings object. On first open this repeats
        // the call that refreshAll already made.
        updateClassifyBudget();
    }
}
