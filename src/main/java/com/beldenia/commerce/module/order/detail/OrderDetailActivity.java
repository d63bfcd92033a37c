/*
 * Shows one order's details as a vertical list plus two action buttons whose text, visibility and
 * style depend on the order status. start() stores the order in a static field and launches the
 * screen for a result. onCreate then runs initViews, bindData and bindListeners in that order,
 * each relying on the fields the step before it set. The list rows come from OrderDetailAdapter,
 * which reads the same order object.
 */
package com.beldenia.commerce.module.order.detail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.beldenia.commerce.R;
import com.beldenia.commerce.common.CommerceSwipeBackActivity;
import com.beldenia.commerce.module.order.viewholder.OrderViewHolder;
import com.beldenia.commerce.module.order.model.OrderedModel;
import com.beldenia.commerce.status.OrderStatus;

public class OrderDetailActivity extends CommerceSwipeBackActivity implements View.OnClickListener {

    private RecyclerView recyclerView;
    private OrderDetailAdapter adapter;
    private TextView primaryButton;
    private TextView secondaryButton;
    /**
     * Static hand-off from start(): onCreate reads it, so it must be set before the activity is
     * created, and it holds the last order shown. After a process restart it is null and the
     * screen closes.
     */
    private static OrderedModel order;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The check comes before setContentView, and the early return matters because every later
        // step dereferences order.
        if (order == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_order_detail);
        initViews();
        bindData();
        bindListeners();
    }

    private void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(OrientationHelper.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        primaryButton = (TextView) findViewById(R.id.btn1);
        secondaryButton = (TextView) findViewById(R.id.btn2);
        // Both buttons start visible and the status branches in bindData only ever hide them, so
        // this is what keeps them shown for the statuses that hide neither.
        primaryButton.setVisibility(View.VISIBLE);
        secondaryButton.setVisibility(View.VISIBLE);
    }

    private void bindData() {
        adapter = new OrderDetailAdapter(order);
        recyclerView.setAdapter(adapter);

        // The outlined commerce style is the default set before the status check; only the second
        // status entry replaces it with the gray style.
        secondaryButton
                .setBackgroundResource(R.drawable.stroke_corner_commerce_bg);
        secondaryButton.setTextColor(getResources().getColor(
                R.color.commerce_color));

        // Status is matched by string equality against the first six entries of buyerStatusLabels.
        // A status matching none leaves both buttons visible with the layout's own text. For
        // example, a status equal to entry 1 shows only the secondary button, with the remind
        // label in gray.
        if (order.status.equals(OrderStatus.buyerStatusLabels[0])) {
            primaryButton.setText(OrderViewHolder.cancelLabel);
            secondaryButton.setText(OrderViewHolder.payLabel);
        } else if (order.status.equals(OrderStatus.buyerStatusLabels[1])) {
            secondaryButton.setText(OrderViewHolder.remindLabel);
            primaryButton.setVisibility(View.GONE);
            secondaryButton
                    .setBackgroundResource(R.drawable.stroke_corner_gray_bg);
            secondaryButton.setTextColor(getResources().getColor(
                    R.color.main_text_color_dark));
        } else if (order.status.equals(OrderStatus.buyerStatusLabels[2])) {
            primaryButton.setText(OrderViewHolder.logisticsLabel);
            secondaryButton.setText(OrderViewHolder.confirmLabel);
        } else if (order.status.equals(OrderStatus.buyerStatusLabels[3])) {
            secondaryButton.setText(OrderViewHolder.evaluateLabel);
            primaryButton.setVisibility(View.GONE);
        } else if (order.status.equals(OrderStatus.buyerStatusLabels[4])) {
            secondaryButton.setText(OrderViewHolder.buyAgainLabel);
            primaryButton.setText(OrderViewHolder.appendEvaluateLabel);
            primaryButton.setVisibility(View.GONE);
        } else if (order.status.equals(OrderStatus.buyerStatusLabels[5])) {
            secondaryButton.setText(OrderViewHolder.buyAgainLabel);
            primaryButton.setVisibility(View.GONE);
        }
    }

    private void bindListeners(){
        primaryButton.setOnClickListener(this);
        secondaryButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {

    }

    /**
     * The static order is set before the launch so that onCreate, which runs later, finds it; the
     * request code comes back unchanged in the caller's onActivityResult.
     */
    public static void start(Activity ctx, OrderedModel model) {
        Intent intent = new Intent(ctx, OrderDetailActivity.class);
        OrderDetailActivity.order = model;

        ctx.startActivityForResult(intent, 30000);
    }
}
