/*
 * Exercises recording through the Garlador API under Robolectric. Each test starts from a fresh
 * SDK and drives frames either through the ticker that startRecording schedules or through
 * captureFrame. It then reads back what was kept, using the frame paths in getPreviewInfo's JSON
 * and an ImageStore over the same application. The capture helper always waits for awaitCaptures,
 * so stored frames are in place before any assertion. The helpers framePaths, frames and names
 * turn that JSON into plain file names such as "frame-0".
 */
package co.garlador.garlador;

import android.app.Application;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static co.garlador.garlador.TestSupport.appToken;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
  private Application app;
  private View view;
  /**
   * Loads saved recordings by id, so tests can check what was persisted and whether it is marked
   * finished.
   */
  private ImageStore store;

  @Before
  public void setUp() throws Exception {
    // Passing null clears the SDK's static state and recording defaults but leaves the API URL
    // untouched, since no server is used here.
    TestSupport.reset(null);
    app = RuntimeEnvironment.getApplication();
    Garlador.start(app, appToken("myapp"));
    view = new View(app);
    // A fixed 200 by 100 layout gives every capture a known size for the byte-length check below.
    view.layout(0, 0, 200, 100);
    store = new ImageStore(app);
  }

  @Test
  public void startPauseAndStopRecordTheViewAtItsFrameRate() throws Exception {
    // At 50 frames per second one tick is 1000 / 50 = 20 ms, which is why each poll advances the
    // clock by 20 ms.
    Garlador.startRecording(view, new RecordingConfig().frameRate(50).maxFrames(3));
    TestSupport.await(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        // The ticks are timed by Robolectric's clock.
        ShadowSystemClock.advanceBy(Duration.ofMillis(20));
        return frames("default").size() == 3;
      }
    });
    // Pausing saves the recording but leaves it unfinished; only stopRecording marks it finished,
    // as the two isFinished checks show.
    Garlador.pauseRecording();
    // A capture that the ticker queued before the pause may still store a frame.
    TestSupport.awaitCaptures();
    assertTrue(store.exists("default"));
    assertFalse(store.load("default").isFinished());
    // A frame file holds four bytes per pixel, so 200 * 100 * 4 = 80000 bytes.
    assertEquals(200 * 100 * 4, new File(framePaths("default").get(0)).length());

    Garlador.stopRecording();
    assertTrue(store.load("default").isFinished());
  }

  @Test
  public void timelapseKeepsFramesOnItsRateAndForceAddStoresAFrameAnyway() throws Exception {
    RecordingConfig config = new RecordingConfig().overflowStrategy("timelapse").maxFrames(2);
    // Each capture waits for its frame, so the four frames arrive numbered 0 to 3 in order.
    for (int i = 0; i < 4; i++) {
      capture(config);
    }
    // The third frame doubled the rate to 2, so frame 1 went and frame 3 was not stored.
    assertEquals(Arrays.asList("frame-0", "frame-2"), frames("default"));

    capture(new RecordingConfig().forceAdd(true));

    // The forced frame is stored as frame 4; the rate goes to 4 and frame 2 goes.
    assertEquals(Arrays.asList("frame-0", "frame-4"), frames("default"));
  }

  @Test
  public void latestKeepsTheLastMaxFramesAndTheDefaultsShapeNewRecordings() throws Exception {
    // These setters change the defaults that later recordings take, so capture(null) picks them up
    // without a config.
    Garlador.setMaxFrames(3);
    Garlador.setPlaybackFrameRate(20);
    Garlador.setLastFrameDelay(500);
    for (int i = 0; i < 5; i++) {
      capture(null);
    }

    // With no strategy named, the oldest frames go: of frames 0 to 4 only the last three, 2 to 4,
    // remain.
    assertEquals(Arrays.asList("frame-2", "frame-3", "frame-4"), frames("default"));
    JsonObject info = new Gson().fromJson(Garlador.getPreviewInfo(null), JsonObject.class);
    assertEquals(20, info.get("playbackFrameRate").getAsInt());
    assertEquals(500, info.get("lastFrameDelay").getAsInt());
  }

  @Test
  public void highlightKeepsTheSegmentAroundThePeakScore() throws Exception {
    // build(app) makes the recording without starting capture, so the test feeds its strategy
    // directly with tiny 2 by 2 frames.
    Recording recording = new RecordingConfig().id("h").overflowStrategy("highlight")
        .maxFrames(4).peakLocation(0.5).build(app);
    OverflowStrategy strategy = recording.getOverflowStrategy();
    for (int i = 0; i < 10; i++) {
      // The score of 5 lands just before frame 2 arrives; after ten frames only the four-frame
      // window 1 to 4 around it is left.
      if (i == 2) {
        strategy.addFrameScore(5);
      }
      strategy.onFrame(new Frame(2, 2), "h");
    }

    assertEquals(Arrays.asList("frame-1", "frame-2", "frame-3", "frame-4"),
        names(recording.getFrameFiles(app)));
  }

  @Test
  public void registerScoreChangeReachesTheActiveRecordingsStrategy() throws Exception {
    Garlador.startRecording(view,
        new RecordingConfig().overflowStrategy("highlight").frameRate(1));
    Garlador.registerScoreChange(4);
    Garlador.registerScoreChange();
    TestSupport.awaitCaptures();
    Garlador.pauseRecording();

    java.util.Map<String, String> state = store.load("default").getState();
    // Only the sum is checked, 4 from the first call plus 1 from the argument-less one, so the
    // test holds wherever the strategy has moved the score.
    assertEquals(5, Integer.parseInt(state.get("frameScore"))
        + Integer.parseInt(state.get("curWindowScore")));
  }

  @Test
  public void eachStrategyIsRestoredFromItsSavedState() throws Exception {
    for (String name : new String[] {"latest", "timelapse", "highlight"}) {
      Recording recording = new RecordingConfig().id(name).overflowStrategy(name).maxFrames(3)
          .build(app);
      // shouldStoreFrame gates onFrame as the ticker would, and seven offers against maxFrames 3
      // give each strategy more frames than it may keep.
      for (int i = 0; i < 7; i++) {
        if (recording.getOverflowStrategy().shouldStoreFrame(recording, false)) {
          recording.getOverflowStrategy().onFrame(new Frame(2, 2), name);
        }
      }
      // The round trip through ImageStore must give back the same strategy name, state map and
      // frame files.
      store.save(recording);

      Recording restored = store.load(name);

      assertEquals(name, restored.getOverflowStrategy().getName());
      assertEquals(recording.getState(), restored.getState());
      assertEquals(recording.getFrameFiles(app), restored.getFrameFiles(app));
    }
  }

  @Test
  public void anUnfinishedRecordingGoesOnAfterARestartAndAFinishedOneIsReplaced()
      throws Exception {
    capture(null);
    capture(null);
    Garlador.pauseRecording();

    // Resetting and starting again stands in for an app restart; the paused recording is
    // unfinished, so the next capture adds a third frame to it.
    TestSupport.reset(null);
    Garlador.start(app, appToken("myapp"));
    capture(null);
    assertEquals(3, frames("default").size());

    Garlador.stopRecording();
    // After stopRecording the recording is finished, so this capture starts a new one from
    // frame-0.
    capture(null);
    assertEquals(Collections.singletonList("frame-0"), frames("default"));
  }

  @Test
  public void completedRecordingsAreRemovedUnlessKept() throws Exception {
    Garlador.setKeepCompletedRecordings(true);
    capture(new RecordingConfig().id("a"));
    Garlador.stopRecording();
    capture(new RecordingConfig().id("b"));
    assertTrue(store.exists("a"));

    Garlador.setKeepCompletedRecordings(false);
    // With the flag off, starting recording c removes the completed recordings, a among them.
    capture(new RecordingConfig().id("c"));
    assertFalse(store.exists("a"));
  }

  @Test
  public void deleteRecordingRemovesTheRecordingAndItsFrames() throws Exception {
    capture(null);
    Garlador.pauseRecording();
    // The path must be read before deleting, because getPreviewInfo returns null afterwards.
    File frame = new File(framePaths("default").get(0));

    Garlador.deleteRecording("default");

    assertFalse(store.exists("default"));
    assertFalse(frame.exists());
    assertNull(Garlador.getPreviewInfo("default"));
  }

  @Test
  public void unityScreenCaptureReadsFramesFromTheRenderer() throws Exception {
    Garlador.setScreenCapture(new UnityScreenCapture());
    capture(null);
    capture(null);

    List<String> paths = framePaths("default");
    assertEquals(2, paths.size());
    // The Unity capture yields 96 * 64 * 4 bytes per frame whatever the view's 200 by 100 size is.
    assertEquals(96 * 64 * 4, new File(paths.get(0)).length());
  }

  private void capture(RecordingConfig config) throws InterruptedException {
    Garlador.captureFrame(view, config);
    TestSupport.awaitCaptures();
  }

  private static List<String> framePaths(String recordingId) {
    // A null answer, meaning no such recording, yields an empty list.
    String json = Garlador.getPreviewInfo(recordingId);
    List<String> paths = new ArrayList<String>();
    if (json != null) {
      for (com.google.gson.JsonElement path
          : new Gson().fromJson(json, JsonObject.class).getAsJsonArray("framePaths")) {
        paths.add(path.getAsString());
      }
    }
    return paths;
  }

  private static List<String> frames(String recordingId) {
    List<File> files = new ArrayList<File>();
    for (String path : framePaths(recordingId)) {
      files.add(new File(path));
    }
    return names(files);
  }

  private static List<String> names(List<File> files) {
    List<String> names = new ArrayList<String>();
    for (File file : files) {
      names.add(file.getName());
    }
    return names;
  }
}
