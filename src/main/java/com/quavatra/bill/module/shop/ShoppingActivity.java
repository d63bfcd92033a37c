/*
 * Hosts the main shopping screen. It inflates the layout, creates an FXingShopView, hands it the
 * toolbar's search text view and right-hand image view, and adds it to the shop container. Only
 * the back button is handled here. A "shopping_main" analytics event is recorded on create, and
 * MobclickAgent is told of resume and pause.
 */
package com.quavatra.bill.module.shop;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavatra.base.listener.DebouncedClickListener;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.bill.R;
import com.quavatra.bill.module.shop.ui.FXingShopView;
import com.umeng.analytics.MobclickAgent;

/**
 * ShoppingActivity — thin host for {@link FXingShopView}.
 */
public class ShoppingActivity extends BaseSwipeBackActivity {

    // -------------------------------------------------------------------------
    // Views
    // -------------------------------------------------------------------------

    private ImageView    backButton;
    private TextView     searchButton;
    private ImageView    categoryToggleButton;
    private FrameLayout  shopContainer;

    // -------------------------------------------------------------------------
    // Lifecycle
    // -------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shopping);

        // initViews must run first: initShopView passes searchButton and categoryToggleButton and
        // adds the view into shopContainer, all of which are null until found.
        initViews();
        initShopView();
        initListeners();

        MobclickAgent.onEvent(this, "shopping_main");
    }

    private void initViews() {
        backButton           = findViewById(R.id.imgBack);
        searchButton         = findViewById(R.id.tvSearch);
        categoryToggleButton = findViewById(R.id.imgRight);
        shopContainer        = findViewById(R.id.layoutShop);
    }

    private void initShopView() {
        // A new view is created on each onCreate. The activity keeps no field for it, so
        // afterwards it is reachable only through shopContainer.
        FXingShopView fXingShopView = new FXingShopView(this);
        fXingShopView.bindSearch(searchButton);
        fXingShopView.bindCategoryToggle(categoryToggleButton);
        shopContainer.addView(fXingShopView);
    }

    private void initListeners() {
        backButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // The toolbar back arrow uses the activity's normal back handling.
                ShoppingActivity.this.onBackPressed();
            }
        });
    }

    // -------------------------------------------------------------------------
    // Lifecycle hooks
    // -------------------------------------------------------------------------

    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with MobclickAgent.onPause to time this screen's session.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
