package co.garlador.example;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import co.garlador.garlador.Garlador;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Launches MainActivity from a link against the API at -Dgarlador.api.url, shares, and prints
 * what the app got. Run by run.sh.
 */
@RunWith(RobolectricTestRunner.class)
public class HostTest {
  /** The client id and secret in MainActivity's app token. */
  private static final String CREDENTIALS = "example-client:example-secret";

  @Test
  public void run() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Intent launch = new Intent(Intent.ACTION_VIEW,
        Uri.parse("garladorexample://open/level/3?_m=0a1b2c3d7"));
    ActivityController<MainActivity> controller =
        Robolectric.buildActivity(MainActivity.class, launch).setup();
    Button button = controller.get().findViewById(R.id.share);
    await("the start", () -> button.isEnabled() ? button : null);
    // The user plays until the recording has ten frames.
    await("ten frames", () -> ((AnimationDrawable) Garlador.renderPreviewOfGif().getDrawable())
        .getNumberOfFrames() >= 10 ? button : null);

    button.performClick();
    Intent chooser = await("the share", () -> shadowOf(app).getNextStartedActivity());
    Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    String text = sent.getStringExtra(Intent.EXTRA_TEXT);
    Uri gif = sent.getParcelableExtra(Intent.EXTRA_STREAM);
    System.out.println("Shared text: " + text.replace("\n", " | "));
    System.out.println("Shared GIF: " + gif + " " + sent.getType() + ", " + size(app, gif)
        + " bytes");

    // A second device opens the shared link.
    String link = text.substring(text.lastIndexOf('\n') + 1);
    String code = Uri.parse(link).getQueryParameter("_m");
    HttpURLConnection http = (HttpURLConnection)
        new URL(System.getProperty("garlador.api.url") + "/events").openConnection();
    http.setDoOutput(true);
    http.setRequestProperty("Authorization",
        "Basic " + java.util.Base64.getEncoder().encodeToString(CREDENTIALS.getBytes("UTF-8")));
    http.setRequestProperty("X-Garlador-Identity", "second-device");
    http.getOutputStream().write(("{\"data\":[{\"type\":\"link\",\"url\":\"" + link
        + "\",\"referralCode\":\"" + code + "\"}]}").getBytes("UTF-8"));
    System.out.println("Second device opened " + link + ": HTTP " + http.getResponseCode());

    // Back from the share sheet, the activity lists the shares.
    controller.pause().resume();
    TextView status = controller.get().findViewById(R.id.status);
    await("the shares", () -> status.getText().toString().contains("Share ") ? status : null);
    System.out.print("On screen:\n" + status.getText());
  }

  private static long size(Application app, Uri uri) throws Exception {
    long size = 0;
    try (InputStream in = app.getContentResolver().openInputStream(uri)) {
      for (int n; (n = in.read(new byte[8192])) > 0; ) {
        size += n;
      }
    }
    return size;
  }

  /** Runs the main looper until check gives a value, for a minute at most. */
  private static <T> T await(String what, Callable<T> check) throws Exception {
    long end = System.currentTimeMillis() + 60000;
    T value;
    while ((value = check.call()) == null) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("Timed out waiting for " + what);
      }
      Thread.sleep(50);
      // Robolectric's clock keeps pace, so the recording ticks on.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
    return value;
  }
}
