/*
 * Shows a list of delivery addresses in a RecyclerView, inflating a delivery_view_holder row for
 * each and handing the address to an AddressViewHolder to fill. The list is kept by reference, so
 * later changes to it appear once the adapter is notified.
 */
package com.beldenia.commerce.module.settle.delivery.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldenia.commerce.R;
import com.beldenia.commerce.module.settle.delivery.model.DeliveryAddressModel;

import java.util.ArrayList;

/**
 * 地址列表适配器
 */
public class AddressAdapter extends RecyclerView.Adapter {

    private ArrayList<DeliveryAddressModel> addresses;

    public void setAddresses(ArrayList<DeliveryAddressModel> addresses) {
        this.addresses = addresses;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.delivery_view_holder, parent, false);
        return new AddressViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((AddressViewHolder) holder).bind(addresses.get(position));
    }


    @Override
    public int getItemCount() {
        // An unset list counts as zero rows, so the adapter can be attached before setAddresses is
        // called.
        return addresses == null ? 0 : addresses.size();
    }

}
