/*
 * Feeds WebViewClient callbacks, in orders a real load produces, to the client the app set on its
 * web view, and checks when loadDataWithBaseURL puts up a local error page. Errors count only for
 * main-frame requests of a remote page between its start and finish. While the error page is up,
 * further errors and the error page's own load change nothing, and after a page has finished,
 * errors are ignored again.
 */
package ch.ergon.easyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * Page loading through the WebViewHandler that the started app set on its web view.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewHandlerTest {

    private static final String PAGE = "http://localhost:8080/";

    private FullscreenActivity activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        webView = activity.webView;
        client = shadowOf(webView).getWebViewClient();
    }

    @Test
    public void networkErrorAfterPageStartShowsErrorPageUntilNextPageLoads() {
        // Starting a remote page takes the loading state machine out of IDLE, so the next
        // main-frame error shows the error page.
        client.onPageStarted(webView, PAGE, null);
        client.onReceivedError(webView, request(PAGE), error(WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED"));

        ShadowWebView.LoadDataWithBaseURL errorPage = shadowOf(webView).getLastLoadDataWithBaseURL();
        assertEquals("file:///android_asset/", errorPage.baseUrl);
        // The page text pairs the error code with a localized message chosen for this error.
        assertTrue(errorPage.data.contains(WebViewClient.ERROR_CONNECT + ": " + activity.getString(R.string.err_connection_refused)));

        // Errors during the error page's own load leave it in place, as the same object is still
        // the last one loaded.
        client.onReceivedError(webView, request(PAGE), error(WebViewClient.ERROR_TIMEOUT, "net::ERR_CONNECTION_TIMED_OUT"));
        client.onPageStarted(webView, "file:///android_asset/", null);
        client.onPageFinished(webView, "file:///android_asset/");
        client.onReceivedHttpError(webView, request(PAGE), response(500));
        assertSame(errorPage, shadowOf(webView).getLastLoadDataWithBaseURL());

        // Once a page has finished, a later HTTP error is no longer shown.
        client.onPageStarted(webView, PAGE, null);
        client.onPageFinished(webView, PAGE);
        client.onReceivedHttpError(webView, request(PAGE), response(500));
        assertSame(errorPage, shadowOf(webView).getLastLoadDataWithBaseURL());
    }

    @Test
    public void httpErrorShowsErrorPageWithStatusAndReason() {
        // For 503 the text is "503: " then the err_unknown_error string, then the response's
        // reason phrase.
        client.onPageStarted(webView, PAGE, null);
        client.onReceivedHttpError(webView, request(PAGE), response(503));

        String html = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("503: " + activity.getString(R.string.err_unknown_error) + ": Reason 503"));
    }

    @Test
    public void faviconNotFoundAndLogoutUnauthorizedAreIgnored() {
        client.onPageStarted(webView, PAGE, null);
        client.onReceivedHttpError(webView, request(PAGE + "favicon.ico"), response(404));
        client.onReceivedHttpError(webView, request(PAGE + "logout"), response(401));
        assertNull(shadowOf(webView).getLastLoadDataWithBaseURL());

        client.onReceivedHttpError(webView, request(PAGE + "login"), response(401));
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("401: "));
    }

    /**
     * Sub-resource failures, whether network or HTTP, never replace the page that is loading.
     */
    @Test
    public void failingSubResourcesKeepThePage() {
        client.onPageStarted(webView, PAGE, null);
        client.onReceivedError(webView, subResource(PAGE + "script.js"), error(WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED"));
        client.onReceivedHttpError(webView, subResource(PAGE + "logo.png"), response(500));
        assertNull(shadowOf(webView).getLastLoadDataWithBaseURL());
    }

    @Test
    public void errorWhileIdleOrOnLocalPageIsOnlyLogged() {
        client.onReceivedError(webView, request(PAGE), error(WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED"));
        client.onPageStarted(webView, "file:///android_asset/error.html", null);
        client.onReceivedError(webView, request(PAGE), error(WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED"));
        assertNull(shadowOf(webView).getLastLoadDataWithBaseURL());
    }

    private static WebResourceRequest request(String url) {
        return new FakeRequest(url);
    }

    private static WebResourceRequest subResource(String url) {
        // Overrides only the main-frame flag, keeping the rest of FakeRequest.
        return new FakeRequest(url) {
            public boolean isForMainFrame() { return false; }
        };
    }

    private static WebResourceError error(final int code, final String description) {
        return new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return description; }
        };
    }

    private static WebResourceResponse response(int status) {
        // A reason phrase of "Reason <status>" makes it easy to find in the error text.
        return new WebResourceResponse("text/html", "UTF-8", status, "Reason " + status, null, null);
    }
}
