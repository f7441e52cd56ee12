package ch.ergon.easyapp.loading;

/**
 * What the loading states can make the app do.
 */
public interface ActionHandler {
    /**
     * Receives the failed load's web view, error code and description so they can be shown.
     */
    void showErrorPage(ErrorPayload payload);
}
