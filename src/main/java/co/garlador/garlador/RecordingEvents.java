package co.garlador.garlador;

/**
 * The app's visible states as the StateDispatcher hands them on.
 */
final class RecordingEvents {
  private RecordingEvents() {}

  enum State {
    START, STOP, PAUSE
  }

  interface Listener {
    void start();

    void stop();

    void pause();
  }
}
