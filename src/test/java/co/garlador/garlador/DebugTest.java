/*
 * Checks the Logger and debug reporting: debug lines reach the Android log only while debug is on,
 * the kept lines are capped at the newest 200, and submitting debug data posts the text with those
 * lines to /issues only once when called twice in quick succession.
 */
package co.garlador.garlador;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static co.garlador.garlador.TestSupport.appToken;
import static co.garlador.garlador.TestSupport.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DebugTest {
  private final MockWebServer api = new MockWebServer();

  @Before
  public void setUp() throws Exception {
    api.start();
    TestSupport.reset(api);
  }

  @After
  public void tearDown() throws Exception {
    // Logger's debug switch is static, so it is turned off here to keep it from carrying into the
    // next test.
    Garlador.setDebug(false);
    api.shutdown();
  }

  @Test
  public void debugLinesReachTheAndroidLogOnlyWhileDebugIsOn() {
    Garlador.setDebug(false);
    // Still kept in the ring buffer, but not printed, since debug is off.
    Logger.debug("hidden %d", 1);
    Logger.info("shown %d", 2);
    Garlador.setDebug(true);
    Logger.debug("shown %d", 3);

    List<String> messages = new ArrayList<String>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Garlador")) {
      messages.add(item.type + " " + item.msg);
    }
    // Only the message reaches the Android log; the timestamp, priority letter and package prefix
    // go only into the kept line.
    assertEquals("[" + Log.INFO + " shown 2, " + Log.DEBUG + " shown 3]", messages.toString());
  }

  @Test
  public void theDebugDataKeepsTheLatestLines() {
    for (int i = 0; i < 250; i++) {
      Logger.info("line %d", i);
    }

    List<String> lines = new ArrayList<String>();
    for (String line : Logger.getDebugData()) {
      lines.add(line);
    }
    assertEquals(200, lines.size());
    // The check uses endsWith because kept lines begin with a timestamp and priority letter.
    assertTrue(lines.get(0), lines.get(0).endsWith(" line 50"));
    assertTrue(lines.get(199), lines.get(199).endsWith(" line 249"));
  }

  @Test
  public void submitDebugDataPostsTheTextAndLinesOnceIn30Seconds() throws Exception {
    Garlador.start(RuntimeEnvironment.getApplication(), appToken("myapp"));
    Logger.info("something happened");
    // Only one response is queued, since the second submit must not post.
    api.enqueue(json("{}"));

    Garlador.submitDebugData("it broke");
    // Sent right after the first, so it must produce no request.
    Garlador.submitDebugData("again");

    // The post happens off the test thread, so the test waits up to five seconds for it.
    RecordedRequest request = api.takeRequest(5, TimeUnit.SECONDS);
    assertEquals("/issues", request.getPath());
    JsonObject body = new Gson().fromJson(request.getBody().readUtf8(), JsonObject.class);
    assertEquals("it broke", body.get("text").getAsString());
    JsonArray data = body.getAsJsonArray("data");
    // The newest kept line comes last, because the data lists lines oldest first.
    assertTrue(data.get(data.size() - 1).getAsString().endsWith(" something happened"));
    // Lets the API client's handler finish its queued work before the count, so a second post
    // would show up.
    TestSupport.idle(TestSupport.get(Garlador.class, TestSupport.instance(), "apiClient"),
        "handler");
    assertEquals(1, api.getRequestCount());
  }
}
