/*
 * Footer row with the customer service phone, the order time and the remark. bind sets the row's
 * click listener only when the phone is shown, and onClick asks for confirmation before opening
 * the dialer with that phone.
 */
package com.beldenia.commerce.module.order.detail.viewholder;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.beldenia.commerce.R;
import com.beldenia.commerce.module.order.express.adapter.ExpressViewHolder;
import com.beldenia.commerce.module.order.model.OrderedModel;
import com.beldenia.commerce.status.OrderStatus;

import java.text.SimpleDateFormat;
import java.util.Date;

public class OrderTimeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * One formatter per holder, using the default locale and time zone; the Date constructor reads
     * model.time as milliseconds since the epoch.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public OrderTimeViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Shows the service phone and makes the row dialable only when containsPhone accepts the
     * service phone, and fills in the order time and remark.
     */
    public void bind(OrderedModel model) {
        TextView phone = (TextView) itemView.findViewById(R.id.phone);
        if(ExpressViewHolder.containsPhone(OrderStatus.customerServicePhone)){
            phone.setText("客服电话：" + OrderStatus.customerServicePhone);
            itemView.setOnClickListener(this);
        }else {
            phone.setVisibility(View.GONE);
            // Clearing the listener matters because holders are reused; a row that was dialable
            // before would otherwise stay clickable.
            itemView.setOnClickListener(null);
        }
        ((TextView) itemView.findViewById(R.id.payment_text)).setText("订单时间："
                + dateFormat.format(new Date(model.time)));

        TextView tips = (TextView) itemView.findViewById(R.id.tips);
        // TextUtils.isEmpty treats null and "" alike, so a missing remark hides the tips view; the
        // else branch sets VISIBLE again so a reused row shows it.
        if (TextUtils.isEmpty(model.remind))
            tips.setVisibility(View.GONE);
        else {
            tips.setText("备注：" + model.remind);
            tips.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(final View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        builder.setMessage("是否拨打客服电话？");
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                // ACTION_DIAL with a tel: URI opens the dialer with the number filled in but
                // places no call; the new-task flag lets startActivity work even when the context
                // is not an activity.
                Intent intent = new Intent(Intent.ACTION_DIAL,
                        Uri.parse("tel:" + OrderStatus.customerServicePhone));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                itemView.getContext().startActivity(intent);
            }
        });
        builder.show();
    }
}
