/*
 * Bridges calls from page JavaScript to the AppController, with one public method per action the
 * page may trigger. Each method is marked @JavascriptInterface so the WebView exposes it to
 * scripts once this object is registered. Every call is forwarded directly to the controller, with
 * small adaptations only for the download cookie and the content viewer offsets. The calls arrive
 * on a thread owned by the WebView, not on the UI thread.
 */
package ch.ergon.easyapp;

import android.webkit.JavascriptInterface;

public class JavaScriptInterface {

    private final AppController appController;

    public JavaScriptInterface(AppController appController) {
        this.appController = appController;
    }

    /**
     * Only methods that carry this annotation can be reached from JavaScript.
     */
    @JavascriptInterface
    public void reload() {
        appController.reload();
    }

    @JavascriptInterface
    public void setServerUrl(String serverUrl) {
        appController.setServerUrl(serverUrl);
    }

    @JavascriptInterface
    public void registerBackHandler(String url) {
        appController.registerBackHandler(url);
    }

    @JavascriptInterface
    public void unregisterBackHandler() {
        appController.unregisterBackHandler();
    }

    @JavascriptInterface
    public void openUrlInBrowser(String url) {
        appController.openUrlInBrowser(url);
    }

    @JavascriptInterface
    public void handleUrl(String url) {
        appController.handleUrl(url);
    }

    /**
     * Overload for pages that send no cookie: it passes an empty string, so the controller always
     * receives a non-null cookie.
     */
    @JavascriptInterface
    public void downloadDocument(String downloadUrl, String fileExtension) {
        appController.downloadDocument(downloadUrl, fileExtension, "");
    }

    @JavascriptInterface
    public void downloadDocument(String downloadUrl, String fileExtension, String cookie) {
        appController.downloadDocument(downloadUrl, fileExtension, cookie);
    }

    /**
     * JavaScript passes the offsets as strings. Integer.parseInt throws NumberFormatException on
     * non-numeric text such as "12.5", and the viewer is then not added.
     */
    @JavascriptInterface
    public void addContentViewer(String url, String topRelative, String bottomRelative) {
        appController.addContentViewer(url, Integer.parseInt(topRelative), Integer.parseInt(bottomRelative));
    }

    @JavascriptInterface
    public void removeContentViewer(String url) {
        appController.removeContentViewer(url);
    }

    @JavascriptInterface
    public void showContentViewer(String url) {
        appController.showContentViewer(url);
    }

    @JavascriptInterface
    public void hideContentViewer(String url) {
        appController.hideContentViewer(url);
    }

    @JavascriptInterface
    public void useDemoServerUrl() {
        appController.useDemoServerUrl();
    }

    @JavascriptInterface
    public void useStandardServerUrl() {
        appController.useStandardServerUrl();
    }
}
