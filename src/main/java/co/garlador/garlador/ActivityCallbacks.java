package co.garlador.garlador;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Feeds the app's visibility to the session manager's dispatcher: START when the first activity
 * starts, STOP when the last one stops, PAUSE when an activity pauses.
 */
final class ActivityCallbacks implements Application.ActivityLifecycleCallbacks {
  private final SessionManager sessionManager;
  private int startedActivities;

  ActivityCallbacks(SessionManager sessionManager) {
    this.sessionManager = sessionManager;
  }

  @Override
  public void onActivityStarted(Activity activity) {
    if (startedActivities++ == 0) {
      sessionManager.handleState(RecordingEvents.State.START);
    }
  }

  @Override
  public void onActivityStopped(Activity activity) {
    if (startedActivities > 0 && --startedActivities == 0) {
      sessionManager.handleState(RecordingEvents.State.STOP);
    }
  }

  @Override
  public void onActivityPaused(Activity activity) {
    sessionManager.handleState(RecordingEvents.State.PAUSE);
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

  @Override
  public void onActivityResumed(Activity activity) {}

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

  @Override
  public void onActivityDestroyed(Activity activity) {}
}
