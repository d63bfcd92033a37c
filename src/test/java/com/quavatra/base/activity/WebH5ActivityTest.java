/*
 * Exercises the in-app web page screen: the title and url extras, the user-agent suffix, going
 * back through web history, the progress bar, the error panel with retry, and pay links handed to
 * the system. One activity is built from the extras. The test then drives the web view through its
 * shadow and calls its chrome and view clients directly, as the web engine would.
 */
package com.quavatra.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quavatra.base.R;
import com.quavatra.base.x6.X5WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebH5ActivityTest {

    @Test
    public void pageWithTitleProgressErrorRetryHistoryAndPayLinks() {
        String url = "http://web.beta-host.example/fuli.html";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebH5Activity.class)
                .putExtra("title", "福利社").putExtra("url", url);
        WebH5Activity activity = Robolectric.buildActivity(WebH5Activity.class, intent).setup().get();
        X5WebView web = (X5WebView) activity.findViewById(R.id.x5StarsDetailwebView);
        assertEquals("福利社", ((TextView) activity.findViewById(R.id.tvTitle)).getText());
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // The user agent must end with " quavatra", with the space separating it from the default
        // string.
        assertTrue(web.getSettings().getUserAgentString().endsWith(" quavatra"));

        // a link followed inside the page; back returns through the history
        shadowOf(web).pushEntryToHistory(url);
        // With two history entries the view can go back, so back is consumed (true) and goBack
        // runs once instead of the screen finishing.
        shadowOf(web).pushEntryToHistory("http://web.beta-host.example/detail.html");
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        ProgressBar progress = (ProgressBar) activity.findViewById(R.id.progressBar);
        // Below 100 the bar is visible and shows the value, here 40; at 100 it becomes INVISIBLE
        // and keeps its space.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(40, progress.getProgress());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.INVISIBLE, progress.getVisibility());

        WebViewClient client = shadowOf(web).getWebViewClient();
        // A connect error hides the web view as GONE and shows the error panel.
        client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "", url);
        View error = activity.findViewById(R.id.detail_webview_error);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.GONE, web.getVisibility());
        // Loading about:blank first changes the last loaded url, so the check below proves that
        // retry reloads the page's own url.
        web.loadUrl("about:blank");
        activity.findViewById(R.id.detail_error_refresh).performClick();
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        // pay links go to the system
        String pay = "weixin://wap/pay?prepayid=1";
        // The weixin scheme is not loaded in the page: the client returns true and starts an
        // ACTION_VIEW intent carrying the same link as its data.
        assertTrue(client.shouldOverrideUrlLoading(web, pay));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(pay, view.getDataString());
    }
}
