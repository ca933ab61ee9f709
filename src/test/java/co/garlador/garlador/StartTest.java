/*
 * Tests starting the SDK, session events, deep links, event retries, identity and the
 * StateDispatcher against a MockWebServer. Each test starts the server and resets the SDK to point
 * at it, then enqueues answers that the server hands out in request order. Requests are read back
 * with takeRequest, and the events listener collects whatever the SDK delivers. Background results
 * are awaited through TestSupport polling rather than assumed to be immediate.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static co.garlador.garlador.TestSupport.appToken;
import static co.garlador.garlador.TestSupport.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  private final MockWebServer api = new MockWebServer();
  /**
   * Synchronized because the SDK delivers events from other threads while the test reads them.
   */
  private final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());
  private final Garlador.OnEventsReceivedListener listener =
      new Garlador.OnEventsReceivedListener() {
        @Override
        public void onEventsReceived(List<Event> received) {
          events.addAll(received);
        }
      };
  private Application app;

  @Before
  public void setUp() throws Exception {
    api.start();
    TestSupport.reset(api);
    app = RuntimeEnvironment.getApplication();
  }

  @After
  public void tearDown() throws Exception {
    api.shutdown();
  }

  @Test
  public void sessionStartSendsAnEventAndTheAnswerReachesItsPlaces() throws Exception {
    Garlador.start(app, appToken("myapp"), listener);
    Garlador first = TestSupport.instance();
    // A second start, even with another token, keeps the first instance.
    Garlador.start(app, appToken("other"));
    assertSame(first, TestSupport.instance());
    final List<String> userIds = new ArrayList<String>();
    Garlador.setOnUserIdReceivedListener(new Garlador.OnUserIdReceivedListener() {
      @Override
      public void onUserIdReceived(String userId) {
        userIds.add(userId);
      }
    });
    // This answer to the session event carries the user id, the sharing path and one event for the
    // listener.
    api.enqueue(json("{\"referralCode\":\"abcdefgh\",\"token\":\"path1\",\"events\":[{\"type\":"
        + "\"sentShareOpened\",\"data\":{\"url\":\"/x\",\"senderUserId\":\"abcdefgh\"},"
        + "\"isFirstSession\":false,\"createdAt\":\"2026-12-16T10:00:00.000Z\"}]}"));

    // Bringing an activity up starts the session, which sends the /events request.
    Robolectric.buildActivity(Activity.class).setup();

    RecordedRequest request = api.takeRequest(5, TimeUnit.SECONDS);
    assertEquals("/events", request.getPath());
    String body = request.getBody().readUtf8();
    assertTrue(body, body.contains("\"type\":\"session\"") && body.contains("\"firstSession\":true"));
    // The header uses basic credentials built from the client id and secret that appToken encodes.
    assertEquals(Credentials.basic(TestSupport.CLIENT_ID, TestSupport.CLIENT_SECRET),
        request.getHeader("Authorization"));
    TestSupport.await(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return !events.isEmpty();
      }
    });
    assertEquals(EventType.SENT_SHARE_OPENED, events.get(0).type);
    assertEquals("abcdefgh", events.get(0).getSenderUserId());
    TestSupport.await(new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        return "path1".equals(TestSupport.instance().getSharingUrlPath());
      }
    });
    // The user id listener is called exactly once, with the id from the answer.
    assertEquals(Collections.singletonList("abcdefgh"), userIds);
    assertEquals("abcdefgh", Garlador.getReferralStore().newReferralCode().getUserId());
  }

  @Test
  public void sessionEndPausesTheRecording() throws Exception {
    Garlador.start(app, appToken("myapp"));
    api.enqueue(json("{}"));
    ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
    View view = new View(app);
    Garlador.startRecording(view);
    // A recording with no captured frame is not saved yet.
    assertFalse(new ImageStore(app).exists("default"));

    // Pausing and stopping the activity ends the session, which pauses the recording and saves it,
    // off the test thread.
    activity.pause().stop();

    TestSupport.await(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return new ImageStore(app).exists("default");
      }
    });
  }

  @Test
  public void deepLinkBeforeStartIsReplayedWithoutItsReferralCode() throws Exception {
    // A null link returns false; a link handled before start also returns false but is held and
    // replayed when start runs.
    assertFalse(Garlador.handleDeepLink(null));
    assertFalse(Garlador.handleDeepLink(Uri.parse("myapp://game/level?_m=abcdefgh12&x=2")));
    api.enqueue(json("{}"));

    Garlador.start(app, appToken("myapp"), listener);

    // Checked right after start with no wait, because the replayed event is delivered during start
    // itself.
    assertEquals(1, events.size());
    Event event = events.get(0);
    assertEquals(EventType.LINK_CLICKED, event.type);
    // The URL keeps only the path and the other parameters: "game" and _m are dropped, leaving
    // /level?x=2.
    assertEquals("/level?x=2", event.getUrl());
    // The code abcdefgh12 splits into the user id abcdefgh and the share id 12.
    assertEquals("abcdefgh", event.getReferralCode().getUserId());
    assertEquals("12", event.getReferralCode().getShareId());
    assertTrue(event.isFirstSession());
    String body = api.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8();
    assertTrue(body, body.contains("\"type\":\"link\"")
        && body.contains("\"referralCode\":\"abcdefgh12\""));

    // An https link's first segment is the sharing path.
    assertTrue(Garlador.handleDeepLink(
        Uri.parse("https://go.garlador.example/path1/level?x=a%26b&_m=abcdefgh12")));
    assertEquals("/level?x=a%26b", events.get(1).getUrl());
    assertTrue(Garlador.handleDeepLink(Uri.parse("https://go.garlador.example?x=1")));
    // A link with no path gives "/" plus its query.
    assertEquals("/?x=1", events.get(2).getUrl());
  }

  @Test
  public void failedEventsAreSentAgainWithTheNextFlush() throws Exception {
    // The first send fails with 500 and the retry gets an answer.
    api.enqueue(new MockResponse().setResponseCode(500));
    api.enqueue(json("{}"));
    Garlador.start(app, appToken("myapp"));
    Garlador.handleDeepLink(Uri.parse("myapp://game/level"));
    assertTrue(api.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8().contains("\"link\""));
    // Idling the API client's handler makes the failed send finish before the session reset.
    TestSupport.idle(TestSupport.get(Garlador.class, TestSupport.instance(), "apiClient"),
        "handler");

    // The reset flushes again, so the failed link event is sent once more.
    TestSupport.instance().onSessionReset();

    String body = api.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8();
    assertTrue(body, body.contains("\"type\":\"link\""));
  }

  @Test
  public void resetIdentityGivesTheNextStartANewIdentity() throws Exception {
    String first = identityOfNextStart();
    TestSupport.reset(api);
    // The identity survives a reset of the SDK until resetIdentity is called.
    assertEquals(first, identityOfNextStart());
    TestSupport.reset(api);

    Garlador.resetIdentity();

    assertNotEquals(first, identityOfNextStart());
  }

  /**
   * Enqueues an answer, starts the SDK and handles a deep link to force a request, then returns
   * that request's identity header.
   */
  private String identityOfNextStart() throws Exception {
    api.enqueue(json("{}"));
    Garlador.start(app, appToken("myapp"));
    Garlador.handleDeepLink(Uri.parse("myapp://game"));
    return api.takeRequest(5, TimeUnit.SECONDS).getHeader("X-Garlador-Identity");
  }

  @Test
  public void stateDispatcherStopWaitsAndAStartCancelsIt() throws Exception {
    final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    StateDispatcher dispatcher = new StateDispatcher(Executors.newSingleThreadScheduledExecutor());
    dispatcher.setListener(new RecordingEvents.Listener() {
      @Override
      public void start() {
        calls.add("start");
      }

      @Override
      public void stop() {
        calls.add("stop");
      }

      @Override
      public void pause() {
        calls.add("pause");
      }
    });

    // A START that follows a pending STOP cancels it, and neither call is reported within 300 ms.
    dispatcher.handleState(new StateChange(RecordingEvents.State.STOP));
    dispatcher.handleState(new StateChange(RecordingEvents.State.START));
    Thread.sleep(300);
    assertEquals(Collections.emptyList(), calls);

    // A STOP with no START behind it is delivered after its delay.
    dispatcher.handleState(new StateChange(RecordingEvents.State.STOP));
    awaitCalls(calls, 1);
    // START and PAUSE then reach the listener in the order they were handled.
    dispatcher.handleState(new StateChange(RecordingEvents.State.START));
    dispatcher.handleState(new StateChange(RecordingEvents.State.PAUSE));
    awaitCalls(calls, 3);
    assertEquals(java.util.Arrays.asList("stop", "start", "pause"), calls);
  }

  /**
   * Waits for exactly this many calls, failing after the TestSupport timeout.
   */
  private static void awaitCalls(final List<String> calls, final int count) throws Exception {
    TestSupport.await(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return calls.size() == count;
      }
    });
  }
}
