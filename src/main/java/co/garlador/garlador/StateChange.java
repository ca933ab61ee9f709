/*
 * Wraps one visible state, as SessionManager.handleState passes it to the dispatcher.
 */
package co.garlador.garlador;

final class StateChange {
  private final RecordingEvents.State state;

  StateChange(RecordingEvents.State state) {
    this.state = state;
  }

  RecordingEvents.State getState() {
    return state;
  }
}
