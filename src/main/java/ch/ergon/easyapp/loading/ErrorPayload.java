package ch.ergon.easyapp.loading;

import android.webkit.WebView;

/**
 * A load error: the web view it happened in, its code and its description.
 */
public class ErrorPayload {

    private final WebView webView;
    private final int errorCode;
    private final String description;

    /**
     * Values are stored as given and nothing is checked, so the web view or description may be
     * null.
     */
    public ErrorPayload(WebView webView, int errorCode, String description) {
        this.webView = webView;
        this.errorCode = errorCode;
        this.description = description;
    }

    public WebView getWebView() {
        return webView;
    }

    /**
     * The code exactly as it was handed in; getDescription returns the matching text.
     */
    public int getErrorCode() {
        return errorCode;
    }

    public String getDescription() {
        return description;
    }
}
