package im.delight.android.webview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Stand-in for the AdvancedWebView library, which no registry here serves: a WebView with only the
 * members this app calls. It routes the page's file chooser requests to {@link #openFileInput}
 * while the chrome client that the app sets keeps receiving the page's console messages.
 */
public class AdvancedWebView extends WebView {

    public AdvancedWebView(Context context) {
        super(context);
    }

    @Override
    public void setWebChromeClient(final WebChromeClient client) {
        super.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                openFileInput(null, filePathCallback,
                        fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
                return true;
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                return client.onConsoleMessage(consoleMessage);
            }
        });
    }

    /**
     * Answers a file request of the page; this stand-in has no chooser of its own, so unless a
     * subclass handles the request the page gets no file.
     */
    protected void openFileInput(ValueCallback<Uri> fileUploadCallbackFirst,
                                 ValueCallback<Uri[]> fileUploadCallbackSecond,
                                 boolean allowMultiple) {
        // This stub answers every file request with null; the library opens a file chooser and
        // returns the picked files.
        fileUploadCallbackSecond.onReceiveValue(null);
    }

    /**
     * Results of activities this web view started; the stand-in starts none.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }
}
