/*
 * Tests how the book screens route links. BookActivity, BookDetailActivity and ReadDetailActivity
 * each load the URL passed in their extra into an X5WebView, and their WebViewClient keeps some
 * links in the view and turns others into started activities or an ACTION_VIEW intent.
 * Robolectric's shadows supply the last loaded URL and the installed clients, whose callbacks are
 * invoked directly.
 */
package com.quavatra.bill.module.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.quavatra.base.util.AppHelper;
import com.quavatra.base.x6.X5WebView;
import com.quavatra.bill.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BookActivityTest {

    /**
     * Builds an intent for a screen with the URL under the extra key that screen reads, for
     * example url for BookActivity and read_detail_url for ReadDetailActivity.
     */
    private static Intent open(Class<?> screen, String key, String url) {
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra(key, url);
    }

    @Test
    public void novelHomeRoutesLinksAndShowsErrors() {
        String home = "http://novel.gamma-host.example/home";
        BookActivity activity = Robolectric.buildActivity(BookActivity.class, open(BookActivity.class, "url", home)).setup().get();
        X5WebView web = (X5WebView) activity.findViewById(R.id.x5StarsDetailwebView);
        assertEquals(home, shadowOf(web).getLastLoadedUrl());
        assertEquals("阅读吧", ((TextView) activity.findViewById(R.id.tvTitle)).getText());
        // The user agent must end in the word quavatra after a space.
        assertTrue(web.getSettings().getUserAgentString().endsWith(" quavatra"));

        WebViewClient client = shadowOf(web).getWebViewClient();
        ShadowActivity shadow = shadowOf(activity);
        // false keeps the link in the web view, as for this ranking page on the home host.
        assertFalse(client.shouldOverrideUrlLoading(web, home + "/ranking?type=1"));
        // A link to a foreign host is taken over and routed to BookLoginActivity.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://sj.qq.com/app"));
        assertEquals(BookLoginActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        // A /book/ path opens ReadDetailActivity with the full link as read_detail_url.
        assertTrue(client.shouldOverrideUrlLoading(web, home + "/book/42"));
        Intent read = shadow.getNextStartedActivity();
        assertEquals(ReadDetailActivity.class.getName(), read.getComponent().getClassName());
        assertEquals(home + "/book/42", read.getStringExtra("read_detail_url"));
        // An /author/ path opens BookDetailActivity for a result, with request code 1001.
        assertTrue(client.shouldOverrideUrlLoading(web, home + "/author/7"));
        ShadowActivity.IntentForResult detail = shadow.getNextStartedActivityForResult();
        assertEquals(BookDetailActivity.class.getName(), detail.intent.getComponent().getClassName());
        assertEquals(1001, detail.requestCode);

        // At 100 percent progress, the chrome client stores a non-empty value with the page URL as
        // its key.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertTrue(AppHelper.getString(home).length() > 0); // last full load, for the cache

        // A load error shows the error layout; refresh hides it and makes the web view visible
        // again.
        client.onReceivedError(web, WebViewClient.ERROR_TIMEOUT, "", home);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.detail_webview_error).getVisibility());
        activity.findViewById(R.id.detail_error_refresh).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.detail_webview_error).getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    @Test
    public void bookDetailAndChapterPages() {
        String book = "http://nsrl.gungunbook.com/index.php/Book/Info/id/3";
        BookDetailActivity detail = Robolectric.buildActivity(BookDetailActivity.class,
                open(BookDetailActivity.class, "book_detail_url", book)).setup().get();
        X5WebView web = (X5WebView) detail.findViewById(R.id.x5WebView);
        assertEquals(book, shadowOf(web).getLastLoadedUrl());
        // The title keeps the part before the dash, so 三体-小说频道 shows 三体.
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "三体-小说频道");
        assertEquals("三体", ((TextView) detail.findViewById(R.id.tvTitle)).getText());
        WebViewClient client = shadowOf(web).getWebViewClient();
        String chapter = "http://nsrl.gungunbook.com/index.php/Book/Read/cid/9";
        assertTrue(client.shouldOverrideUrlLoading(web, chapter));
        assertEquals(chapter, shadowOf(detail).getNextStartedActivity().getStringExtra("read_detail_url"));
        String pay = "http://nsrl.gungunbook.com/index.php/Alipay/Index";
        // Payment links are handed to the system as an ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(web, pay));
        assertEquals(Intent.ACTION_VIEW, shadowOf(detail).getNextStartedActivity().getAction());
        // no payment app installed: the link is dropped, the screen stays
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, pay));

        ReadDetailActivity read = Robolectric.buildActivity(ReadDetailActivity.class,
                open(ReadDetailActivity.class, "read_detail_url", chapter)).setup().get();
        X5WebView readWeb = (X5WebView) read.findViewById(R.id.x5WebView);
        assertEquals(chapter, shadowOf(readWeb).getLastLoadedUrl());
        WebViewClient readClient = shadowOf(readWeb).getWebViewClient();
        // Next-page links stay in the reader, but payment and login links are taken over.
        assertFalse(readClient.shouldOverrideUrlLoading(readWeb, chapter + "/next"));
        assertTrue(readClient.shouldOverrideUrlLoading(readWeb, pay));
        // the partner's login page needs the app's login first
        assertTrue(readClient.shouldOverrideUrlLoading(readWeb, "http://nsrl.gungunbook.com/index.php/Index/Login"));
    }
}
