/*
 * Lists the goods of one order so the user can choose which one to review. The order arrives in
 * the intent as a serialized OrderedModel under "order", and start builds that intent. When a
 * screen launched from here returns RESULT_OK, the order's status is set remotely to
 * buyerStatusLabels[4].
 */
package com.beldenia.commerce.module.evaluate;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.SaveCallback;
import com.beldenia.commerce.R;
import com.beldenia.commerce.common.CommerceSwipeBackActivity;
import com.beldenia.commerce.module.evaluate.adapter.ChooseCommerceAdapter;
import com.beldenia.commerce.module.order.OrderApi;
import com.beldenia.commerce.module.order.model.OrderedModel;
import com.beldenia.commerce.status.OrderStatus;

/**
 * 如果有多个商品的话，选择评论某一个商品
 */
public class ChooseEvaluateCommerceActivity extends CommerceSwipeBackActivity {

    private OrderedModel order;
    private RecyclerView recyclerView;
    private ChooseCommerceAdapter adapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_evaluate_commerce);
        // The order matters here, because loadOrder attaches the adapter to the recycler view that
        // initViews created.
        initViews();
        loadOrder();
        initListeners();
    }

    private void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);
    }

    private void loadOrder() {
        // The key has to match the one that start writes.
        order = (OrderedModel) getIntent().getSerializableExtra("order");
        adapter = new ChooseCommerceAdapter(order);
        recyclerView.setAdapter(adapter);
    }

    public static void start(Context context, OrderedModel order) {
        Intent intent = new Intent(context, ChooseEvaluateCommerceActivity.class);
        intent.putExtra("order", order);
        context.startActivity(intent);
    }

    private void initListeners() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // requestCode is not checked, so any child that returns RESULT_OK triggers the status
        // update.
        if (resultCode == RESULT_OK) {
            OrderApi.updateOrderStatus(order.objectId, OrderStatus.buyerStatusLabels[4], new SaveCallback() {
                @Override
                public void done(AVException e) {
                }
            });
        }
    }
}
