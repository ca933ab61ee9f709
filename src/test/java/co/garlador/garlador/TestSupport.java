package co.garlador.garlador;

import android.os.Handler;
import android.util.Base64;

import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Test helpers: app tokens, a fresh SDK for each test and waiting for its background threads.
 */
final class TestSupport {
  static final String CLIENT_ID = "client-id";
  static final String CLIENT_SECRET = "client-secret";

  private static final java.util.logging.Logger serverLog =
      java.util.logging.Logger.getLogger(MockWebServer.class.getName());

  static {
    serverLog.setLevel(java.util.logging.Level.WARNING);
  }

  private TestSupport() {}

  /**
   * An app token as AppConfig.decode reads it: JSON, raw deflate with the preset dictionary,
   * Base64.
   */
  static String appToken(String appIdentifier) {
    String json = "{\"appIdentifier\":\"" + appIdentifier + "\",\"secret\":{\"id\":\"" + CLIENT_ID
        + "\",\"secret\":\"" + CLIENT_SECRET + "\"}}";
    Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, true);
    deflater.setDictionary(
        ("customDomain" + "serverPublicKey" + "appIdentifier" + "secret" + "id\":").getBytes());
    deflater.setInput(json.getBytes());
    deflater.finish();
    byte[] buffer = new byte[1024];
    int length = deflater.deflate(buffer);
    return Base64.encodeToString(buffer, 0, length, Base64.NO_WRAP);
  }

  /**
   * Forgets the SDK of the previous test and points the API at the server.
   */
  static void reset(MockWebServer api) throws Exception {
    setStatic(Garlador.class, "instance", null);
    setStatic(Garlador.class, "pendingDeepLink", null);
    setStatic(Garlador.class, "resetOnStart", false);
    RecordingConfig.initDefaults();
    RecordingConfig.setScreenCapture(new DefaultScreenCapture());
    if (api != null) {
      String url = api.url("/").toString();
      System.setProperty("garlador.api.url", url.substring(0, url.length() - 1));
    }
  }

  static Garlador instance() throws Exception {
    return (Garlador) get(Garlador.class, null, "instance");
  }

  static MockResponse json(String body) {
    return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
  }

  /**
   * Waits until the handler in the named field of the object has run all that was posted to it.
   */
  static void idle(Object owner, String handlerField) throws Exception {
    Handler handler = (Handler) get(owner.getClass(), owner, handlerField);
    Shadows.shadowOf(handler.getLooper()).idle();
  }

  /**
   * Waits until the screen capture has captured and stored all frames asked for.
   */
  static void awaitCaptures() throws InterruptedException {
    final CountDownLatch done = new CountDownLatch(1);
    RecordingConfig.getScreenCapture().post(new Runnable() {
      @Override
      public void run() {
        done.countDown();
      }
    });
    assertTrue(done.await(5, TimeUnit.SECONDS));
  }

  static void await(Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 5000;
    while (!condition.call()) {
      if (System.currentTimeMillis() > end) {
        fail("timed out");
      }
      Thread.sleep(10);
    }
  }

  static Object get(Class<?> type, Object owner, String name) throws Exception {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(owner);
  }

  private static void setStatic(Class<?> type, String name, Object value) throws Exception {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    field.set(null, value);
  }
}
