/*
 * Header row showing the order's status text and a display order number, which a tap on either the
 * number label or the copy view puts on the clipboard.
 */
package com.beldenia.commerce.module.order.detail.viewholder;

import android.content.ClipboardManager;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.quavatra.base.util.ToastUtil;
import com.beldenia.commerce.R;
import com.beldenia.commerce.module.order.model.OrderedModel;
import com.beldenia.commerce.status.OrderStatus;

public class OrderInfoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

    private OrderedModel order;
    public OrderInfoViewHolder(View itemView) {
        super(itemView);
    }

    public void bind(OrderedModel model) {
        // Kept so that onClick can rebuild the same text later.
        order = model;
        ((TextView)itemView.findViewById(R.id.status_text)).setText(OrderStatus.toSellerStatus(model.status));
        TextView id = (TextView) itemView.findViewById(R.id.tradeNo);
        // The shown number is identification plus 1000000, so an identification of 42 appears as
        // 1000042 after the prefix.
        id.setText("订单号：" + (1000000 + model.identification));

        ((TextView) itemView.findViewById(R.id.copy)).setOnClickListener(this);
        id.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        ClipboardManager mClipboard = (ClipboardManager) view.getContext()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // Copies exactly the displayed text, prefix included, then shows a short toast.
        mClipboard.setText("订单号：" + (1000000 + order.identification));
        ToastUtil.showShortToast("订单号已复制");
    }
}
