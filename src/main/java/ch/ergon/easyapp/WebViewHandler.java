/*
 * Drives page loading for the WebView and shows a local error page when a main-frame load fails.
 * Page start, finish and error callbacks are fed into a StateMachine, which calls back into
 * showErrorPage. Pages under the Android asset base URL do not feed the machine, because the error
 * page itself is loaded under that base. Error descriptions pass through ErrorTransformer before
 * they are displayed.
 */
package ch.ergon.easyapp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import ch.ergon.easyapp.loading.ActionHandler;
import ch.ergon.easyapp.loading.ErrorPayload;
import ch.ergon.easyapp.loading.StateMachine;
import ch.ergon.easyapp.util.ErrorTransformer;

import java.io.IOException;
import java.io.InputStream;

public class WebViewHandler extends WebViewClient implements ActionHandler {

    private static final String TAG = "WebViewHandler";

    private static final String ANDROID_ASSET_BASE_URL = "file:///android_asset/";

    private final Activity activity;

    private final ErrorTransformer errorTransformer;

    /**
     * The machine receives this object as its ActionHandler, so state transitions can call
     * showErrorPage here.
     */
    private final StateMachine stateMachine = new StateMachine(this);

    public WebViewHandler(Activity activity) {
        this.activity = activity;
        this.errorTransformer = new ErrorTransformer(activity);
    }

    /**
     * Older callback form. Unlike the newer overload, it does not check the frame, so every
     * failure it reports is sent to the machine.
     */
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        Log.e(TAG, "error: " + failingUrl + " " + errorCode);
        stateMachine.error(new ErrorPayload(view, errorCode, errorTransformer.transform(description)));
    }

    /**
     * Available on API 23 and above. Only main-frame failures reach the machine, so a broken
     * subresource such as an image leaves the page as it is.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void onReceivedError(WebView view, WebResourceRequest request,
                                @NonNull WebResourceError error) {
        super.onReceivedError(view, request, error);
        Log.e(TAG, "error: " + request.getUrl().toString() + " " + error.getErrorCode());
        if (!request.isForMainFrame()) {
            return;
        }
        stateMachine.error(new ErrorPayload(view, error.getErrorCode(), errorTransformer.transform(error.getDescription().toString())));
    }

    /**
     * HTTP status errors go through the same machine. Subframe requests and the whitelisted cases
     * are dropped before logging.
     */
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        if(!request.isForMainFrame() || ignoreHttpError(errorResponse.getStatusCode(), request.getUrl().toString())) {
            return;
        }
        Log.e(TAG, "http error: " + request.getUrl().toString() + " " + errorResponse.getStatusCode());
        stateMachine.error(new ErrorPayload(view, errorResponse.getStatusCode(), errorTransformer.transform(errorResponse.getReasonPhrase())));
    }

    /**
     * Examples: a 404 on ".../favicon.ico" is ignored, and a 401 on ".../logout" is ignored. A 401
     * on ".../login" or a 404 on ".../page" is reported.
     */
    private boolean ignoreHttpError(int statusCode, String url) {
        Log.e(TAG, url + ": " + statusCode);
        if(404 == statusCode && url.contains("favicon")) {
            return true;
        }
        return 401 == statusCode && url.endsWith("logout");
    }


    /**
     * Asset URLs are skipped here and in onPageFinished, so loading the error page does not move
     * the machine out of ERROR.
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        if (isLocalUrl(url)) {
            return;
        }

        Log.e(TAG, "page started: " + url);
        stateMachine.started();
    }

    private boolean isLocalUrl(String url) {
        return url.startsWith(ANDROID_ASSET_BASE_URL);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        if (isLocalUrl(url)) {
            return;
        }

        Log.d(TAG, "page finished: " + url);
        stateMachine.finished();
    }

    /**
     * Reads the whole asset in a single read sized by available(), decoded with the platform
     * default charset. An IOException is logged, and the method returns "".
     */
    private String loadStringAsset(String assetName) {
        InputStream inputStream = null;

        try {
            inputStream = activity.getAssets().open(assetName);

            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            return buffer != null ? new String(buffer) : "";
        } catch (IOException ioException) {
            Log.e(WebController.TAG, "Exception: " + ioException.getMessage());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e(WebController.TAG, "Exception closing stream: " + e.getMessage());
                }
            }
        }
        return "";
    }

    /**
     * The error code is inserted with a trailing colon, so 404 becomes "404:". The description is
     * HTML-encoded before newlines become <br>, so the inserted tags are not escaped. If the asset
     * cannot be read, the template is "", and an empty page is loaded.
     */
    @Override
    public void showErrorPage(ErrorPayload payload) {
        String html = loadStringAsset(activity.getString(R.string.errorFile));
        html = html.replace("${ERROR_CODE}", payload.getErrorCode() + ":");
        html = html.replace("${ERROR_MESSAGE}", TextUtils.htmlEncode(payload.getDescription()).replaceAll("\n", "<br>"));
        payload.getWebView().loadDataWithBaseURL(ANDROID_ASSET_BASE_URL, html, "text/html; charset=UTF-8", "UTF-8", null);
    }

}
