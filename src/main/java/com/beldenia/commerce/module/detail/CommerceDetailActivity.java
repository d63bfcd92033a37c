/*
 * Shows one catalogue item's detail page and lets the user add a chosen variant to the cart or buy
 * it at once. The item arrives as a serialized extra, is fetched in full in the background, and
 * then drives the type chips, image pager, prices, detail image list and the first review. The
 * selected type is the shared state that the refresh methods all read. Add-to-cart and buy both
 * open one bottom dialog that is built once and reused, and its commit button runs whichever
 * action was stored on it last. onCreate must find the views before loading, because the load
 * callbacks write to them.
 */
package com.beldenia.commerce.module.detail;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.DrawableUtils;
import com.quavatra.base.util.ToastUtil;
import com.quavatra.base.util.UiUtil;
import com.quavatra.base.view.WarpLinearLayout;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.beldenia.commerce.R;
import com.beldenia.commerce.callback.ListCallback;
import com.beldenia.commerce.callback.ResultCallback;
import com.beldenia.commerce.util.CommerceFormat;
import com.beldenia.commerce.util.ImageOptions;
import com.beldenia.commerce.util.OrderCalculator;
import com.beldenia.commerce.util.PriceFormatter;
import com.beldenia.commerce.common.CommerceSwipeBackActivity;
import com.beldenia.commerce.module.cart.CartMainActivity;
import com.beldenia.commerce.module.cart.CartManager;
import com.beldenia.commerce.module.detail.adapter.DetailImageAdapter;
import com.beldenia.commerce.module.detail.adapter.DetailImageRecyclerAdapter;
import com.beldenia.commerce.module.detail.adapter.DetailPagerAdapter;
import com.beldenia.commerce.module.evaluate.EvaluateListActivity;
import com.beldenia.commerce.module.evaluate.EvaluateUploader;
import com.beldenia.commerce.module.evaluate.model.EvaluateLevelModel;
import com.beldenia.commerce.module.evaluate.model.EvaluateReviewModel;
import com.beldenia.commerce.module.main.adapter.view.advertise.LoopViewPager;
import com.beldenia.commerce.module.model.BaseCommerceModel;
import com.beldenia.commerce.module.model.CommerceModel;
import com.beldenia.commerce.module.model.order.CommerceOrderedModel;
import com.beldenia.commerce.module.settle.SettleMainActivity;
import com.beldenia.commerce.network.CommerceQueryService;
import com.beldenia.commerce.status.OrderStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 商品详情主页
 */
public class CommerceDetailActivity extends CommerceSwipeBackActivity implements ViewPager.OnPageChangeListener, View.OnClickListener, AbsListView.OnScrollListener {
    /**
     * View fields for the main page and for the spec dialog; the dialog ones stay null until
     * showSpecDialog first builds it.
     */
    private TextView pageNumText, nameText, desText, currentPriceText, origPriceText, evaluateTitleText,
            addToCartButton, buyButton,cartUnreadText,specText,specPriceText,specNumText,minusButton,plusButton,commitButton;
    private WarpLinearLayout typeLayout;
    private ImageView specImage,closeButton;
    private DetailImageAdapter detailImageAdapter;
    private LoopViewPager viewPager;
    /**
     * Set from the "commerce" extra in onCreate; the detail fetch is given this same instance, and
     * the UI then reads its type list and fields.
     */
    private CommerceModel commerce;
    /**
     * The type whose images, prices and specs are shown; it starts as the first entry of the type
     * list once loading succeeds.
     */
    private BaseCommerceModel.CommerceType selectedType;
    /**
     * The chip drawn as selected; it is assigned only when the item has more than one type, which
     * is also the only case where chips exist to be clicked.
     */
    private TextView selectedTypeView;
    private LinearLayout evaluateLayout,specLayout;
    private View headerView;
    private RelativeLayout cartLayout,onlineServiceLayout;
    /**
     * Built lazily by the first showSpecDialog call and then shown and hidden, never rebuilt.
     */
    private Dialog specDialog;
    /**
     * Units for cart or checkout; refreshDetail resets it to 1, and the minus button is disabled
     * at 1, so the UI cannot take it lower.
     */
    private int quantity = 1;

    /**
     * Each chip's view id is its index in the type list, set during loading, so the id leads
     * straight back to the model. Clicking the chip that is already selected does nothing.
     */
    private View.OnClickListener typeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int index = v.getId();
            BaseCommerceModel.CommerceType type = commerce.typeList.get(index);
            if (selectedType == type) return;
            selectedType = type;
            // Restyles the old chip before the new one so that exactly one chip looks selected.
            selectedTypeView.setTextColor(getResources().getColor(R.color.font_color));
            selectedTypeView.setBackgroundResource(R.drawable.bg_light_gray_corner_solid);
            TextView tv = (TextView) v;
            tv.setBackgroundResource(R.drawable.bg_commerce_color_corner_solid);
            tv.setTextColor(Color.WHITE);
            selectedTypeView = tv;
            // Switching type rebuilds the pager, prices and spec dialog, resets quantity to 1 and
            // follows the type's stock on the buy button.
            refreshDetail();
            refreshBuyState();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_commerce_detail);
        // The key must match the one used by start(); the cast assumes the extra is a
        // CommerceModel.
        commerce = (CommerceModel) getIntent().getSerializableExtra("commerce");
        initViews();
        loadData();
        bindListeners();
    }

    private void initViews() {
        ListView listView = (ListView) findViewById(R.id.list);
        listView.setOnScrollListener(this);
        // The header view is inflated from its own layout and added to the list, so its views must
        // be looked up through headerView, as refreshDetail does for the header image.
        headerView = getLayoutInflater().inflate(R.layout.commerce_detail_header, null);
        listView.addHeaderView(headerView);
        detailImageAdapter = new DetailImageAdapter(listView);
        listView.setAdapter(detailImageAdapter);

        viewPager = (LoopViewPager) findViewById(R.id.viewpager);
        pageNumText = (TextView) findViewById(R.id.num);
        nameText = (TextView) findViewById(R.id.name);
        desText = (TextView) findViewById(R.id.des);
        currentPriceText = (TextView) findViewById(R.id.currentPrice);
        origPriceText = (TextView) findViewById(R.id.origPrice);
        addToCartButton = (TextView) findViewById(R.id.add_to_cart);
        evaluateTitleText = (TextView) findViewById(R.id.evaluate_title);
        evaluateLayout = (LinearLayout) findViewById(R.id.layout_evaluate);
        buyButton = (TextView) findViewById(R.id.buy);
        cartLayout = (RelativeLayout) findViewById(R.id.layout_cart);
        onlineServiceLayout=(RelativeLayout) findViewById(R.id.img_online_service);
        cartUnreadText = (TextView) findViewById(R.id.cart_unread);
        typeLayout = (WarpLinearLayout) findViewById(R.id.typelayout);
        // Chips wrap onto new lines with 10dp gaps both ways; the same settings are used for the
        // option rows in the spec dialog.
        typeLayout.setHorizontal_Space(UiUtil.dpToPx(10.0F));
        typeLayout.setVertical_Space(UiUtil.dpToPx(10.0F));
        typeLayout.setGrivate(1);
    }

    private void loadData() {
        // The list and bottom bar stay hidden until the fetch succeeds; on failure they remain
        // hidden and only the error view appears.
        findViewById(R.id.loading).setVisibility(View.VISIBLE);
        findViewById(R.id.list).setVisibility(View.GONE);
        findViewById(R.id.bottom_layout).setVisibility(View.GONE);
        CommerceQueryService.fetchCommerceDetail(commerce, new ResultCallback() {
            @Override
            public void onResult(Object t, AVException e) {
                // Only a null result counts as failure; the exception argument is not read.
                if (t != null) {
                    // All view work in the callback is posted with runOnUiThread to the main
                    // thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.loading).setVisibility(View.GONE);
                            findViewById(R.id.list).setVisibility(View.VISIBLE);
                            findViewById(R.id.bottom_layout).setVisibility(View.VISIBLE);
                            selectedType = commerce.typeList.get(0);
                            // With a single type, no chips are built and the name is shown without
                            // a type suffix.
                            if (commerce.typeList.size() == 1)
                                typeLayout.setVisibility(View.GONE);
                            else {
                                typeLayout.setVisibility(View.VISIBLE);
                                for (int i = 0; i < commerce.typeList.size(); i++) {
                                    TextView tv = (TextView) LayoutInflater.from(CommerceDetailActivity.this).inflate(R.layout.commerce_detail_type_text, null);
                                    tv.setText(commerce.typeList.get(i).name);
                                    tv.setId(i);
                                    tv.setOnClickListener(typeClickListener);
                                    typeLayout.addView(tv);
                                    if (i == 0) {
                                        selectedTypeView = tv;
                                        tv.setBackgroundResource(R.drawable.bg_commerce_color_corner_solid);
                                        tv.setTextColor(Color.WHITE);
                                    }
                                }
                            }
                            // Order here: content and spec dialog first, then the buy state for
                            // the chosen type, then the reviews, which load separately.
                            refreshDetail();
                            refreshBuyState();
                            loadEvaluate();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showLoadError();
                        }
                    });
                }
            }
        });
    }

    /**
     * Makes two independent requests: one for the rating summary, which sets the title count and
     * click-through, and one for the first review, which is shown inline.
     */
    private void loadEvaluate() {
        EvaluateUploader.loadEvaluateLevel(commerce, new ResultCallback() {
            @Override
            public void onResult(Object t, AVException e) {
                if (t != null) {
                    final EvaluateLevelModel level = (EvaluateLevelModel) t;
                    evaluateTitleText.setText("商品评价(" + level.totalNum + ")");
                    // With zero reviews the "view all" text and arrow are hidden and the title
                    // gets no click listener, so there is nowhere to go.
                    if (level.totalNum == 0){
                        findViewById(R.id.evaluate_view_all).setVisibility(View.GONE);
                        findViewById(R.id.evaluate_view_all_img).setVisibility(View.GONE);
                    }else {
                        findViewById(R.id.layout_evaluate_title).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                EvaluateListActivity.start(CommerceDetailActivity.this, level, commerce);
                            }
                        });
                    }
                }
            }
        });
        // Page 1 is requested and only its first entry is shown; an empty or null list leaves the
        // section as laid out.
        EvaluateUploader.loadEvaluates(commerce, 1, null, new ListCallback() {
            @Override
            public void onResult(final List list, AVException e) {
                if (list != null && list.size() > 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final EvaluateReviewModel review = (EvaluateReviewModel) list.get(0);
                            View view = getLayoutInflater().inflate(R.layout.evaluate_content_item, null);
                            // Clearing first keeps at most one review view in the section if this
                            // runs again.
                            evaluateLayout.removeAllViews();
                            evaluateLayout.addView(view);
                            ImageView imageView = (ImageView) view.findViewById(R.id.user_icon);
                            TextView nameText=(TextView) view.findViewById(R.id.username);
                            // For anonymous reviews no avatar is loaded and a fixed anonymous
                            // label replaces the nickname.
                            if (!review.anonymous) {
                                ImageLoader.getInstance().displayImage(CommerceFormat.getUserAvatarUrl(review.user), imageView, CommerceFormat.buildDisplayImageOptions());
                                nameText.setText(CommerceFormat.getUserNickname(review.user));
                            } else {
                                nameText.setText("匿名用户");
                            }
                            TextView contentText=(TextView) view.findViewById(R.id.content);
                            contentText.setText(review.content);
                            contentText.setMaxLines(4);
                            ((TextView) view.findViewById(R.id.date)).setText(CommerceFormat.formatRelativeTime(review.time));
                            ((TextView) view.findViewById(R.id.des)).setText(review.specDes);
                            // The review's images go in a horizontal strip inside the review view.
                            RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
                            final LinearLayoutManager layoutManager = new LinearLayoutManager(CommerceDetailActivity.this);
                            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                            recyclerView.setLayoutManager(layoutManager);
                            final DetailImageRecyclerAdapter adapter = new DetailImageRecyclerAdapter(recyclerView);
                            adapter.setImages(review.images);
                            recyclerView.setAdapter(adapter);
                        }
                    });
                }
            }
        });

    }

    /**
     * Rebuilds everything that depends on selectedType. Because it resets quantity to 1 and
     * rebuilds the open spec dialog, switching type clears the quantity the user had chosen.
     */
    private void refreshDetail() {
        // A new pager adapter is set for each type, so the counter below restarts at page 1; for
        // example, with four images it reads "1/4".
        viewPager.setAdapter(new DetailPagerAdapter(this, selectedType.message, selectedType.imgList));
        if (commerce.typeList.size() == 1)
            nameText.setText(commerce.name);
        else
            nameText.setText(commerce.name + "(" + selectedType.name + ")");
        // An empty description hides the view but never shows it again, so a later refresh with
        // text would stay hidden.
        if (TextUtils.isEmpty(commerce.des)) {
            desText.setVisibility(View.GONE);
        } else
            desText.setText(commerce.des);
        pageNumText.setText("1/" + viewPager.getAdapter().getCount());
        currentPriceText.setText("¥ " + PriceFormatter.formatPriceTwoDecimals(selectedType.currentPrice));
        origPriceText.setText(PriceFormatter.formatPriceTwoDecimals(selectedType.originalPrice));
        // Prices are floats compared exactly; only an exact match hides the struck-through
        // original price.
        if (selectedType.originalPrice == selectedType.currentPrice)
            origPriceText.setVisibility(View.GONE);
        else
            origPriceText.setVisibility(View.VISIBLE);
        // setFlags replaces the paint's flags rather than adding to them, so anti-aliasing is set
        // again together with the strike-through.
        origPriceText.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);
        quantity=1;
        // Does nothing until the dialog has been built.
        refreshSpecDialog();
        refreshCartBadge();
        // The section is hidden only when there is no description text and no detail images.
        if (TextUtils.isEmpty(commerce.detailDes) && (commerce.detailImgList == null || commerce.detailImgList.size() == 0)) {
            findViewById(R.id.commerce_detail).setVisibility(View.GONE);
        } else {
            TextView detailTextView = (TextView) findViewById(R.id.detail_cotent);
            // An empty but non-null description is still set as text, so the text view stays
            // visible with nothing in it.
            if (commerce.detailDes != null)
                detailTextView.setText(commerce.detailDes);
            else
                detailTextView.setVisibility(View.GONE);
            // The list adapter gets the detail image list, and the first image is also loaded into
            // the header view.
            detailImageAdapter.setImages(commerce.detailImgList);
            if (commerce.detailImgList != null && commerce.detailImgList.size() > 0) {
                headerView.findViewById(R.id.imgLayout).setVisibility(View.VISIBLE);
                ImageView headImg = (ImageView) headerView.findViewById(R.id.img);
                ImageLoader.getInstance().displayImage(commerce.detailImgList.get(0), headImg, ImageOptions.getDetailOptions(),
                        new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String s, View view) {
                            }

                            @Override
                            public void onLoadingFailed(String s, View view, FailReason failReason) {
                            }

                            @Override
                            public void onLoadingComplete(String s, View view, Bitmap b) {
                                // Sets the header height to match the bitmap's aspect ratio at the
                                // view's current width; for example, an 800x600 bitmap in a
                                // 400px-wide view gives 400*600/800 = 300px. Multiplying before
                                // dividing keeps integer precision.
                                int w = b.getWidth(), h = b.getHeight();
                                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                                params.height = view.getWidth() * h / w;
                                view.setLayoutParams(params);
                            }

                            @Override
                            public void onLoadingCancelled(String s, View view) {
                            }
                        });
            }
        }
    }

    /**
     * The whole item's status takes priority over the selected type's status. A non-zero value
     * disables both buttons and shows the label at that index in OrderStatus.actionLabels.
     * Otherwise both buttons are enabled and label 0 is shown.
     */
    private void refreshBuyState() {
        if (commerce.status != 0) {
            buyButton.setEnabled(false);
            buyButton.setBackgroundColor(getResources().getColor(R.color.main_text_color_gray));
            buyButton.setText(OrderStatus.actionLabels[commerce.status]);
            // Only the buy button is greyed out; the add-to-cart button is just disabled.
            addToCartButton.setEnabled(false);
        } else if (selectedType != null && selectedType.status != 0) {
            buyButton.setEnabled(false);
            buyButton.setText(OrderStatus.actionLabels[selectedType.status]);
            buyButton.setBackgroundColor(getResources().getColor(R.color.main_text_color_gray));
            addToCartButton.setEnabled(false);
        } else {
            addToCartButton.setEnabled(true);
            buyButton.setEnabled(true);
            buyButton.setBackgroundResource(R.drawable.btn_commerce_bg);
            buyButton.setText(OrderStatus.actionLabels[commerce.status]);
        }
    }

    /**
     * The list and bottom bar were already hidden by loadData, so only the error view is shown.
     */
    private void showLoadError() {
        findViewById(R.id.loading).setVisibility(View.GONE);
        findViewById(R.id.nowifi).setVisibility(View.VISIBLE);
    }

    private void bindListeners() {
        // Attached after loadData starts; the fetch result is handled in a callback, so the
        // buttons are wired before any content appears.
        viewPager.addOnPageChangeListener(this);
        addToCartButton.setOnClickListener(this);
        buyButton.setOnClickListener(this);
        cartLayout.setOnClickListener(this);
        onlineServiceLayout.setOnClickListener(this);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // The position is zero-based; for example, position 2 of 5 pages shows "3/5".
        pageNumText.setText((position + 1) + "/" + viewPager.getAdapter().getCount());
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onClick(View v) {
        // Handles the cart icon, the customer-service icon, the two purchase buttons and the
        // dialog's commit button, comparing the clicked view by identity.
        if (v == cartLayout) {
            CartMainActivity.start(this);
        } else if (v == onlineServiceLayout){
            // Copies the item's objectId to the clipboard, shows a toast, and only after 1500 ms
            // calls contactCustomerService, so the toast is seen before the app leaves this
            // screen.
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText("商品ID："+(commerce).objectId);
            ToastUtil.showShortToast("商品ID已复制，正在打开QQ客服...");
            onlineServiceLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    OrderCalculator.contactCustomerService(CommerceDetailActivity.this);
                }
            }, 1500);
        } else if (v == addToCartButton) {
            // Both purchase paths only open the spec dialog; the real action is the Runnable that
            // commit runs after checking that every spec has a choice.
            showSpecDialog(new Runnable() {
                @Override
                public void run() {
                    if(checkSpecSelected()){
                        // The dialog closes before the item is added; when addItem returns 100,
                        // the cart-full toast is shown. The badge is refreshed either way.
                        specDialog.dismiss();
                        if(CartManager.addItem(commerce, selectedType,quantity)==100){
                            ToastUtil.showShortToast("购物车满了，先清空下吧");
                        }
                        refreshCartBadge();
                    }
                }
            });
        } else if (v == buyButton) {
            showSpecDialog(new Runnable() {
                @Override
                public void run() {
                    if(checkSpecSelected()){
                        specDialog.dismiss();
                        // The checkout screen receives one ordered entry built from the current
                        // type and quantity; the cart is not changed.
                        SettleMainActivity.startWithItem(CommerceDetailActivity.this, new CommerceOrderedModel(commerce,selectedType,quantity));
                    }
                }
            });
        } else if (v==commitButton){
            ((Runnable)commitButton.getTag()).run();
        }
    }

    /**
     * Returns false at the first spec whose selectIndex is -1 and names that spec in a toast. A
     * type with no spec list always passes. The choices live on the spec model objects, so they
     * stay set across dialog openings.
     */
    private boolean checkSpecSelected(){
        if(selectedType.specificationList!=null){
            for(BaseCommerceModel.CommerceSpecification spec:selectedType.specificationList){
                if(spec.selectIndex==-1){
                    ToastUtil.showShortToast("请选择"+spec.name);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * On the first call this builds the dialog and its view fields, then fills them with
     * refreshSpecDialog, since earlier calls to it returned early. Later calls only show the
     * dialog. Every call replaces the commit action.
     */
    private void showSpecDialog(Runnable commit) {
        if (specDialog == null) {
            specDialog = new Dialog(CommerceDetailActivity.this, R.style.FullHeightDialog);
            // The dialog is shown before its window attributes are read and changed.
            specDialog.show();
            Window window = specDialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.gravity = Gravity.BOTTOM;
            lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
            // The dialog sits at the bottom at two thirds of the screen height; for example, a
            // 1920px screen gives 1280px.
            lp.height = AppConfig.screenHeight * 2 / 3;
            specDialog.onWindowAttributesChanged(lp);
            window.setWindowAnimations(R.style.PopupAnimation);
            View dialog_view_layout = getLayoutInflater().inflate(R.layout.commerce_detail_spec_content_layout, null);
            specImage=(ImageView) dialog_view_layout.findViewById(R.id.img);
            specPriceText=(TextView) dialog_view_layout.findViewById(R.id.price);
            specText=(TextView) dialog_view_layout.findViewById(R.id.text);
            closeButton=(ImageView) dialog_view_layout.findViewById(R.id.gray_x);
            specLayout=(LinearLayout) dialog_view_layout.findViewById(R.id.spec_layout);
            minusButton=(TextView) dialog_view_layout.findViewById(R.id.minus);
            plusButton=(TextView) dialog_view_layout.findViewById(R.id.plus);
            specNumText=(TextView) dialog_view_layout.findViewById(R.id.num);
            commitButton=(TextView) dialog_view_layout.findViewById(R.id.commit);
            commitButton.setOnClickListener(this);
            refreshSpecDialog();
            specDialog.setContentView(dialog_view_layout);
        } else {
            specDialog.show();
        }
        commitButton.setTag(commit);
    }

    /**
     * Maps each spec model to its option views so refreshSpecPrice can restyle them. Entries are
     * added on every rebuild and the map is never cleared, but lookups use only the current type's
     * specs.
     */
    private HashMap<BaseCommerceModel.CommerceSpecification,ArrayList> specViewMap=new HashMap<>();
    /**
     * Rebuilds the dialog for selectedType: the prompt, one row of option chips per spec, the
     * thumbnail, the quantity and the price. The close, minus and plus listeners are set again
     * each time, which replaces the old ones.
     */
    private void refreshSpecDialog(){
        if(specDialog==null) return;
        // Builds the prompt from each spec name followed by the quantity word; with specs "color"
        // and "size" it reads the prompt prefix, then "color size ", then the quantity label.
        StringBuffer sb = new StringBuffer();
        sb.append("请选择 ");
        specLayout.removeAllViews();
        if(selectedType.specificationList!=null){
            for(int i=0;i<selectedType.specificationList.size();i++){
                sb.append(selectedType.specificationList.get(i).name+" ");
                View view=getLayoutInflater().inflate(R.layout.commerce_detail_spec_item,null);
                specLayout.addView(view);
                ((TextView) view.findViewById(R.id.name)).setText(selectedType.specificationList.get(i).name);
                WarpLinearLayout warpLinearLayout = (WarpLinearLayout) view.findViewById(R.id.warpLinearLayout);
                warpLinearLayout.setHorizontal_Space(UiUtil.dpToPx(10.0F));
                warpLinearLayout.setVertical_Space(UiUtil.dpToPx(10.0F));
                warpLinearLayout.setGrivate(1);
                // A spec with no range list gets a name row but no chips and no map entry, so
                // refreshSpecPrice skips it.
                if(selectedType.specificationList.get(i).rangeList!=null){
                    ArrayList list=new ArrayList();
                    // Each chip's text comes from valueList at j and its price offset from
                    // rangeList at j, so the two lists are paired by index and the count comes
                    // from rangeList.
                    for(int j=0;j<selectedType.specificationList.get(i).rangeList.size();j++){
                        TextView tv = (TextView) LayoutInflater.from(this).inflate(R.layout.commerce_detail_spec_text, null);
                        tv.setText(selectedType.specificationList.get(i).valueList.get(j));
                        // The id holds the option index and the tag holds the owning spec;
                        // specClickListener relies on both.
                        tv.setId(j);
                        tv.setTag(selectedType.specificationList.get(i));
                        tv.setOnClickListener(specClickListener);
                        warpLinearLayout.addView(tv);
                        list.add(tv);
                    }
                    specViewMap.put(selectedType.specificationList.get(i),list);
                }
            }
        }
        sb.append("数量");
        // The thumbnail is the selected type's first image, so the image list must not be empty.
        ImageLoader.getInstance().displayImage(selectedType.imgList.get(0),specImage, ImageOptions.getThumbnailOptions());
        specText.setText(sb.toString());
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                specDialog.dismiss();
            }
        });
        refreshQuantity();
        refreshSpecPrice();
        minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No lower bound is checked here; refreshQuantity disables this button once
                // quantity reaches 1.
                quantity--;
                refreshQuantity();
            }
        });
        plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // There is no upper limit in the dialog.
                quantity++;
                refreshQuantity();
            }
        });
    }

    /**
     * Records the clicked option on its spec model and then redraws all chips and the price;
     * clicking the chosen option again leaves things unchanged.
     */
    private View.OnClickListener specClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int index = v.getId();
            ((BaseCommerceModel.CommerceSpecification) v.getTag()).selectIndex=index;
            refreshSpecPrice();
        }
    };

    // Highlights selected options and shows the possible price range over unselected ones
    private void refreshSpecPrice(){
        // Starts from the type's price. A chosen option adds its offset to both ends. For a spec
        // with nothing chosen, each option's base-plus-offset can widen the range. For example, a
        // price of 50 and one open spec with offsets 0 and 15 gives "¥50.00-65.00"; after choosing
        // 15 it gives "¥65.00".
        float min=selectedType.currentPrice,max=selectedType.currentPrice;
        if(selectedType.specificationList!=null){
            for(int i=0;i<selectedType.specificationList.size();i++){
                ArrayList list=specViewMap.get(selectedType.specificationList.get(i));
                if(list==null) continue;
                for(int j=0;j<list.size();j++){
                    TextView tv=(TextView) list.get(j);
                    if(selectedType.specificationList.get(i).selectIndex!=-1){
                        if(selectedType.specificationList.get(i).selectIndex==j){
                            tv.setBackgroundResource(R.drawable.bg_commerce_color_corner_solid);
                            tv.setTextColor(Color.WHITE);
                            // Offsets are read through toString and Float.parseFloat, so a value
                            // that is not numeric would throw here.
                            min+= Float.parseFloat(selectedType.specificationList.get(i).rangeList.get(j).toString());
                            max+= Float.parseFloat(selectedType.specificationList.get(i).rangeList.get(j).toString());
                        }else {
                            tv.setTextColor(getResources().getColor(R.color.font_color));
                            tv.setBackgroundResource(R.drawable.bg_light_gray_corner_solid);
                        }
                    }else {
                        float price=selectedType.currentPrice+ Float.parseFloat(selectedType.specificationList.get(i).rangeList.get(j).toString());
                        if(price<min) min=price;
                        if(price>max) max=price;
                        tv.setTextColor(getResources().getColor(R.color.font_color));
                        tv.setBackgroundResource(R.drawable.bg_light_gray_corner_solid);
                    }
                }
            }
        }
        if(min==max)
            specPriceText.setText("¥"+PriceFormatter.formatPriceTwoDecimals(min));
        else
            specPriceText.setText("¥"+PriceFormatter.formatPriceTwoDecimals(min)+"-"+PriceFormatter.formatPriceTwoDecimals(max));
    }

    /**
     * At a quantity of 1 or less, the minus button is disabled and drawn grey in both selector
     * states; above 1 it gets a dark/grey pressed selector.
     */
    private void refreshQuantity() {
        if (quantity > 1) {
            minusButton.setBackgroundDrawable(DrawableUtils.createSelector(this, R.drawable.price_calc_left_bg_dark, R.drawable.price_calc_left_bg_gray));
            minusButton.setEnabled(true);
            minusButton.setTextColor(getResources().getColor(R.color.main_text_color_black));
        } else {
            minusButton.setBackgroundDrawable(DrawableUtils.createSelector(this, R.drawable.price_calc_left_bg_gray, R.drawable.price_calc_left_bg_gray));
            minusButton.setEnabled(false);
            minusButton.setTextColor(getResources().getColor(R.color.main_text_color_gray));
        }
        specNumText.setText("" + quantity);
    }

    /**
     * A count of 0 hides the badge; any other count is shown as text.
     */
    private void refreshCartBadge() {
        int count = CartManager.getCount();
        if (count == 0) {
            cartUnreadText.setVisibility(View.GONE);
        } else {
            cartUnreadText.setVisibility(View.VISIBLE);
            cartUnreadText.setText(count + "");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on every resume, so changes made in the cart screen show when the user comes
        // back.
        refreshCartBadge();
    }

    /**
     * Passes the model as a Serializable extra under "commerce", the key onCreate reads.
     */
    public static void start(Context context, CommerceModel item) {
        Intent intent = new Intent(context, CommerceDetailActivity.class);
        intent.putExtra("commerce", item);
        context.startActivity(intent);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Only while the header row is at the top: the float layout and empty view fade in over
        // the first 150dp of scroll. For example, a header top of -75dp gives a ratio of 0.5 and
        // an alpha of 0.5. Once the header scrolls off, the alpha keeps its last value.
        if (firstVisibleItem == 0 && view.getChildAt(0) != null) {
            float ratio = 1f - (float) (-headerView.getTop()) / UiUtil.dpToPx(150.0F);
            findViewById(R.id.emptyView).setAlpha(1f - ratio);
            findViewById(R.id.float_layout).setAlpha(1f - ratio);
        }
    }

}
