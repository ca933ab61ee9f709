package co.garlador.garlador;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Turns the app's visible states into sessions. A session starts when the app comes to the
 * foreground and ends when it leaves; one that comes back after more than SESSION_TIMEOUT_MS is
 * a new session, announced by onSessionReset before onSessionStart.
 */
class SessionManager implements RecordingEvents.Listener {
  static final long SESSION_TIMEOUT_MS = 30 * 60 * 1000;

  private final Context context;
  private final StateDispatcher dispatcher;
  private final SharedPreferences preferences;
  private SessionListener listener;
  private String id;
  private long lastActiveTime;

  SessionManager(Context context, StateDispatcher dispatcher) {
    this.context = context;
    this.dispatcher = dispatcher;
    this.preferences = context.getSharedPreferences("co.garlador.session", Context.MODE_PRIVATE);
    dispatcher.setListener(this);
  }

  void setListener(SessionListener listener) {
    this.listener = listener;
  }

  Context getContext() {
    return context;
  }

  void handleState(RecordingEvents.State state) {
    dispatcher.handleState(new StateChange(state));
  }

  synchronized String getId() {
    if (id == null) {
      id = UUID.randomUUID().toString();
    }
    return id;
  }

  /**
   * True until the first session of this installation has been reset.
   */
  boolean isFirstSession() {
    return !preferences.getBoolean("garlador-first-session-done", false);
  }

  /**
   * Starts a new session id; the first session of the installation is over from here on.
   */
  synchronized void resetSession() {
    id = UUID.randomUUID().toString();
    preferences.edit().putBoolean("garlador-first-session-done", true).apply();
  }

  /**
   * Forgets the current session, so the next one gets a new id.
   */
  synchronized void clearSession() {
    id = null;
  }

  @Override
  public void start() {
    long now = System.currentTimeMillis();
    if (listener != null && lastActiveTime != 0 && now - lastActiveTime > SESSION_TIMEOUT_MS) {
      listener.onSessionReset();
    }
    lastActiveTime = now;
    if (listener != null) {
      listener.onSessionStart();
    }
  }

  @Override
  public void stop() {
    lastActiveTime = System.currentTimeMillis();
    if (listener != null) {
      listener.onSessionEnd();
    }
  }

  @Override
  public void pause() {
    lastActiveTime = System.currentTimeMillis();
  }

  interface SessionListener {
    void onSessionStart();

    void onSessionEnd();

    void onSessionReset();
  }
}
