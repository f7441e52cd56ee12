package ch.ergon.easyapp;

import android.webkit.JavascriptInterface;

public class JavaScriptInterface {

    private final AppController appController;

    public JavaScriptInterface(AppController appController) {
        this.appController = appController;
    }

    @JavascriptInterface
    public void reload() {
        appController.reload();
    }

    @JavascriptInterface
    public void setServerUrl(String serverUrl) {
        appController.setServerUrl(serverUrl);
    }

    @JavascriptInterface
    public void registerBackHandler(String handlerName) {
        appController.registerBackHandler(handlerName);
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

    @JavascriptInterface
    public void downloadDocument(String downloadUrl, String filename) {
        appController.downloadDocument(downloadUrl, filename, "");
    }

    @JavascriptInterface
    public void downloadDocument(String downloadUrl, String filename, String filenameSuffix) {
        appController.downloadDocument(downloadUrl, filename, filenameSuffix);
    }

    @JavascriptInterface
    public void addContentViewer(String id, String urlSuffix, String toolbarTitle) {
        appController.addContentViewer(id, Integer.parseInt(urlSuffix), Integer.parseInt(toolbarTitle));
    }

    @JavascriptInterface
    public void removeContentViewer(String id) {
        appController.removeContentViewer(id);
    }

    @JavascriptInterface
    public void showContentViewer(String id) {
        appController.showContentViewer(id);
    }

    @JavascriptInterface
    public void hideContentViewer(String id) {
        appController.hideContentViewer(id);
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
