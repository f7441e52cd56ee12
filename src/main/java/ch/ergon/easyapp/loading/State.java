/*
 * Defines the loading states as an enum, where each constant decides how to react to started,
 * finished and error events. Transitions go through the supplied StateChanger, and the error page
 * is requested from the ActionHandler. A typical sequence is: started moves IDLE to STARTED; error
 * moves it to ERROR and shows the page; finished in ERROR is ignored; and a new start returns to
 * STARTED.
 */
package ch.ergon.easyapp.loading;

import android.util.Log;

public enum State implements EventHandler {

    /**
     * Waiting for a load. An error here is only logged, because no load is in progress.
     */
    IDLE {
        public void started(final ActionHandler actionHandler, StateChanger stateChanger) {
            stateChanger.setState(STARTED);
        }

        public void finished(final ActionHandler actionHandler, StateChanger stateChanger) {
            // nothing to do
        }

        public void error(final ActionHandler actionHandler, StateChanger stateChanger, final ErrorPayload error) {
            Log.e(TAG, "error(" + error + ") called in state IDLE");
        }
    },

    /**
     * The state changes to ERROR before the page is requested, so events raised while the page is
     * shown already see ERROR.
     */
    STARTED {
        public void started(final ActionHandler actionHandler, StateChanger stateChanger) {
            Log.d(TAG, "started() called in state STARTED");
        }

        public void finished(final ActionHandler actionHandler, StateChanger stateChanger) {
            stateChanger.setState(IDLE);
        }

        public void error(final ActionHandler actionHandler, StateChanger stateChanger, final ErrorPayload error) {
            stateChanger.setState(ERROR);
            actionHandler.showErrorPage(error);
        }
    },

    /**
     * Further errors and finishes are ignored, so only the first failure of a load produces an
     * error page. A new load resets the state to STARTED.
     */
    ERROR {
        public void started(final ActionHandler actionHandler, StateChanger stateChanger) {
            stateChanger.setState(STARTED);
        }

        public void finished(final ActionHandler actionHandler, StateChanger stateChanger) {
            // nothing to do
        }

        public void error(final ActionHandler actionHandler, StateChanger stateChanger, final ErrorPayload error) {
            // nothing to do
        }
    };

    private static final String TAG = State.class.getSimpleName();

}
