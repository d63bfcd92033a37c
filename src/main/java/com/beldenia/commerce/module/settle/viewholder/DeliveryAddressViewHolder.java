/*
 * Shows the delivery address row of the checkout list: a prompt when there is no address,
 * otherwise the name, phone and full address. A tap opens the add form when
 * DeliveryAddressRepository holds no addresses, or else the address list with the current address
 * passed in. Both screens are started for result with code 10000 from the hosting Activity.
 */
package com.beldenia.commerce.module.settle.viewholder;

import android.app.Activity;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavatra.base.util.DrawableUtils;
import com.beldenia.commerce.R;
import com.beldenia.commerce.module.settle.delivery.AddDeliveryAddressActivity;
import com.beldenia.commerce.module.settle.delivery.DeliveryAddressListActivity;
import com.beldenia.commerce.module.settle.delivery.DeliveryAddressRepository;
import com.beldenia.commerce.module.settle.delivery.model.DeliveryAddressModel;

public class DeliveryAddressViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private DeliveryAddressModel address;

    public DeliveryAddressViewHolder(View itemView) {
        super(itemView);
    }

    public void bindAddress(DeliveryAddressModel address, boolean clickable) {
        this.address = address;

        LinearLayout addPromptLayout = (LinearLayout) itemView.findViewById(R.id.layout);


        // The layout and layout1 blocks swap visibility: the prompt, with its selector background,
        // shows for a null address, and the detail block shows otherwise.
        if (address == null) {
            addPromptLayout.setBackgroundDrawable(DrawableUtils.createSelector(Color.WHITE, itemView
                    .getResources().getColor(R.color.light_gray_color)));

            addPromptLayout.setVisibility(View.VISIBLE);
            itemView.findViewById(R.id.layout1).setVisibility(View.GONE);

        } else {
            addPromptLayout.setVisibility(View.GONE);
            itemView.findViewById(R.id.layout1).setVisibility(View.VISIBLE);
            TextView name = (TextView) itemView.findViewById(R.id.name);
            TextView phone = (TextView) itemView.findViewById(R.id.phone);
            TextView des = (TextView) itemView.findViewById(R.id.address);


            name.setText(address.name);
            phone.setText(address.phone);
            // Province, city, county and street are joined with no separators.
            des.setText(address.province + address.city + address.country + address.street);
        }
        // The listener is only ever set, never removed, so a holder once bound as clickable stays
        // clickable.
        if (clickable) {
            itemView.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == itemView) {

            // With a null or empty repository list, the add form opens directly with no model.
            if (DeliveryAddressRepository.addresses == null || DeliveryAddressRepository.addresses.size() == 0) {
                AddDeliveryAddressActivity.start((Activity) v.getContext(), null);
            } else {
                // The view's context is cast to Activity, so this holder has to sit inside an
                // Activity's layout for either start call to work.
                DeliveryAddressListActivity.start((Activity) v.getContext(), address);
            }
        }
    }
}
