/*
 * Fills one address row and routes its clicks back to the hosting DeliveryAddressListActivity,
 * which owns the selection and the delete, edit and set-default actions. bind must run before any
 * click, because it sets the fields that onClick compares against. The default marker is read from
 * DeliveryAddressRepository, so it reflects whatever default was last loaded or set.
 */
package com.beldenia.commerce.module.settle.delivery.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldenia.commerce.R;
import com.beldenia.commerce.module.settle.delivery.DeliveryAddressListActivity;
import com.beldenia.commerce.module.settle.delivery.DeliveryAddressRepository;
import com.beldenia.commerce.module.settle.delivery.model.DeliveryAddressModel;

/**
 * 展示收货地址列表的 ViewHolder
 */
public class AddressViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private TextView deleteText;
    private TextView editText;
    private DeliveryAddressListActivity activity;

    private ImageView selectIcon;
    private TextView defaultText;

    private DeliveryAddressModel address;

    public AddressViewHolder(View itemView) {
        super(itemView);
    }

    public void bind(DeliveryAddressModel address){
        this.address = address;

        TextView nameText = (TextView) itemView.findViewById(R.id.name);
        TextView phoneText = (TextView) itemView.findViewById(R.id.phone);
        TextView addressText = (TextView) itemView.findViewById(R.id.address);

        nameText.setText(address.name);
        phoneText.setText(address.phone);
        // The full address joins province, city, country and street directly, with no separators.
        addressText.setText(address.province + address.city + address.country + address.street);

        selectIcon = (ImageView) itemView.findViewById(R.id.select_img);
        defaultText = (TextView) itemView.findViewById(R.id.default_text);
        selectIcon.setOnClickListener(this);
        defaultText.setOnClickListener(this);

        deleteText = (TextView) itemView.findViewById(R.id.delete);
        editText = (TextView) itemView.findViewById(R.id.edit);
        deleteText.setOnClickListener(this);
        editText.setOnClickListener(this);

        View gou = itemView.findViewById(R.id.gou);
        // The row's context is cast to the list activity, so this holder works only inside that
        // activity.
        activity = (DeliveryAddressListActivity) itemView.getContext();

        // The check mark shows the address the activity currently has selected, which is tracked
        // apart from the default marker below.
        if (activity.isSelected(this.address)){
            gou.setVisibility(View.VISIBLE);
        }else{
            gou.setVisibility(View.GONE);
        }

        if (DeliveryAddressRepository.isDefault(this.address)){
            selectIcon.setImageResource(R.drawable.commerce_icon_selected);
        }else{
            selectIcon.setImageResource(R.drawable.commerce_icon_unselect);
        }

        // The whole row listens too, so a tap outside the four controls selects the address.
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Views are compared by identity against those found in the latest bind; the icon and the
        // default label both set the default, and any other tap on the row selects the address.
        if (v == deleteText){
            activity.showDeleteDialog(address);
        }else if (v == editText){
            activity.editAddress(address);
        }else if (v == selectIcon || v == defaultText){
            activity.setDefault(address);
        }else if (v == itemView){
            activity.selectAddress(address);
        }
    }

}
