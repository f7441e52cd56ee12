/*
 * Declares the operations a controller of the app offers by URL: reloading, adding, showing,
 * hiding and removing content viewers, back handling, document download, server URL switching and
 * opening URLs in the app or a browser.
 */
package ch.ergon.easyapp;

public interface AppController {
    public void reload();
    public void hideContentViewer(String url);
    public void showContentViewer(String url);
    public void addContentViewer(String url, int topRelative, int bottomRelative);
    public void removeContentViewer(String url);
    public void registerBackHandler(final String url);
    public void unregisterBackHandler();
    public void downloadDocument(String url, String fileExtension, String cookie);
    public void setServerUrl(String url);
    public void useDemoServerUrl();
    public void useStandardServerUrl();
    public void handleUrl(String url);
    public void openUrlInBrowser(String url);
}
