package co.garlador.garlador;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends the app's events to the API. Events that could not be sent come back through the failed
 * events handler and go again with the next flush.
 */
class EventManager implements ApiClient.FailedEventsHandler {
  private final ApiClient apiClient;
  private final List<OutgoingEvent> pendingEvents = new ArrayList<OutgoingEvent>();
  private DeviceInfo deviceInfo;
  private SessionInfo sessionInfo;

  /**
   * The credentials are not needed here: ApiClient signs every request with them.
   */
  EventManager(Context context, String id, String secret, ApiClient apiClient) {
    this.apiClient = apiClient;
    this.deviceInfo = DeviceInfo.create(context);
    this.sessionInfo = SessionInfo.create(context);
    apiClient.setFailedEventsHandler(this);
  }

  void setDeviceInfo(DeviceInfo deviceInfo) {
    this.deviceInfo = deviceInfo;
  }

  void setSessionInfo(SessionInfo sessionInfo) {
    this.sessionInfo = sessionInfo;
  }

  /**
   * Sends the event of the link together with any that are waiting.
   */
  void handleShareLink(ShareLink link) {
    String sessionId = link.data.sessionId != null
        ? link.data.sessionId
        : Garlador.getSessionManager().getId();
    synchronized (this) {
      pendingEvents.add(new OutgoingEvent(link, sessionId, deviceInfo, sessionInfo));
    }
    flushEvents();
  }

  void flushEvents() {
    List<OutgoingEvent> events;
    synchronized (this) {
      if (pendingEvents.isEmpty()) {
        return;
      }
      events = new ArrayList<OutgoingEvent>(pendingEvents);
      pendingEvents.clear();
    }
    apiClient.sendEvents(events);
  }

  @Override
  public synchronized void handle(List<OutgoingEvent> failedEvents) {
    pendingEvents.addAll(0, failedEvents);
  }
}
