/*
 * Renders one order row: its item list, the total, a status text and up to two action buttons. The
 * button labels depend on which of OrderStatus.buyerStatusLabels[0..5] the order's status equals.
 * A tap on the row opens the order detail, while a tap on a button is routed by that button's
 * current text, so the label strings act both as display text and as action keys. Delete, cancel
 * and confirm-receipt each ask for confirmation, call OrderApi inside a progress dialog and, on
 * success, report back to the bound OrderRecyclerAdapter, which updates the page lists. Logistics
 * lookup parses the order's express JSON fields and opens the tracking screen or a fallback
 * dialog.
 */
package com.beldenia.commerce.module.order.viewholder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.ToastUtil;
import com.quavatra.base.util.UiUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.beldenia.commerce.R;
import com.beldenia.commerce.callback.ResultCallback;
import com.beldenia.commerce.util.OrderCalculator;
import com.beldenia.commerce.util.PriceFormatter;
import com.beldenia.commerce.common.CommerceSwipeBackActivity;
import com.beldenia.commerce.module.evaluate.ChooseEvaluateCommerceActivity;
import com.beldenia.commerce.module.model.order.CommerceOrderedModel;
import com.beldenia.commerce.module.order.OrderApi;
import com.beldenia.commerce.module.order.OrderMainActivity;
import com.beldenia.commerce.module.order.adapter.OrderRecyclerAdapter;
import com.beldenia.commerce.module.order.detail.OrderDetailActivity;
import com.beldenia.commerce.module.order.express.ExpressMainActivity;
import com.beldenia.commerce.module.order.model.OrderedModel;
import com.beldenia.commerce.module.settle.SettleMainActivity;
import com.beldenia.commerce.network.ExpressApi;
import com.beldenia.commerce.network.express.ExpressModel;
import com.beldenia.commerce.status.OrderStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {


    /**
     * Public, static and non-final. bind writes these texts on the buttons and onClick compares
     * against them, so editing one changes both what is shown and which branch a tap takes.
     */
    public static String cancelLabel = "取消订单";
    public static String payLabel = "继续付款";
    public static String remindLabel = "提醒发货";
    public static String logisticsLabel = "查看物流";
    public static String confirmLabel = "确认收货";
    public static String evaluateLabel = "评价";
    public static String appendEvaluateLabel = "追加评价";
    public static String buyAgainLabel = "再次购买";
    public static String deleteLabel = "删除订单";
    public static String refundLabel = "申请退款";


    /**
     * Replaced on every bind. The dialogs and server callbacks below read this field when they
     * run, not when they were created.
     */
    private OrderedModel order;

    private TextView primaryButton;
    private TextView secondaryButton;

    /**
     * The page adapter that owns this row; successful delete, cancel and confirm go through it.
     */
    private OrderRecyclerAdapter adapter;

    public OrderViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Called from OrderRecyclerAdapter.onBindViewHolder for each row shown, including when a
     * holder is reused for a different order.
     */
    public void bind(OrderedModel model, OrderRecyclerAdapter adapter) {
        this.order = model;
        this.adapter = adapter;

        // Start 0 rebuilds the item rows from scratch, which is needed because a recycled holder
        // still carries the previous order's rows.
        renderCommerces(0);

        TextView allPriceTextView = (TextView) itemView.findViewById(R.id.all_price);
        // Item prices are summed first, then passed with the delivery address to
        // getTotalWithShipping to get the amount shown.
        float orderPrice = OrderCalculator.getTotalWithShipping(OrderCalculator.sumOrderPrice(order.list), order.deliveryAddress);

        allPriceTextView.setText("合计：¥" + PriceFormatter.formatPriceTwoDecimals(orderPrice));


        ((TextView) itemView.findViewById(R.id.text_status)).setText(OrderStatus.toSellerStatus(order.status));

        primaryButton = (TextView) itemView.findViewById(R.id.btn1);
        secondaryButton = (TextView) itemView.findViewById(R.id.btn2);

        primaryButton.setOnClickListener(this);
        secondaryButton.setOnClickListener(this);

        // Holders are recycled, so visibility and the commerce-colored outline are reset on each
        // bind before the status branches hide a button or gray it out. Without this, a row would
        // keep the previous order's look.
        primaryButton.setVisibility(View.VISIBLE);
        secondaryButton.setVisibility(View.VISIBLE);

        secondaryButton.setBackgroundResource(R.drawable.stroke_corner_commerce_bg);
        secondaryButton.setTextColor(itemView.getResources().getColor(R.color.commerce_color));

        // Label 0 shows cancel and pay. Label 1 shows only a grayed remind button. Label 2 shows
        // logistics and confirm, and label 3 only evaluate. Label 4 shows only buy-again, with the
        // append-evaluate text set on the hidden primary button. Label 5 shows delete and
        // buy-again.
        if (order.status.equals(OrderStatus.buyerStatusLabels[0])) {
            primaryButton.setText(cancelLabel);
            secondaryButton.setText(payLabel);
        } else if (order.status.equals(OrderStatus.buyerStatusLabels[1])) {
            secondaryButton.setText(remindLabel);
            primaryButton.setVisibility(View.GONE);
            secondaryButton.setBackgroundResource(R.drawable.stroke_corner_gray_bg);
            secondaryButton.setTextColor(itemView.getResources().getColor(R.color.main_text_color_dark));
        } else if (order.status.equals(OrderStatus.buyerStatusLabels[2])) {
            primaryButton.setText(logisticsLabel);
            secondaryButton.setText(confirmLabel);
        } else if (order.status.equals(OrderStatus.buyerStatusLabels[3])) {
            secondaryButton.setText(evaluateLabel);
            primaryButton.setVisibility(View.GONE);
        } else if (order.status.equals(OrderStatus.buyerStatusLabels[4])) {
            secondaryButton.setText(buyAgainLabel);
            primaryButton.setText(appendEvaluateLabel);
            primaryButton.setVisibility(View.GONE);
        } else if (order.status.equals(OrderStatus.buyerStatusLabels[5])) {
            secondaryButton.setText(buyAgainLabel);
            primaryButton.setText(deleteLabel);
        }


        // Taps on the row outside the buttons reach onClick with v == itemView.
        itemView.setOnClickListener(this);


    }


    // Shows the first two items; the rest stay folded behind a "show more" line until tapped
    private void renderCommerces(int start) {

        // The layout's children are one row per shown item, in order, plus the "more" text at
        // index 2 while the order is folded.
        LinearLayout layout = (LinearLayout) itemView.findViewById(R.id.commerce);

        // Start 2 comes only from the "more" text's listener: removing the single view at index 2
        // drops that text and keeps the two rows already shown. Any other start clears everything.
        if (start == 2) {
            layout.removeViews(start, 1);
        } else {
            layout.removeAllViews();
        }

        // Example with 5 items and fold false: items 0 and 1 get rows, i = 2 adds the text with
        // count 5 - 2 = 3, and items 3 and 4 add nothing. After the tap, fold is true, and start 2
        // removes the text and adds rows for items 2, 3 and 4.
        for (int i = start; i < order.list.size(); i++) {
            CommerceOrderedModel model = order.list.get(i);
            if ( i >= 2 && !order.fold) {
                if (i == 2 && !order.fold) {
                    TextView textView = new TextView(itemView.getContext());
                    textView.setTextColor(itemView.getResources().getColor(R.color.main_text_color_gray));
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                    textView.setText("查看其余" + (order.list.size() - 2) + "件商品");
                    textView.setGravity(Gravity.CENTER);
                    textView.setPadding(0, UiUtil.dpToPx(5.0F), 0, UiUtil.dpToPx(15.0F));
                    layout.addView(textView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // fold lives on the order model, so the expanded state survives later
                            // binds of the same order: with fold true, the loop from 0 draws every
                            // item.
                            order.fold = true;
                            renderCommerces(2);
                        }
                    });

                }
            } else {
                View view = LayoutInflater.from(itemView.getContext()).inflate(R.layout.settle_viewholder_commerce, null);
                layout.addView(view);
                ((TextView) view.findViewById(R.id.name)).setText(model.getName());
                ((TextView) view.findViewById(R.id.des)).setText(model.getOrderedSpecDes());
                ((TextView) view.findViewById(R.id.price)).setText("¥" + PriceFormatter.formatPriceTwoDecimals(model.getPrice()));
                ImageView preImageView = (ImageView) view.findViewById(R.id.pre_img);
                // Shows the first image of the item's commerce type. An empty imgList throws
                // IndexOutOfBoundsException.
                ImageLoader.getInstance().displayImage(model.commerceType.imgList.get(0), preImageView);
                ((TextView) view.findViewById(R.id.num)).setText("X" + model.count);
            }

        }
    }


    @Override
    public void onClick(View v) {
        if (v == itemView) {
            OrderDetailActivity.start((Activity) itemView.getContext(), order);
        } else {
            // Buttons are told apart by their text, not their id, so either button can carry any
            // action depending on status.
            String label = ((TextView) v).getText().toString();
            if (label.equals(cancelLabel)) {
                showCancelDialog();
            } else if (label.equals(payLabel)) {
                // Casts the button's context to OrderMainActivity, so the row must be hosted
                // there.
                SettleMainActivity.startFromOrder((OrderMainActivity) v.getContext(), order);
            } else if (label.equals(remindLabel)) {
                showRemindDeliveryDialog();
            } else if (label.equals(logisticsLabel)) {
                showLogistics();
            } else if (label.equals(confirmLabel)) {
                showConfirmReceiptDialog();
            } else if (label.equals(evaluateLabel) || label.equals(appendEvaluateLabel)) {
                ChooseEvaluateCommerceActivity.start(itemView.getContext(), order);
            } else if (label.equals(buyAgainLabel)) {
                SettleMainActivity.startWithCart(v.getContext(), order.list);
            } else if (label.equals(refundLabel)) {
                // refund has no action here
            } else if (label.equals(deleteLabel)) {
                showDeleteDialog();
            }
        }
    }


    /**
     * Delete flow: confirm, then show progress while OrderApi.deleteOrder runs. On success the
     * order is dropped from this page's list via removeOrder; on error the server message is shown
     * in a toast.
     */
    private void showDeleteDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(itemView.getContext());
        alertDialog.setMessage("是否删除订单？");
        alertDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int which) {
                // The confirm dialog is closed before the request starts, so only the progress
                // dialog is visible while waiting.
                dialog.cancel();
                showProgress("正在删除订单...");
                OrderApi.deleteOrder(order.objectId, new SaveCallback() {
                    @Override
                    public void done(AVException e) {
                        dismissProgress();
                        if (e == null) {
                            adapter.removeOrder(order);
                        } else {
                            ToastUtil.showShortToast("删除订单失败：" + e.getMessage());
                        }
                    }
                });

            }
        });
        alertDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialog.show();
    }


    /**
     * Shown only after a successful receipt confirmation. The order arrives as target and is
     * forwarded to the evaluate screen.
     */
    private void showEvaluateDialog(final OrderedModel target) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(itemView.getContext());
        alertDialog.setMessage("确认成功，快去评价下宝贝吧！");
        alertDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int which) {
                dialog.cancel();
                ChooseEvaluateCommerceActivity.start(itemView.getContext(), target);
            }
        });
        alertDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialog.show();
    }


    private void showConfirmReceiptDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(itemView.getContext());
        alertDialog.setMessage("已经收到宝贝了吗？");
        alertDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int which) {
                dialog.cancel();
                showProgress("");
                // Sets the server status to buyerStatusLabels[3]. The same status reaches the page
                // lists only after the save succeeds, so a failed request leaves the local lists
                // unchanged.
                OrderApi.updateOrderStatus(order.objectId, OrderStatus.buyerStatusLabels[3], new SaveCallback() {
                    @Override
                    public void done(AVException e) {
                        dismissProgress();
                        if (e == null) {
                            adapter.cancelAcrossTabs(order, OrderStatus.buyerStatusLabels[3]);
                            // The evaluate prompt opens after the page lists have been updated.
                            showEvaluateDialog(order);
                        } else {
                            ToastUtil.showShortToast("确认收货失败：" + e.getMessage());
                        }
                    }
                });

            }
        });
        alertDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialog.show();
    }


    private void showRemindDeliveryDialog() {
        // A plain Dialog rather than AlertDialog so it can hold a text field. Its window is
        // centered, three quarters of the screen width wide and 170 dp tall.
        final Dialog dialog = new Dialog(itemView.getContext(), R.style.FullHeightDialog);
        dialog.show();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;
        // Example: a 1080-pixel-wide screen gives 1080 * 3 / 4 = 810 pixels.
        params.width = AppConfig.screenWidth * 3 / 4;
        params.height = UiUtil.dpToPx(170.0F);
        dialog.onWindowAttributesChanged(params);
        View contentView = LayoutInflater.from(itemView.getContext()).inflate(R.layout.order_notice_delivery_dialog, null);
        dialog.setContentView(contentView);
        final EditText edit = (EditText) contentView.findViewById(R.id.edit);
        TextView cancel = (TextView) contentView.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        TextView submit = (TextView) contentView.findViewById(R.id.submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closed before the request so the progress dialog replaces it. The typed text,
                // possibly empty, is sent along with the reminder.
                dialog.dismiss();
                showProgress("正在帮您提醒卖家发货...");
                OrderApi.remindOrder(order, edit.getText().toString(), new SaveCallback() {
                    @Override
                    public void done(AVException e) {
                        dismissProgress();
                        if (e == null) {
                            // Success only shows a toast; the order's status and the page lists
                            // stay as they are.
                            ToastUtil.showShortToast("已经帮您提醒卖家发货");
                        } else {
                            ToastUtil.showShortToast("提醒发货失败：" + e.getMessage());
                        }
                    }
                });
            }
        });
    }


    private void showCancelDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(itemView.getContext());
        alertDialog.setMessage("是否取消该订单？");
        alertDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int which) {
                dialog.cancel();
                showProgress("正在取消订单...");
                // Sets the server status to buyerStatusLabels[5], the same label removeOrder
                // stamps on deleted orders. On success, page 0 keeps the entry with that status
                // and the other pages drop it.
                OrderApi.updateOrderStatus(order.objectId, OrderStatus.buyerStatusLabels[5], new SaveCallback() {
                    @Override
                    public void done(AVException e) {
                        dismissProgress();
                        if (e == null) {
                            adapter.cancelAcrossTabs(order, OrderStatus.buyerStatusLabels[5]);
                        } else {
                            ToastUtil.showShortToast("取消订单失败：" + e.getMessage());
                        }
                    }
                });

            }
        });
        alertDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialog.show();
    }


    /**
     * Three JSON arrays on the order are read in parallel by index: names from express, companies
     * from expressCompany and numbers from expressId. Each reads the "name" key of the object at
     * that index, so the arrays must line up.
     */
    private void showLogistics() {
        try {
            // getExpressNames parses order.express again on each call. It returns null when the
            // value does not parse as an array of objects with a name, which leads to the error
            // toast.
            if (getExpressNames() != null) {
                // With more than one shipment, the user picks one and its index selects the
                // matching company and number. Exactly one shipment is queried directly, and an
                // empty array shows the not-found toast.
                if (getExpressNames().length > 1) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(itemView.getContext());
                    builder.setTitle("共有" + getExpressNames().length + "个快递");
                    builder.setItems(getExpressNames(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            dialog.dismiss();
                            try {
                                queryExpress(getExpressCompany(which), getExpressId(which));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    builder.show();
                } else if (getExpressNames().length == 1) {
                    queryExpress(getExpressCompany(0), getExpressId(0));
                } else {
                    ToastUtil.showShortToast("没有找到物流信息,请联系客服");
                }
            } else {
                ToastUtil.showShortToast("快递单号错误，请联系客服");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtil.showShortToast("快递单号错误，请联系客服");
        }
    }

    /**
     * Progress is shown before the request and dismissed inside the posted runnable, whatever the
     * outcome.
     */
    private void queryExpress(final String expressCompany, final String expressNumber) {
        showProgress("正在查询物流信息...");
        ExpressApi.queryExpress(expressCompany, expressNumber, new ResultCallback<ExpressModel>() {


            @Override
            public void onResult(final ExpressModel model, AVException e) {

                // The result is posted to the row's view, so dialog and activity work runs on the
                // main thread whichever thread delivers it.
                itemView.post(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgress();
                        // A null model, whatever the error, leads to the fallback dialog, which
                        // shows the number and company for lookup elsewhere.
                        if (model == null)
                            showExpressNoAuthDialog(expressCompany, expressNumber);
                        else
                            ExpressMainActivity.start(itemView.getContext(), model);
                    }
                });

            }
        });
    }

    private void showExpressNoAuthDialog(final String expressCompany, final String expressNumber) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(itemView.getContext());
        alertDialog.setMessage("物流信息授权查询失败,您可以通过其他第三方app查询物流信息。\r\n\r\n物流单号：" + expressNumber + "\r\n" + expressCompany);
        alertDialog.setPositiveButton("复制", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ClipboardManager clipboard = (ClipboardManager) itemView.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                // Only the tracking number is copied, not the company name.
                clipboard.setText(expressNumber);
                ToastUtil.showShortToast("物流单号已复制");
                dialog.dismiss();
            }
        });
        alertDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }


    /**
     * Returns one name per array element. On a JSONException, including a missing name key or a
     * value that is not a JSON array, it prints the trace and returns null.
     */
    private String[] getExpressNames() {
        try {
            JSONArray array = new JSONArray(order.express);
            String[] result = new String[array.length()];
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                result[i] = object.getString("name");
            }
            return result;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Unlike getExpressNames, failures propagate as JSONException to showLogistics or to the
     * picker listener.
     */
    private String getExpressCompany(int position) throws JSONException {
        JSONArray array = new JSONArray(order.expressCompany);
        return array.getJSONObject(position).getString("name");
    }

    private String getExpressId(int position) throws JSONException {
        JSONArray array = new JSONArray(order.expressId);
        return array.getJSONObject(position).getString("name");
    }


    /**
     * The row's context must be a CommerceSwipeBackActivity or the cast throws ClassCastException.
     * Each request in this class shows progress through here and dismisses it in its callback.
     */
    private void showProgress(String message) {
        ((CommerceSwipeBackActivity) itemView.getContext()).showProgressDialog(message);
    }

    private void dismissProgress() {
        ((CommerceSwipeBackActivity) itemView.getContext()).dismissProgressDialog();
    }


}
