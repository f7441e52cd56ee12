package ch.ergon.easyapp;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.Collections;
import java.util.Map;

/**
 * A main frame GET request for a URL, as the web view hands it to its client.
 */
class FakeRequest implements WebResourceRequest {

    private final String url;

    /**
     * Only the URL varies; every request is a main-frame GET with no gesture, redirect or headers.
     */
    FakeRequest(String url) {
        this.url = url;
    }

    public Uri getUrl() { return Uri.parse(url); }
    public boolean isForMainFrame() { return true; }
    public boolean isRedirect() { return false; }
    public boolean hasGesture() { return false; }
    public String getMethod() { return "GET"; }
    public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
}
