/*
 * Lets a State move the StateMachine that passed it in to another state.
 */
package ch.ergon.easyapp.loading;

public interface StateChanger {
    void setState(State state);
}
