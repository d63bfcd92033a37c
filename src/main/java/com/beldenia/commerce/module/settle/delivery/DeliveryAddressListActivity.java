/*
 * Shows the saved delivery addresses and lets the user add, edit, delete, mark as default or
 * choose one. The list adapter is given DeliveryAddressRepository.addresses directly, so after
 * each repository callback or returned add/edit result, notifyDataSetChanged redraws from that
 * shared list. The address chosen by the caller arrives under the "model" extra and drives
 * isSelected. selectAddress replaces it and also sets it as this screen's result.
 */
package com.beldenia.commerce.module.settle.delivery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.quavatra.base.util.ToastUtil;
import com.beldenia.commerce.R;
import com.beldenia.commerce.callback.ResultCallback;
import com.beldenia.commerce.common.CommerceSwipeBackActivity;
import com.beldenia.commerce.module.settle.delivery.adapter.AddressAdapter;
import com.beldenia.commerce.module.settle.delivery.model.DeliveryAddressModel;

public class DeliveryAddressListActivity extends CommerceSwipeBackActivity implements View.OnClickListener {

    private RecyclerView recyclerView;

    private AddressAdapter adapter;

    private TextView newAddressButton;

    private DeliveryAddressModel selectedAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delivery_list);
        // getExtras() is read without a null check; start always puts the "model" extra, though
        // its value may be null, which isSelected treats as nothing selected.
        selectedAddress = (DeliveryAddressModel) getIntent().getExtras().getSerializable("model");
        initViews();
        setupAdapter();
        bindListeners();
    }

    private void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);
        newAddressButton = (TextView) findViewById(R.id.newAddress);
    }

    private void setupAdapter() {
        adapter = new AddressAdapter();
        // The adapter gets the repository's static list itself, so changes the repository makes to
        // that list show after the next notifyDataSetChanged.
        adapter.setAddresses(DeliveryAddressRepository.addresses);
        recyclerView.setAdapter(adapter);
    }

    private void bindListeners() {
        newAddressButton.setOnClickListener(this);
    }

    public static void start(Activity activity, DeliveryAddressModel model) {
        Intent intent = new Intent(activity, DeliveryAddressListActivity.class);
        intent.putExtra("model", model);
        activity.startActivityForResult(intent, 10000);
    }

    @Override
    public void onClick(View v) {
        if (v == newAddressButton) {
            // A null model opens the add form empty; its result comes back to onActivityResult
            // with code 10000.
            AddDeliveryAddressActivity.start(this, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The returned model itself is not read; the refresh shows whatever the shared repository
        // list now holds.
        if (data != null && requestCode == 10000 && resultCode == Activity.RESULT_OK) {
            adapter.notifyDataSetChanged();
        }
    }

    public void setDefault(DeliveryAddressModel model) {
        showLoadingDialog("正在设置...");
        // The callback refreshes the list and closes the dialog whether or not e is set.
        DeliveryAddressRepository.setDefault(model, new ResultCallback() {
            @Override
            public void onResult(Object result, AVException e) {
                adapter.notifyDataSetChanged();
                dismissLoadingDialog();
            }
        });
    }

    public void showDeleteDialog(final DeliveryAddressModel model) {
        new AlertDialog.Builder(this)
                .setMessage("确认删除该收货地址？")
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        showLoadingDialog("正在删除", true);
                        DeliveryAddressRepository.delete(model, new ResultCallback() {
                            @Override
                            public void onResult(Object result, AVException e) {
                                // A non-null result is shown as the toast text, so the cast
                                // requires it to be a String.
                                if (result != null)
                                    ToastUtil.showShortToast((String) result);
                                dismissLoadingDialog();
                                // The refresh is posted through runOnUiThread, while the dialog is
                                // dismissed directly inside the callback.
                                DeliveryAddressListActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        });
                    }
                }).show();
    }

    /**
     * Opens the form pre-filled with model; when it returns, onActivityResult refreshes the list.
     */
    public void editAddress(DeliveryAddressModel model) {
        AddDeliveryAddressActivity.start(this, model);
    }

    public boolean isSelected(DeliveryAddressModel address) {

        if (selectedAddress == null) return false;

        // Matches by objectId, so an entry counts as selected when its id equals that of the
        // received model, whichever instance it is.
        return selectedAddress.objectId.equals(address.objectId);
    }

    /**
     * Sets the result without finishing, so the caller receives this address with RESULT_OK once
     * the user leaves the screen; choosing again replaces the result.
     */
    public void selectAddress(DeliveryAddressModel address) {
        selectedAddress = address;
        adapter.notifyDataSetChanged();

        Intent intent = new Intent();
        intent.putExtra("model", selectedAddress);
        this.setResult(Activity.RESULT_OK,intent);
    }
}
