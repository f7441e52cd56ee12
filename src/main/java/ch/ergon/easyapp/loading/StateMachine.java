package ch.ergon.easyapp.loading;

/**
 * Tracks the loading of the main page, starting in {@link State#IDLE}, and hands each event to the
 * current state.
 */
public class StateMachine implements StateChanger {

    private final ActionHandler actionHandler;

    private State state = State.IDLE;

    public StateMachine(ActionHandler actionHandler) {
        this.actionHandler = actionHandler;
    }

    @Override
    public void setState(State state) {
        // Takes effect for the next event; the event being handled finishes in the old state.
        this.state = state;
    }

    public void started() {
        // The machine passes itself as the changer, so the current state decides the next one.
        state.started(actionHandler, this);
    }

    public void finished() {
        state.finished(actionHandler, this);
    }

    public void error(ErrorPayload payload) {
        state.error(actionHandler, this, payload);
    }
}
