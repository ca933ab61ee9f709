package co.garlador.garlador;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.FloatRange;
import android.support.annotation.IntRange;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Locale;

/**
 * Configuration for making a new recording
 */
public final class RecordingConfig {
  private static int defaultMaxFrames;
  private static int defaultFrameRate;
  private static int defaultPlaybackFrameRate;
  private static int defaultLastFrameDelay;
  private static double defaultPeakLocation;
  private static String defaultOverflowStrategyName;
  private static boolean defaultForceAdd;

  /**
   * Resets every application-wide default. Each new RecordingConfig copies these values when it is
   * constructed, so a later change affects only configs created afterwards.
   */
  static void initDefaults() {
    defaultMaxFrames = 50;
    defaultFrameRate = 10;
    defaultPlaybackFrameRate = 10;
    defaultLastFrameDelay = 1000;
    defaultPeakLocation = 0.7;
    defaultOverflowStrategyName = "latest";
    defaultForceAdd = false;
  }

  /**
   * Set application-wide default max frames per recording
   * @param frames default number of frames
   */
  static void setDefaultMaxFrames(int frames) {
    // Stored as given, with no lower bound; the instance setter maxFrames() clamps to 2.
    defaultMaxFrames = frames;
  }

  static void setDefaultFrameRate(int frameRate) {
    if (frameRate < 1) {
      Logger.warn("Attempted to set default frame rate less than 1, setting to 1");
      defaultFrameRate = 1;
    } else {
      defaultFrameRate = frameRate;
    }
  }

  static void setDefaultPlaybackFrameRate(int frameRate) {
    if(frameRate < 1) {
      Logger.warn("Attempted to set default playback frame rate less than 1, setting to 1");
      defaultPlaybackFrameRate = 1;
    } else {
      defaultPlaybackFrameRate = frameRate;
    }
  }

  static void setDefaultLastFrameDelay(int milliseconds) {
    if (milliseconds < 0) {
      Logger.warn("Attempted to set default last frame delay to less than 0, setting to 0");
      defaultLastFrameDelay = 0;
    } else {
      defaultLastFrameDelay = milliseconds;
    }
  }

  /**
   * An out-of-range value is ignored and the previous default is kept, whereas the instance setter
   * clamps to 0 or 1.
   */
  static void setDefaultPeakLocation(double location) {
    if (location < 0 || location > 1) {
      Logger.info("Attempted to set default peak location to less than 0 or greater than 1, ignoring");
    } else {
      defaultPeakLocation = location;
    }
  }

  /**
   * One capture implementation is shared by every recording, since the field is static.
   */
  @NonNull
  private static ScreenCapture screenCapture = new DefaultScreenCapture();

  static void setScreenCapture(@NonNull ScreenCapture capture) {
    screenCapture = capture;
  }

  static int getDefaultMaxFrames() {
    return defaultMaxFrames;
  }

  static int getDefaultFrameRate() {
    return defaultFrameRate;
  }

  static int getDefaultPlaybackFrameRate() {
    return defaultPlaybackFrameRate;
  }

  static int getDefaultLastFrameDelay() {
    return defaultLastFrameDelay;
  }

  static double getDefaultPeakLocation() {
    return defaultPeakLocation;
  }

  static {
    // Runs on class load, before any instance field initializer reads the defaults below.
    initDefaults();
  }

  /**
   * These initializers take a snapshot of the current defaults for each new config.
   */
  private String recordingId = "default";
  private Rect cropRect;
  private int maxFrames = RecordingConfig.getDefaultMaxFrames();
  private int frameRate = RecordingConfig.getDefaultFrameRate();
  private int playbackFrameRate = RecordingConfig.getDefaultPlaybackFrameRate();
  private int lastFrameDelay = RecordingConfig.defaultLastFrameDelay;
  private double peakLocation = RecordingConfig.getDefaultPeakLocation();
  /**
   * Stays null until build() resolves overflowStrategyName into a strategy.
   */
  private OverflowStrategy overflowStrategy;
  private String overflowStrategyName = RecordingConfig.defaultOverflowStrategyName;
  private boolean forceAdd = RecordingConfig.defaultForceAdd;

  String getRecordingId() {
    return recordingId;
  }


  Rect getCropRect() {
    return cropRect;
  }

  int getFrameRate() {
    return frameRate;
  }

  int getPlaybackFrameRate() {
    return playbackFrameRate;
  }

  int getLastFrameDelay() {
    // A stored 0 means one capture interval. For example, frameRate 10 gives 1000 / 10 = 100 ms.
    // The frameRate setters keep it at least 1, so the division is never by zero.
    if (lastFrameDelay == 0) {
      return 1000 / frameRate;
    }
    return lastFrameDelay;
  }

  double getPeakLocation() {
    return peakLocation;
  }

  OverflowStrategy getOverflowStrategy() {
    return overflowStrategy;
  }

  static ScreenCapture getScreenCapture() {
    return screenCapture;
  }

  boolean isForceAdd() {
      return forceAdd;
  }

  int getMaxFrames() {
      return maxFrames;
  }

  /**
   * Set the id of the recording. Will overwrite existing recordings with the same id
   * @param id new recording ID
   * @return recording configuration with newly set ID
   */
  @Keep
  public RecordingConfig id(@NonNull String id) {
      // @NonNull is not checked at runtime, so null still has to be handled here.
      if (id == null) {
        Logger.warn("Attempted to set null recordingId, setting to default");
        recordingId = "default";
      } else {
        recordingId = id;
      }
      return this;
  }

  /**
   * Set the desired length of the recording
   * @param frames desired number of frames
   * @return recording configuration with newly set maxFrames
   */
  @Keep
  public RecordingConfig maxFrames(@IntRange(from = 2) int frames) {
      // Values below 2 are raised to 2, matching @IntRange(from = 2).
      if (frames < 2) {
        Logger.warn("Attempted to set max frames to less than 2, setting to 2");
        this.maxFrames = 2;
      } else {
        this.maxFrames = frames;
      }
      return this;
  }

  /**
   * Set the desired capture rate
   * @param rate desired frame rate
   * @return recording configuration with newly set frame rate
   */
  @Keep
  public RecordingConfig frameRate(int rate) {
    if (rate < 1) {
      Logger.warn("Attempted to set frame rate less than 1, setting to 1");
      this.frameRate = 1;
    } else {
      this.frameRate = rate;
    }
    return this;
  }

  /**
   * Set the desired playback frame rate
   * @param rate desired playback frame rate
   * @return recording configuration with newly set playback frame rate
   */
  @Keep
  public RecordingConfig playbackFrameRate(@IntRange(from = 1) int rate) {
    if(rate < 1) {
      Logger.warn("Attempted to set playback frame rate less than 1, setting to 1");
      this.playbackFrameRate = 1;
    } else {
      this.playbackFrameRate = rate;
    }
    return this;
  }

  /**
   * Set the desired rectangle of the view (or the entire screen) to capture
   * @param rect desired rectangle (or null to capture the full view)
   * @return recording configuration with new cropping rectangle
   */
  @Keep
  public RecordingConfig cropRect(@Nullable Rect rect) {
      cropRect = rect;
      return this;
  }

  /**
   * Set the desired delay of the last frame to make loops more seamless
   * @param milliseconds number of milliseconds to wait before repeating
   * @return recording configuration with new last frame delay
   */
  @Keep
  public RecordingConfig lastFrameDelay(@IntRange(from = 0) int milliseconds) {
      if (milliseconds < 0) {
        Logger.warn("Attempted to set last frame delay less than 0, setting to 0");
        milliseconds = 0;
      }
      lastFrameDelay = milliseconds;
      return this;
  }

  /**
   * Set the location in the recording where the most interesting part happens
   * @param location fraction of the way through recording where the most interesting part
   *                 happens
   * @return recording configuration with newly set peak location
   */
  @Keep
  public RecordingConfig peakLocation(@FloatRange(from = 0, to = 1) double location) {
      if (location < 0) {
        Logger.warn("Attempted to set peak location to less than 0, setting to 0");
        peakLocation = 0;
      } else if (location > 1) {
        Logger.warn("Attempted to set peak location to more than 1, setting to 1");
        peakLocation = 1;
      } else {
        peakLocation = location;
      }
      return this;
  }

  /**
   * Set the desired overflow strategy, i.e. how frames beyond maxFrames are managed
   * @param strategyName desired name of strategy (e.g. "latest" or "timelapse")
   * @return recording with newly set overflow strategy
   */
  @Keep
  public RecordingConfig overflowStrategy(@NonNull String strategyName) {
    // The name is not checked here. It is only turned into a strategy in build().
    overflowStrategyName = strategyName;
    return this;
  }

  @Keep
  public RecordingConfig forceAdd(boolean forceAdd) {
    this.forceAdd = forceAdd;
    return this;
  }

  @Override
  public String toString() {
    // Prints the raw lastFrameDelay, so a stored 0 shows as "0ms" rather than the derived delay.
    // peakLocation and forceAdd are not printed.
    return String.format(
        Locale.ENGLISH,
        "RecordingConfig(id=\"%s\", maxFrames=%d, lastFrameDelay=%dms, " +
            "frameRate=%dfps, playbackFrameRate=%dfps, overflowStrategy=\"%s\", cropRect=%s)",
        recordingId, maxFrames, lastFrameDelay, frameRate, playbackFrameRate,
        overflowStrategyName, cropRect);
  }

  Recording build(Context context) {
      // Replaces overflowStrategy on every call. The Recording then reads its settings from this
      // same config object.
      overflowStrategy = OverflowStrategy.create(context, overflowStrategyName);
      return new Recording(this);
  }
}
