/*
 * Shows the shopping cart as a list with a bottom bar holding select-all, the total price and a
 * buy-or-delete button. Each onResume pulls the cart from CartManager into CartAdapter, and
 * refreshBottomBar then recomputes the selection and the total from the adapter's entries.
 * CartViewHolder also calls refreshBottomBar after every row tap. Edit mode exists only as the
 * edit button's text, which onClick toggles and isEditing, refreshBottomBar and loadCartItems
 * read. In edit mode the buy button deletes the selected entries after a confirmation dialog;
 * otherwise it sends them to the settle screen.
 */
package com.beldenia.commerce.module.cart;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.quavatra.base.util.ToastUtil;
import com.beldenia.commerce.R;
import com.beldenia.commerce.callback.ListCallback;
import com.beldenia.commerce.util.PriceFormatter;
import com.beldenia.commerce.common.CommerceSwipeBackActivity;
import com.beldenia.commerce.module.cart.adapter.CartAdapter;
import com.beldenia.commerce.module.model.order.CommerceOrderedModel;
import com.beldenia.commerce.module.settle.SettleMainActivity;

import java.util.ArrayList;
import java.util.List;

public class CartMainActivity extends CommerceSwipeBackActivity implements View.OnClickListener {

    private TextView allPriceView;
    private RecyclerView recyclerView;
    private CartAdapter adapter;

    private ImageView selectAllImage;
    private TextView editButton;
    private TextView buyButton;
    /**
     * Holds the all-selected state last computed by refreshBottomBar. The select-all tap flips it,
     * so when any row is unselected that tap selects rows rather than clearing them.
     */
    private boolean allSelected = true;
    private RelativeLayout emptyLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart_main);

        initViews();
        bindListeners();
    }

    private void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        emptyLayout = (RelativeLayout) findViewById(R.id.empty_layout);
        buyButton = (TextView) findViewById(R.id.buy);
        editButton = (TextView) findViewById(R.id.tvEdit);
        selectAllImage = (ImageView) findViewById(R.id.select_img);
        allPriceView = (TextView) findViewById(R.id.all_price);
    }

    private void loadCartItems() {
        // The adapter is built on the first load and reused afterwards, so later reloads only swap
        // its list.
        if (adapter == null) {
            adapter = new CartAdapter();
            recyclerView.setAdapter(adapter);
        }

        CartManager.loadItems(new ListCallback() {
            @Override
            public void onResult(List list, AVException avException) {
                // An error, null or empty list hides the list and the bottom bar. The bottom bar
                // is made visible again in the non-empty branch.
                if (avException != null || list == null || list.size() == 0) {
                    emptyLayout.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                    findViewById(R.id.bottom_layout).setVisibility(View.GONE);
                    return;
                }
                recyclerView.setVisibility(View.VISIBLE);
                emptyLayout.setVisibility(View.GONE);
                findViewById(R.id.bottom_layout).setVisibility(View.VISIBLE);
                // CartManager hands over a new list that holds the same entry objects, so count
                // and selection changes made in rows act on the cart's own entries. Edit mode is
                // reapplied because setEditMode also clears selection on rows whose status is not
                // 0.
                adapter.setItems(list);
                adapter.setEditMode(isEditing());
                adapter.notifyDataSetChanged();
                refreshBottomBar();
            }
        });
    }

    private void bindListeners() {
        buyButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
        selectAllImage.setOnClickListener(this);
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, CartMainActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        if (v == buyButton) {
            if (isEditing()) {
                showDeleteConfirm();
            } else {
                // Collects only the selected entries from the adapter's list and passes them to
                // the settle screen.
                ArrayList<CommerceOrderedModel> items = new ArrayList<>();
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    if (adapter.getItem(i).isSelect()) {
                        items.add(adapter.getItem(i));
                    }
                }
                if (items.size() == 0) {
                    ToastUtil.showShortToast("您还没有选择商品！");
                } else {
                    SettleMainActivity.startWithCart(this, items);
                }
            }
        } else if (v == editButton) {
            // Flips the label that isEditing reads, then redraws the rows and the bottom bar for
            // the new mode.
            if (editButton.getText().equals("编辑")) {
                editButton.setText("完成");
            } else {
                editButton.setText("编辑");
            }
            adapter.setEditMode(isEditing());
            adapter.notifyDataSetChanged();
            refreshBottomBar();
        } else if (v == selectAllImage) {
            // Flips the last computed value. refreshBottomBar then recomputes allSelected from the
            // rows, and the result can differ when selectAll leaves some rows unselected.
            allSelected = !allSelected;
            adapter.selectAll(allSelected);
            refreshBottomBar();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume picks up cart changes made while this screen was in the
        // background.
        loadCartItems();
    }

    /**
     * 刷新底部栏
     */
    public void refreshBottomBar() {
        // Starts true and any unselected row clears it, so an empty list counts as all selected.
        // Example: two selected rows, count 2 at 9.5 and count 1 at 3, give selectCount 2 and
        // allPrice 22.0.
        allSelected = true;
        int selectCount = 0;
        float allPrice = 0;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i).isSelect() == false) {
                allSelected = false;
            } else {
                selectCount += 1;
                allPrice += (adapter.getItem(i).count * adapter.getItem(i).getPrice());
            }
        }
        if (allSelected) {
            selectAllImage.setImageResource(R.drawable.commerce_icon_selected);
        } else {
            selectAllImage.setImageResource(R.drawable.commerce_icon_unselect);
        }
        // Outside edit mode the button settles and the total is shown; in edit mode the button
        // deletes and the total is hidden.
        if (editButton.getText().equals("编辑")) {
            buyButton.setText("结算");
            findViewById(R.id.price_text).setVisibility(View.VISIBLE);
            allPriceView.setVisibility(View.VISIBLE);
        } else {
            buyButton.setText("删除");
            findViewById(R.id.price_text).setVisibility(View.GONE);
            allPriceView.setVisibility(View.GONE);
        }
        // With nothing selected the button is disabled, so neither settling nor deleting can start
        // from an empty selection.
        if (selectCount == 0) {
            buyButton.setBackgroundColor(Color.GRAY);
            buyButton.setEnabled(false);
            allPriceView.setText("¥0");
        } else {
            buyButton.setEnabled(true);
            if (editButton.getText().equals("编辑")) {
                buyButton.setBackgroundResource(R.drawable.btn_commerce_bg);
                allPriceView.setText("¥" + PriceFormatter.formatPriceTwoDecimals(allPrice));
            } else {
                buyButton.setBackgroundColor(getResources().getColor(R.color.delete_red));
            }

        }
    }

    private void showDeleteConfirm() {
        new AlertDialog.Builder(this).setTitle("提示").setMessage("确认从购物车删除所选商品?")
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // removeItem drops entries from CartManager's list, not from the adapter's copy,
                // so the indexes in this loop stay stable. loadCartItems then rebuilds the list
                // from the entries that remain.
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    if (adapter.getItem(i).isSelect()) {
                        CartManager.removeItem(adapter.getItem(i));
                    }
                }
                loadCartItems();
            }
        }).show();
    }

    /**
     * Returns true while the button shows the finish label set in onClick.
     */
    public boolean isEditing() {
        return editButton.getText().equals("完成");
    }
}
