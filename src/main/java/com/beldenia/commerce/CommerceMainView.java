/*
 * Drives the shop home screen: a chain of queries loads banner products, recommendations and
 * categories, then pages through the product list into a RecyclerView. The first onChanged
 * callback from CommerceManager starts the chain. Later page loads come from scrolling to the
 * bottom, and each pull-to-refresh starts a new chain. Shared fields carry state between the
 * asynchronous callbacks: lastUpdatedAt is the paging cursor, loading and canLoadMore gate
 * requests, and pageGeneration marks stale responses. Header buttons open search, the cart and
 * orders, or contact customer service.
 */
package com.beldenia.commerce;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.ToastUtil;
import com.beldenia.commerce.callback.ListCallback;
import com.beldenia.commerce.util.OrderCalculator;
import com.beldenia.commerce.module.cart.CartMainActivity;
import com.beldenia.commerce.module.cart.CartManager;
import com.beldenia.commerce.module.main.adapter.cards.AdvertiseItem;
import com.beldenia.commerce.module.main.adapter.cards.CategorySection;
import com.beldenia.commerce.module.main.adapter.cards.CommercePair;
import com.beldenia.commerce.module.main.adapter.cards.RecommendItem;
import com.beldenia.commerce.module.main.adapter.MainAdapter;
import com.beldenia.commerce.module.model.CommerceClassModel;
import com.beldenia.commerce.module.model.CommerceModel;
import com.beldenia.commerce.module.order.OrderApi;
import com.beldenia.commerce.module.order.OrderMainActivity;
import com.beldenia.commerce.module.order.model.OrderedModel;
import com.beldenia.commerce.module.search.CommerceSearchActivity;
import com.beldenia.commerce.network.CommerceQueryService;
import com.beldenia.commerce.status.OrderStatus;

import java.util.Date;
import java.util.List;

public class CommerceMainView extends RelativeLayout implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, CommerceManager.ChangeListener {

    private TextView msgUnreadView, cartUnreadView;
    private ImageView leftImage, rightImage, cartImage;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private MainAdapter adapter;
    private View searchLayout;

    private List<CommerceModel> commerceList;
    private List<CommerceClassModel> classList;
    private List<CommerceModel> recommendList;
    /**
     * Paging cursor: null means the next fetch is the first page, which clears the adapter and
     * rebuilds the header cards; otherwise it holds updatedAt of the last product received and is
     * passed to the query.
     */
    private Date lastUpdatedAt;

    private int pageSize = 10;
    /**
     * loadNextPage proceeds only when both flags are false; loading blocks overlapping requests,
     * and canLoadMore being true also blocks, so a short page stops paging until the next refresh.
     */
    private boolean canLoadMore = true, loading = false;
    private List<OrderedModel> orderedList;
    private String contactOptions[] = new String[]{"拨打客服电话:", "QQ联系客服"};
    /**
     * Makes only the first onChanged call start the initial refresh.
     */
    private boolean initialRefreshDone = false;
    /**
     * Bumped on each refresh; every page request captures it, so a response arriving after a later
     * refresh is dropped.
     */
    private int pageGeneration = 0;

    public CommerceMainView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.module_ecommerce, this);
        // The cast means this view must be built with an Activity context; any other Context fails
        // with ClassCastException.
        BaseSwipeBackActivity.setupStatusBar((Activity) context, this);
        initViews();
        bindListeners();
    }

    private void initViews() {
        msgUnreadView = (TextView) findViewById(R.id.msg_unread);
        cartUnreadView = (TextView) findViewById(R.id.cart_unread);
        leftImage = (ImageView) findViewById(R.id.imgLeft);
        rightImage = (ImageView) findViewById(R.id.imgRight);
        cartImage = (ImageView) findViewById(R.id.cartImg);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.commerce_color));
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new MainAdapter();
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Fires when the final adapter item is fully on screen; loadNextPage's flags stop
                // repeat requests while one is in flight.
                if (layoutManager.findLastCompletelyVisibleItemPosition() == layoutManager.getItemCount() - 1) {
                    // During pull-to-refresh the query chain already ends in loadNextPage, so
                    // scrolling must not start a second page load.
                    if (!swipeRefresh.isRefreshing()) {
                        loadNextPage();
                    }
                }
            }
        });

        adapter.notifyDataSetChanged();
        searchLayout = findViewById(R.id.search_layout);
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    private void bindListeners() {
        swipeRefresh.setOnRefreshListener(this);
        searchLayout.setOnClickListener(this);
        leftImage.setOnClickListener(this);
        rightImage.setOnClickListener(this);
        cartImage.setOnClickListener(this);

        // Registers this view as CommerceManager's single static listener; onChanged updates the
        // cart badge and, the first time, starts loading.
        CommerceManager.setListener(this);
    }

    public void loadData() {
        // Each query below runs from the previous callback: banner products, then recommendations,
        // then categories, then the first product page.
        swipeRefresh.setRefreshing(true);
        CommerceManager.reset();
        CommerceQueryService.queryCommerces(5, getContext().getPackageName(), OrderStatus.commerceTypeKeys[2], null, new ListCallback() {
            @Override
            public void onResult(List objectList, AVException error) {
                // An error only shows the no-network view; the result is still stored and the
                // chain continues.
                if (error != null) {
                    findViewById(R.id.nowifi).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.nowifi).setVisibility(View.GONE);
                }
                commerceList = objectList;
                getRecommend();

            }
        });

    }

    /**
     * 获取推荐商品
     */
    public void getRecommend() {
        CommerceQueryService.queryCommerces(10, getContext().getPackageName(), OrderStatus.commerceTypeKeys[1], null, new ListCallback() {
            @Override
            public void onResult(List objectList, AVException error) {
                // The error is not checked; whatever list arrives is stored and the chain moves on
                // to categories.
                recommendList = objectList;
                getCommerceClass();
            }
        });
    }

    /**
     * 获取商品分类
     */
    public void getCommerceClass() {
        CommerceQueryService.queryClasses(getContext().getPackageName(), new ListCallback() {
            @Override
            public void onResult(List objectList, AVException error) {
                classList = objectList;
                // Clearing this flag lets the following loadNextPage pass its guard for the first
                // page.
                canLoadMore = false;
                loadNextPage();
            }
        });
    }

    /**
     * 获取商品列表
     */
    private void loadNextPage() {
        if (loading || canLoadMore) return;
        loading = true;

        // The footer spinner is shown only for later pages; the first page uses the
        // pull-to-refresh indicator.
        if (lastUpdatedAt != null)
            findViewById(R.id.loading).setVisibility(View.VISIBLE);
        final int generation = pageGeneration;
        CommerceQueryService.queryCommerces(pageSize, getContext().getPackageName(), null, lastUpdatedAt, new ListCallback() {
            @Override
            public void onResult(List objectList, AVException error) {
                if (generation != pageGeneration) return;
                swipeRefresh.setRefreshing(false);
                loading = false;
                // Blocks further paging by default; reopened below only when this response filled
                // a whole page.
                canLoadMore = true;
                findViewById(R.id.loading).setVisibility(View.GONE);

                // Both counts are read before any change; newCount is updated only when a list
                // arrived.
                int oldCount = adapter.getItemCount();
                int newCount = adapter.getItemCount();

                // First page: rebuild the header cards, skipping any list that is null or empty,
                // and refresh the order badge.
                if (lastUpdatedAt == null) {
                    adapter.clear();
                    if (commerceList != null && commerceList.size() > 0)
                        adapter.addItem(new AdvertiseItem(commerceList));
                    if (classList != null && classList.size() > 0)
                        adapter.addItem(new CategorySection(classList));
                    if (recommendList != null && recommendList.size() > 0)
                        adapter.addItem(new RecommendItem(recommendList));
                    loadOrderCount();
                }
                if (objectList != null) {
                    if (objectList.size() == pageSize)
                        canLoadMore = false;
                    // Products are shown two per row: a list of 5 gives (5+1)/2 = 3 pairs, (0,1),
                    // (2,3) and (4, null).
                    for (int i = 0; i < (objectList.size() + 1) / 2; i++) {
                        CommerceModel model0 = (CommerceModel) objectList.get(i * 2),
                                model1 = null;
                        if (objectList.size() > i * 2 + 1)
                            model1 = (CommerceModel) objectList.get(i * 2 + 1);
                        CommercePair pairItem = new CommercePair(model0, model1);
                        // lastUpdatedAt is still null only during the first iteration of a first
                        // page, so just the first pair gets the section title.
                        if (lastUpdatedAt == null)
                            pairItem.setTitle("热销精选");
                        // The cursor becomes the last product's updatedAt; because this runs
                        // inside the loop, an empty response leaves the cursor unchanged.
                        CommerceModel last = (CommerceModel) objectList.get(objectList.size() - 1);
                        lastUpdatedAt = last.updatedAt;
                        adapter.addItem(pairItem);
                    }
                    newCount = adapter.getItemCount();
                }

                // Growth is announced as an inserted range starting at the old count; otherwise
                // the whole list is redrawn.
                if (newCount > oldCount) {
                    adapter.notifyItemRangeInserted(oldCount, newCount - oldCount);// 插入新的item
                } else {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * 加载未完成订单数
     */
    private void loadOrderCount() {
        // The cart area is shown even when no user is logged in; only the order query needs a
        // user.
        findViewById(R.id.cart_layout).setVisibility(View.VISIBLE);
        if (AVUser.getCurrentUser() == null)
            return;
        OrderApi.queryActiveOrders(new ListCallback() {
            @Override
            public void onResult(List objectList, AVException error) {
                orderedList = objectList;
                // The badge shows the number of active orders and is hidden when there are none.
                if (objectList == null || objectList.size() <= 0)
                    msgUnreadView.setVisibility(View.INVISIBLE);
                else {
                    msgUnreadView.setVisibility(View.VISIBLE);
                    msgUnreadView.setText(objectList.size() + "");
                }
            }
        });
    }

    @Override
    public void onRefresh() {
        // Resets paging so the chain's final loadNextPage fetches a first page, and stale page
        // responses are ignored.
        lastUpdatedAt = null;
        pageGeneration++;
        loading = false;
        canLoadMore = false;
        loadData();
    }

    @Override
    public void onClick(View v) {
        if (v == searchLayout) {
            Intent intent = new Intent(getContext(), CommerceSearchActivity.class);
            getContext().startActivity(intent);
        } else if (v == cartImage) {
            CartMainActivity.start(v.getContext());
        } else if (v == rightImage) {
            // Orders open only for a logged-in user, at the tab computed from the cached active
            // orders.
            if (AVUser.getCurrentUser() != null)
                OrderMainActivity.start(getContext(), getOrderUnreadPosition());
            else
                ToastUtil.showShortToast("您还没有登录,无法查看订单,请先登录");
        } else if (v == leftImage) {
            // A logged-in user's ID is copied to the clipboard first, and opening customer service
            // waits 1500 ms so the toast can be read; otherwise it opens at once.
            long delay = 0;
            if (AVUser.getCurrentUser() != null) {
                ClipboardManager cmb = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setText("用户ID：" + AVUser.getCurrentUser().getObjectId());
                ToastUtil.showShortToast("用户ID已复制，正在打开QQ客服...");
                delay = 1500;
            }

            postDelayed(new Runnable() {
                @Override
                public void run() {
                    OrderCalculator.contactCustomerService(getContext());
                }
            }, delay);

        }
    }

    /**
     * 获取订单未读优先需要处理位置
     */
    private int getOrderUnreadPosition() {
        if (orderedList == null || orderedList.size() == 0){
            return 0;
        }

        // Opening orders counts as reading them, so the badge is hidden.
        msgUnreadView.setVisibility(GONE);
        // 6 is a sentinel meaning no order status matched any entry of buyerStatusLabels.
        int result = 6;
        // Finds the lowest label index that any order's status equals.
        for (int i = 0; i < orderedList.size(); i++) {
            for (int j = 0; j < OrderStatus.buyerStatusLabels.length; j++) {
                if ((orderedList.get(i).status).equals(OrderStatus.buyerStatusLabels[j])) {
                    if (result > j) {
                        result = j;
                    }
                }
            }
        }

        // Shifted by one so 0 means no match: a lowest match at index 0 returns 1, and no match
        // returns 0.
        result = result == 6 ? 0 : result + 1;
        // Cleared so later taps return 0 until a first-page load fetches the orders again.
        orderedList = null;
        return result;
    }

    @Override
    public void onChanged() {
        // Mirrors CartManager's count on the cart badge, hidden at zero.
        if (CartManager.getCount() == 0) cartUnreadView.setVisibility(GONE);
        else {
            cartUnreadView.setVisibility(VISIBLE);
            cartUnreadView.setText("" + CartManager.getCount());
        }
        // The first notification also triggers the initial data load.
        if (!initialRefreshDone) {
            initialRefreshDone = true;
            onRefresh();
        }
    }
}
