/*
 * Tests the shop home page and the two web-view screens it opens. The home page loads the shop
 * site into an X5WebView and offers a category panel, in-page links and search. Its WebViewClient
 * keeps listing pages inside the web view but hands item-detail links to FXingDetailActivity
 * through the f_xing_detail_url extra. The search-results screen follows the same rule and shows
 * its error view when loading fails.
 */
package com.quavatra.bill.module.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavatra.base.util.UiUtil;
import com.quavatra.base.view.WarpLinearLayout;
import com.quavatra.base.x6.X5WebView;
import com.quavatra.bill.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ShoppingActivityTest {

    @Test
    public void shopHomeOpensCategoriesLinksAndSearch() {
        ActivityController<ShoppingActivity> controller = Robolectric.buildActivity(ShoppingActivity.class).setup();
        ShoppingActivity activity = controller.get();
        X5WebView web = (X5WebView) activity.findViewById(R.id.webShop);
        // The home page loads the shop root as soon as the activity is set up.
        assertEquals("http://www.5xing.shop", shadowOf(web).getLastLoadedUrl());

        View panel = activity.findViewById(R.id.layoutCategory);
        // imgRight opens the category panel, which lists 10 categories; child 1 is 男装.
        activity.findViewById(R.id.imgRight).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        WarpLinearLayout categories = (WarpLinearLayout) activity.findViewById(R.id.layoutCategorys);
        assertEquals(10, categories.getChildCount());
        assertEquals("男装", ((TextView) categories.getChildAt(1)).getText());
        categories.getChildAt(1).performClick();
        // Picking a category hides the panel and opens the detail screen with that category's URL.
        assertEquals(View.GONE, panel.getVisibility());
        Intent category = shadowOf(activity).getNextStartedActivity();
        assertEquals(FXingDetailActivity.class.getName(), category.getComponent().getClassName());
        assertEquals("http://www.5xing.shop/index.php?r=index/cat&cid=9&u=YOUR_USER_ID", category.getStringExtra("f_xing_detail_url"));

        WebViewClient client = shadowOf(web).getWebViewClient();
        // Returning false keeps listing pages inside this web view, while true means the app
        // handles the detail link itself by starting the detail screen.
        assertFalse(client.shouldOverrideUrlLoading(web, "http://www.5xing.shop/index.php?r=index/wap"));
        String item = "http://www.5xing.shop/index.php?r=index/detail&id=5";
        assertTrue(client.shouldOverrideUrlLoading(web, item));
        assertEquals(item, shadowOf(activity).getNextStartedActivity().getStringExtra("f_xing_detail_url"));
        // back from the item: the same link opens it again
        controller.pause().windowFocusChanged(false).resume().windowFocusChanged(true);
        // After the pause and resume, the same item link must still start the detail screen.
        assertTrue(client.shouldOverrideUrlLoading(web, item));
        assertEquals(item, shadowOf(activity).getNextStartedActivity().getStringExtra("f_xing_detail_url"));

        activity.findViewById(R.id.tvSearch).performClick();
        // The search button opens the search screen rather than searching in place.
        assertEquals(ShopSearchActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void itemDetailAndSearchResults() {
        String item = "http://www.5xing.shop/index.php?r=index/detail&id=5";
        FXingDetailActivity detail = Robolectric.buildActivity(FXingDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FXingDetailActivity.class).putExtra("f_xing_detail_url", item))
                .setup().get();
        X5WebView web = (X5WebView) detail.findViewById(R.id.webShop);
        assertEquals(item, shadowOf(web).getLastLoadedUrl());
        // The detail web view is placed 55 dp below the top of its RelativeLayout.
        assertEquals(UiUtil.dpToPx(55), ((RelativeLayout.LayoutParams) web.getLayoutParams()).topMargin);

        String search = "http://www.5xing.shop/index.php?r=index/search&kw=雨伞";
        SearchDetailActivity results = Robolectric.buildActivity(SearchDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchDetailActivity.class).putExtra("search_detail_url", search))
                .setup().get();
        X5WebView resultWeb = (X5WebView) results.findViewById(R.id.webShop);
        assertEquals(search, shadowOf(resultWeb).getLastLoadedUrl());
        WebViewClient client = shadowOf(resultWeb).getWebViewClient();
        // Another page of the same search stays inside the results web view, while an item link
        // leaves it for the detail screen.
        assertFalse(client.shouldOverrideUrlLoading(resultWeb, search + "&page=2"));
        assertTrue(client.shouldOverrideUrlLoading(resultWeb, item));
        assertEquals(item, shadowOf(results).getNextStartedActivity().getStringExtra("f_xing_detail_url"));
        // A load error such as a timeout makes the error view visible.
        client.onReceivedError(resultWeb, WebViewClient.ERROR_TIMEOUT, "", search);
        assertEquals(View.VISIBLE, results.findViewById(R.id.detail_webview_error).getVisibility());
    }
}
