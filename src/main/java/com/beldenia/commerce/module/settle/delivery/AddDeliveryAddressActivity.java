/*
 * Collects a delivery address, either blank or pre-filled from a DeliveryAddressModel passed under
 * the "model" extra, and saves it through DeliveryAddressRepository. The region comes from a
 * picker built lazily from the cityEx.json asset. Its callback writes names and ids into the
 * province, city and country fields, which buildAddress later copies into the model. On save,
 * buildAddress validates the inputs, then the repository call runs, and on success the saved model
 * goes back with RESULT_OK to the caller that used start.
 */
package com.beldenia.commerce.module.settle.delivery;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.addapp.pickers.b.b;
import cn.addapp.pickers.d.a;
import cn.addapp.pickers.entity.City;
import cn.addapp.pickers.entity.County;
import cn.addapp.pickers.entity.Province;

import com.alibaba.fastjson.JSON;
import com.avos.avoscloud.AVException;
import com.quavatra.base.util.ToastUtil;
import com.beldenia.commerce.R;
import com.beldenia.commerce.callback.ListCallback;
import com.beldenia.commerce.common.CommerceSwipeBackActivity;
import com.beldenia.commerce.module.settle.delivery.model.DeliveryAddressModel;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class AddDeliveryAddressActivity extends CommerceSwipeBackActivity implements View.OnClickListener, b {

    private TextView saveButton;

    private EditText nameEdit;

    private EditText phoneEdit;

    private EditText codeEdit;

    private TextView areaText;

    private EditText streetEdit;

    private a areaPicker;

    private String provinceName;

    private String provinceId;

    private String cityName;

    private String cityId;

    private String countryName;

    private String countryId;

    /**
     * The model being edited, or null for a new address; buildAddress creates it on the first save
     * and otherwise overwrites this same object.
     */
    private DeliveryAddressModel address;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_delivery_address);

        // Both checks are needed because start may put a null model, and in that case the screen
        // opens empty.
        if (getIntent().getExtras() != null && getIntent().getExtras().getSerializable("model") != null) {
            address = (DeliveryAddressModel) getIntent().getExtras().getSerializable("model");
        }

        initViews();
        bindListeners();
    }

    private void initViews() {
        saveButton = (TextView) findViewById(R.id.save);
        nameEdit = (EditText) findViewById(R.id.editName);
        phoneEdit = (EditText) findViewById(R.id.editPhone);
        codeEdit = (EditText) findViewById(R.id.editCode);
        areaText = (TextView) findViewById(R.id.textArea);
        streetEdit = (EditText) findViewById(R.id.editStreet);

        // The region ids are restored along with the names, so saving without reopening the picker
        // keeps them.
        if (address != null) {
            nameEdit.setText(address.name);
            phoneEdit.setText(address.phone);
            codeEdit.setText(address.code);
            provinceName = address.province;
            provinceId = address.provinceId;
            cityName = address.city;
            cityId = address.cityId;
            countryName = address.country;
            countryId = address.countryId;
            // The area label is the three names joined without separators; for example, names A, B
            // and C show as ABC.
            areaText.setText(provinceName + cityName + countryName);
            streetEdit.setText(address.street);
        }
    }

    private void bindListeners() {
        saveButton.setOnClickListener(this);
        areaText.setOnClickListener(this);
    }

    public static void start(Activity activity, DeliveryAddressModel address) {
        Intent intent = new Intent(activity, AddDeliveryAddressActivity.class);
        intent.putExtra("model", address);
        // Request code 10000 is the code DeliveryAddressListActivity.onActivityResult checks
        // before it refreshes its list.
        activity.startActivityForResult(intent, 10000);
    }

    @Override
    public void onClick(View v) {
        if (v == saveButton) {

            final DeliveryAddressModel model = buildAddress();

            // buildAddress has already shown a toast for the failing field, so the click just ends
            // here.
            if (model == null) return;

            // The callback dismisses this dialog first, whether or not the save failed.
            showLoadingDialog("正在保存收货地址...");
            DeliveryAddressRepository.save(model, new ListCallback() {
                @Override
                public void onResult(List list, AVException e) {
                    dismissLoadingDialog();
                    // Any error other than code 137 is shown and the screen stays open; code 137
                    // and no error both take the success path, which returns the model under
                    // "model" with RESULT_OK.
                    if (e != null && e.getCode() != 137) {
                        ToastUtil.showShortToast("保存失败：" + e.getMessage());
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("model", model);
                        AddDeliveryAddressActivity.this.setResult(Activity.RESULT_OK, intent);
                        AddDeliveryAddressActivity.this.finish();
                    }
                }
            });
        } else if (v == areaText) {
            // The picker is built on the first tap and reused on later taps.
            if (areaPicker == null) {
                ArrayList data = new ArrayList();
                // If the asset cannot be read or parsed, the stack trace is printed and the picker
                // is still built, with an empty list.
                try {
                    data.addAll(JSON.parseArray(cn.addapp.pickers.e.a
                            .a(this.getAssets().open("cityEx.json")), Province.class));
                } catch (Exception e) {
                    e.printStackTrace();
                }


                areaPicker = new a(this, data);
                areaPicker.d(false);
                areaPicker.a(false);
                areaPicker.b(false);
                areaPicker.e(true);

                areaPicker.a(0.33333334F, 0.33333334F, 0.33333334F);
                areaPicker.a("北京市", "北京市", "朝阳区");
                areaPicker.a(this);
                areaPicker.a(getResources().getColor(R.color.commerce_color));
            }

            areaPicker.c();
        }
    }

    /**
     * Validates name, phone, area and street in that order, stopping at the first failure with a
     * toast and returning null; the postal code is taken as typed, even when empty.
     */
    private DeliveryAddressModel buildAddress() {
        final String name = nameEdit.getText().toString().trim();
        String phone = phoneEdit.getText().toString().trim();
        String code = codeEdit.getText().toString().trim();
        String area = areaText.getText().toString().trim();
        String street = streetEdit.getText().toString().trim();

        if(TextUtils.isEmpty(name)){
            ToastUtil.showShortToast("收货人姓名不能为空");
            return null;
        }

        // Accepts 11 digits whose prefix is 13x, 145/147, 15x without 154, 16x, 17x, 18x without
        // 184, or 19x.
        if(!Pattern.matches("^(13[0-9]|14[57]|15[012356789]|16[0-9]|17[0-9]|18[012356789]|19[0-9])\\d{8}$",phone)){
            ToastUtil.showShortToast("请填写正确的手机号码");
            return null;
        }

        // The area is checked through the label text, which is only filled by the picker callback
        // or by a pre-filled model.
        if(TextUtils.isEmpty(area)){
            ToastUtil.showShortToast("请选择所在地区");
            return null;
        }

        if(TextUtils.isEmpty(street)){
            ToastUtil.showShortToast("请填写街道详细地址");
            return null;
        }

        // When editing, the model received in onCreate is overwritten, so any of its fields not
        // assigned below are kept for the save.
        if(address == null) address = new DeliveryAddressModel();
        address.province = provinceName;
        address.provinceId = provinceId;
        address.city = cityName;
        address.cityId = cityId;
        address.country = countryName;
        address.countryId = countryId;
        address.street = street;
        address.name = name;
        address.phone = phone;
        address.code = code;
        // updateTime is stamped with the current epoch milliseconds on every save.
        address.updateTime = System.currentTimeMillis();

        return address;
    }

    /**
     * Receives the chosen province, city and county, stores each name and id for buildAddress, and
     * refreshes the label that buildAddress checks.
     */
    @Override
    public void a(Province province, City city, County county) {
        provinceName = province.getAreaName();
        provinceId = province.getAreaId();
        cityName = city.getAreaName();
        cityId = city.getAreaId();
        countryName = county.getAreaName();
        countryId = county.getAreaId();

        areaText.setText(provinceName + cityName + countryName);
    }
}
