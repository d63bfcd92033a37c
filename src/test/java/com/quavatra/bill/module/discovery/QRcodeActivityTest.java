/*
 * Drives QRcodeActivity's page through a simulated host-lookup error, the refresh button and the
 * share menu. The error is raised by calling the WebViewClient that Robolectric's shadow recorded.
 * The share image is written in the background, so its file is polled for.
 */
package com.quavatra.bill.module.discovery;

import static com.quavatra.bill.module.discovery.DiscoveryMainViewTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.quavatra.base.util.AppConfig;
import com.quavatra.base.x6.X5WebView;
import com.quavatra.bill.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class QRcodeActivityTest {

    @Test
    public void pageRetriesAfterAnErrorAndSharesTheCode() throws Exception {
        QRcodeActivity activity = Robolectric.buildActivity(QRcodeActivity.class).setup().get();
        X5WebView web = (X5WebView) activity.findViewById(R.id.x5WebView);
        assertEquals("美日签", ((TextView) activity.findViewById(R.id.tvTitle)).getText());
        String url = "https://www.sample.example/daily/daily.html";
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "", url);
        View error = activity.findViewById(R.id.detail_webview_error);
        assertEquals(View.VISIBLE, error.getVisibility());
        // Loads another page first, so the check after refresh proves that the page URL was loaded
        // again and is not left over from the first load.
        web.loadUrl("about:blank");
        activity.findViewById(R.id.detail_error_refresh).performClick();
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        activity.findViewById(R.id.imgMenu).performClick();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        final File saved = new File(AppConfig.rDeviceId + "share_img/share_img00000000.png");
        // Polls until the share image file exists, and the next check then requires it to be
        // non-empty.
        waitFor(() -> saved.exists());
        assertTrue(saved.length() > 0);
    }
}
