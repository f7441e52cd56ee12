package ch.ergon.easyapp;

/**
 * Operations the page layer can ask of the app shell: viewer visibility, back handling, downloads,
 * server selection and URL routing.
 */
public interface AppController {
    public void reload();
    public void hideContentViewer(String viewerId);
    public void showContentViewer(String viewerId);
    public void addContentViewer(String viewerId, int width, int height);
    public void removeContentViewer(String viewerId);
    public void registerBackHandler(final String callbackName);
    public void unregisterBackHandler();
    public void downloadDocument(String pdfUrl, String filename, String cookie);
    public void setServerUrl(String url);
    public void useDemoServerUrl();
    public void useStandardServerUrl();
    public void handleUrl(String url);
    public void openUrlInBrowser(String url);
}
