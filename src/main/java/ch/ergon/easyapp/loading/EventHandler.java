package ch.ergon.easyapp.loading;

/**
 * The page loading events each {@link State} answers.
 */
public interface EventHandler {
    /**
     * Each event gets the state changer so that the current state can replace itself.
     */
    void started(ActionHandler actionHandler, StateChanger stateChanger);

    void finished(ActionHandler actionHandler, StateChanger stateChanger);

    void error(ActionHandler actionHandler, StateChanger stateChanger, ErrorPayload error);
}
