/*
 * Checks that StateMachine passes an error to its listener only while a load is running, and only
 * the first error of that load. Errors before any start or after finished are dropped. The
 * listener appends to shown, so each step is checked by comparing that list.
 */
package ch.ergon.easyapp.loading;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StateMachineTest {

    private final List<ErrorPayload> shown = new ArrayList<>();
    private final StateMachine stateMachine = new StateMachine(shown::add);

    private final ErrorPayload first = new ErrorPayload(null, -2, "first");
    private final ErrorPayload second = new ErrorPayload(null, -6, "second");

    @Test
    public void onlyAnErrorWhileStartedShowsTheErrorPage() {
        stateMachine.error(first);
        stateMachine.finished();
        stateMachine.error(first);
        assertEquals(0, shown.size());

        stateMachine.started();
        stateMachine.started();
        // Two started calls in a row still let only the earlier of the two errors through.
        stateMachine.error(first);
        stateMachine.error(second);
        stateMachine.finished();
        stateMachine.error(second);
        assertEquals(List.of(first), shown);

        // A load that finishes without error leaves a later error unshown.
        stateMachine.started();
        stateMachine.finished();
        stateMachine.error(second);
        assertEquals(List.of(first), shown);

        stateMachine.started();
        stateMachine.error(second);
        assertEquals(List.of(first, second), shown);
    }
}
