/*
 * Tests sharing against a MockWebServer whose dispatcher logs each request as "METHOD path body"
 * and answers by route. setUp starts the SDK with an events listener and handles a deep link so
 * that the first /events answer arrives. It then waits until the sharing path "path1" is applied
 * and clears the events, so every test begins with a known user id and path. Tests take the
 * started intents through Robolectric's ShadowApplication and poll the request log with
 * awaitRequest. Assertions cover the shared text, attachments, target apps, and the syncing and
 * deleting of saved shares.
 */
package co.garlador.garlador;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.view.View;

import com.google.gson.GsonBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static co.garlador.garlador.TestSupport.appToken;
import static co.garlador.garlador.TestSupport.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
  private final MockWebServer api = new MockWebServer();
  /**
   * Both lists are copy-on-write because the server and SDK threads append while the test thread
   * polls.
   */
  private final List<String> requests = new CopyOnWriteArrayList<String>();
  private final List<Event> events = new CopyOnWriteArrayList<Event>();
  /**
   * Flips on the first /events request, so only that answer carries the referral code.
   */
  private final AtomicBoolean userIdSent = new AtomicBoolean();
  /**
   * Read by the dispatcher on the server thread; setting it to null makes the sync route fail with
   * 500.
   */
  private volatile String sharesAnswer = "{\"data\":[]}";
  private Application app;

  @Before
  public void setUp() throws Exception {
    api.setDispatcher(new Dispatcher() {
      @Override
      public MockResponse dispatch(RecordedRequest request) {
        String body = request.getBody().readUtf8();
        requests.add(request.getMethod() + " " + request.getPath() + " " + body);
        // getPath includes the query, so the exact match on "/shares" never catches the
        // "/shares?ids=" sync request.
        if (request.getPath().equals("/events")) {
          // The user id comes with the first answer only.
          return json(userIdSent.getAndSet(true) ? "{\"token\":\"path1\"}"
              : "{\"referralCode\":\"abcdefgh\",\"token\":\"path1\"}");
        } else if (request.getPath().equals("/shares")) {
          return json("{\"referralCode\":\"zyxwvuts1\"}");
        } else if (request.getPath().startsWith("/shares?ids=")) {
          return sharesAnswer == null ? new MockResponse().setResponseCode(500) : json(sharesAnswer);
        }
        // Any other route, such as the GIF upload, gets an empty JSON object.
        return json("{}");
      }
    });
    api.start();
    TestSupport.reset(api);
    app = RuntimeEnvironment.getApplication();
    Garlador.start(app, appToken("myapp"), new Garlador.OnEventsReceivedListener() {
      @Override
      public void onEventsReceived(List<Event> received) {
        events.addAll(received);
      }
    });
    // The deep link makes the SDK send an /events request, whose answer supplies the user id and
    // sharing path.
    Garlador.handleDeepLink(Uri.parse("myapp://open"));
    TestSupport.await(new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        return "path1".equals(TestSupport.instance().getSharingUrlPath());
      }
    });
    // Cleared so each test sees only the events that its own actions cause.
    events.clear();
  }

  @After
  public void tearDown() throws Exception {
    api.shutdown();
  }

  @Test
  public void shareSendsTheLinkWithTheRecordingsGifAndUploadsTheShare() throws Exception {
    View view = new View(app);
    view.layout(0, 0, 20, 10);
    // Capturing one frame creates the "default" recording whose GIF the share attaches.
    Garlador.captureFrame(view);
    TestSupport.awaitCaptures();
    Garlador.setSharingText("Beat me");
    assertEquals("Beat me", Garlador.getSharingText());

    Garlador.share(new ShareConfig().share(new Share(Uri.parse("/level/3?x=a%26b"))));

    // The started activity is a chooser, and the send intent sits inside it as EXTRA_INTENT.
    Intent send = nextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    String shareId = Garlador.getShares(null).get(0).getShareId();
    // The link joins the sharing path, the share's path with its %26 kept encoded, and an _m value
    // made of the user id abcdefgh followed by the share id.
    String link = "https://go.garlador.example/path1/level/3?x=a%26b&_m=abcdefgh" + shareId;
    assertEquals("Beat me\n" + link, send.getStringExtra(Intent.EXTRA_TEXT));
    assertTrue(send.getStringExtra(Intent.EXTRA_HTML_TEXT).contains("href=\"" + link + "\""));
    assertEquals("image/gif", send.getType());
    // The read grant lets the receiving app open the content URI.
    assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    Uri gif = send.getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals("co.garlador.garlador.garlador_file_provider", gif.getAuthority());
    // Reading the first six bytes through the content resolver checks that the file provider
    // serves a GIF89a header.
    InputStream input = app.getContentResolver().openInputStream(gif);
    byte[] header = new byte[6];
    assertEquals(6, input.read(header));
    input.close();
    assertEquals("GIF89a", new String(header, "US-ASCII"));

    awaitRequest("POST /events", "\"shareId\":\"" + shareId + "\"");
    // The trailing space ends the path, so only the plain /shares upload matches, with its id
    // formed as user id plus share id.
    awaitRequest("POST /shares ", "\"id\":\"abcdefgh" + shareId + "\"");
    awaitRequest("POST /gifs?shareId=" + shareId, "GIF89a");
    TestSupport.await(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        // The /shares answer's code zyxwvuts1 gives new referral codes the user id zyxwvuts.
        return "zyxwvuts".equals(Garlador.getReferralStore().newReferralCode().getUserId());
      }
    });
  }

  @Test
  public void shareWithoutARecordingAttachesTheConfigsImageElseNothing() throws Exception {
    // With no recording, the config's drawable is attached as a PNG.
    Garlador.share(new ShareConfig().drawableRes(android.R.drawable.ic_menu_camera));
    Intent image = nextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("image/png", image.getType());
    assertTrue(image.getParcelableExtra(Intent.EXTRA_STREAM) != null);

    // With neither a recording nor an image, only text is sent.
    Garlador.share();

    Intent send = nextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("text/plain", send.getType());
    assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
  }

  @Test
  public void sharingToAnAppGoesToTheInstalledAppsOfThatKind() throws Exception {
    // Registering three send targets lets the app-specific shares find installed matches.
    installSendActivity("com.twitter.android");
    installSendActivity("com.android.mms");
    installSendActivity("com.google.android.apps.messaging");

    // A single matching app receives the send intent directly, with its package set, rather than a
    // chooser.
    Garlador.shareToTwitter();
    Intent twitter = nextStartedActivity();
    assertEquals("com.twitter.android", twitter.getPackage());
    assertTrue(twitter.getStringExtra(Intent.EXTRA_TEXT).contains("https://go.garlador.example/"));

    Garlador.shareToMessages(new ShareConfig());
    // With two matches, one app goes in EXTRA_INTENT and the other in EXTRA_INITIAL_INTENTS;
    // sorting makes the check independent of which is which.
    Intent chooser = nextStartedActivity();
    Intent first = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    Parcelable[] others = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
    assertEquals(1, others.length);
    List<String> packages = new ArrayList<String>();
    packages.add(first.getPackage());
    packages.add(((Intent) others[0]).getPackage());
    Collections.sort(packages);
    assertEquals("[com.android.mms, com.google.android.apps.messaging]", packages.toString());

    // No mail app is installed, so the share falls back to the chooser of all apps.
    Garlador.shareToMail();
    Intent fallback = nextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, fallback.getAction());
    assertNull(((Intent) fallback.getParcelableExtra(Intent.EXTRA_INTENT)).getPackage());
  }

  @Test
  public void getSharesSyncsTheSavedSharesAndDeleteSharesRemovesThem() throws Exception {
    Garlador.share(new ShareConfig().share(new Share(Uri.parse("/a"))));
    // Taking each started intent keeps the queue empty for later checks.
    nextStartedActivity();
    Garlador.share(new ShareConfig().share(new Share(Uri.parse("/b"))));
    nextStartedActivity();
    final List<Share> saved = Garlador.getShares(null);
    assertEquals(2, saved.size());
    assertEquals(ShareState.SENT, saved.get(0).getState());
    // The saved shares keep no order.
    int opened = saved.get(0).getUrl().getPath().equals("/a") ? 0 : 1;
    // The referral code string is the id that the API answer uses to name each share.
    String code = saved.get(opened).getReferralCode().toString();
    String unopened = saved.get(1 - opened).getReferralCode().toString();
    // Nobody has opened the second share yet, so the API has no update date for it.
    sharesAnswer = "{\"data\":[{\"id\":\"" + code + "\",\"url\":\"/a\",\"state\":\"clicked\","
        + "\"updatedAt\":\"2026-12-16T10:00:00Z\"},{\"id\":\"" + unopened + "\",\"url\":\"/b\","
        + "\"state\":\"sent\",\"updatedAt\":null}],"
        + "\"notifications\":[{\"type\":\"sentShareOpened\",\"data\":{\"url\":\"/a\"},"
        + "\"share\":{\"url\":null}}]}";
    final List<Share> synced = new CopyOnWriteArrayList<Share>();

    // The returned list is the saved one, still SENT, while the sync runs in the background and
    // reports through the callback.
    List<Share> now = Garlador.getShares(new Garlador.ShareCallback() {
      @Override
      public void shares(List<Share> shares) {
        synced.addAll(shares);
      }
    });

    assertEquals(ShareState.SENT, now.get(0).getState());
    // The sync query names the unopened share's id.
    awaitRequest("GET /shares?ids=", unopened);
    TestSupport.await(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return !synced.isEmpty() && !events.isEmpty();
      }
    });
    assertEquals(ShareState.CLICKED, synced.get(0).getState());
    assertEquals(ShareState.SENT, synced.get(1).getState());
    assertNull(synced.get(1).getUpdatedAt());
    assertEquals(EventType.SENT_SHARE_OPENED, events.get(0).type);
    assertNull(events.get(0).getShare().getUrl());
    // Later syncs change nothing, so they cannot bring back a deleted share.
    sharesAnswer = "{\"data\":[]}";
    Garlador.ShareFilter first = new Garlador.ShareFilter() {
      @Override
      public boolean accept(Share share) {
        return share.getUrl().getPath().equals("/a");
      }
    };
    List<Share> clicked = Garlador.getShares(null, first);
    assertEquals(1, clicked.size());
    assertEquals(ShareState.CLICKED, clicked.get(0).getState());

    // Deletes the /a share, using the same filter that selected it.
    Garlador.deleteShares(first);

    // A failed sync still answers, with no shares.
    sharesAnswer = null;
    synced.clear();
    List<Share> left = Garlador.getShares(new Garlador.ShareCallback() {
      @Override
      public void shares(List<Share> shares) {
        // Adding null just counts the callback; the failed sync must still call it once.
        synced.add(null);
      }
    });
    // The saved list, read at once, holds only the undeleted /b share.
    assertEquals(1, left.size());
    assertEquals("/b", left.get(0).getUrl().getPath());
    TestSupport.await(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return synced.size() == 1;
      }
    });
  }

  @Test
  public void aCodeMadeBeforeTheUserIdWasKnownTakesTheSavedOne() throws Exception {
    SharedPreferences preferences = app.getSharedPreferences("test", Context.MODE_PRIVATE);
    // A user id saved under this key is what a code made without one falls back to.
    preferences.edit().putString("garlador-referral-link", "abcdefgh").commit();
    ReferralCode code = new ReferralCode(null, "M1", preferences);
    Share share = new Share(Uri.parse("/a"));
    share.setReferralCode(code);

    assertEquals("https://go.garlador.example/path1/a?_m=abcdefghM1",
        share.buildLink(code, "go.garlador.example", "path1").toString());
    String json = new GsonBuilder().registerTypeAdapter(Share.class, new ShareSerializer())
        .create().toJson(share);
    assertTrue(json, json.contains("\"id\":\"abcdefghM1\""));
  }

  /**
   * Installs a package whose activity accepts ACTION_SEND for any MIME type, so queries for send
   * targets find it.
   */
  private void installSendActivity(String packageName) {
    ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
    PackageInfo info = new PackageInfo();
    info.packageName = packageName;
    packageManager.installPackage(info);
    ComponentName component = new ComponentName(packageName, packageName + ".Send");
    packageManager.addActivityIfNotPresent(component);
    IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
    try {
      filter.addDataType("*/*");
    } catch (IntentFilter.MalformedMimeTypeException e) {
      // The checked exception becomes an AssertionError so that any failure ends the test.
      throw new AssertionError(e);
    }
    packageManager.addIntentFilterForActivity(component, filter);
  }

  /**
   * getNextStartedActivity removes the intent it returns, so each call yields the next one
   * started; the array carries the result out of the anonymous class.
   */
  private Intent nextStartedActivity() throws Exception {
    final ShadowApplication application = shadowOf(app);
    final Intent[] started = new Intent[1];
    TestSupport.await(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        started[0] = application.getNextStartedActivity();
        return started[0] != null;
      }
    });
    return started[0];
  }

  /**
   * Polls the request log until one line both starts with the given prefix and contains the given
   * text.
   */
  private void awaitRequest(final String start, final String content) throws Exception {
    TestSupport.await(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        for (String request : requests) {
          if (request.startsWith(start) && request.contains(content)) {
            return true;
          }
        }
        return false;
      }
    });
  }
}
