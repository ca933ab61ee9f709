package co.garlador.garlador;

import android.content.Context;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Decides which of a recording's frames are kept on disk once there are more than it may keep.
 */
abstract class OverflowStrategy {
  /**
   * Not saved with the state: a restored strategy gets the current context.
   */
  protected final transient Context context;

  /**
   * The directory that holds the frame directories of all recordings.
   */
  protected final transient File directory;

  protected OverflowStrategy(Context context) {
    this.context = context;
    this.directory = new File(Platform.getGarladorDirectory(context), "recordings");
  }

  /**
   * "timelapse" and "highlight" name those strategies; any other name gives "latest".
   */
  static OverflowStrategy create(Context context, String name) {
    if ("timelapse".equals(name)) {
      return new TimelapseBuffer(context);
    } else if ("highlight".equals(name)) {
      return new HighlightOverflowStrategy(context);
    }
    if (!"latest".equals(name)) {
      Logger.warn("Unknown overflow strategy \"%s\", using \"latest\"", name);
    }
    return new LatestOverflowStrategy(context);
  }

  /**
   * Starts an empty strategy for a new recording.
   */
  public abstract void init(Recording recording);

  public abstract String getName();

  public abstract Map<String, String> toMap();

  public Map<String, String> getState() {
    return toMap();
  }

  /**
   * The reverse of toMap(): takes up a saved strategy with the frames it left on disk.
   */
  public abstract void restore(Map<String, String> state);

  /**
   * The kept frames in playing order.
   */
  public abstract List<File> getFiles();

  public abstract void onFrame(Frame frame, String rawName);

  public void addFrameScore(int score) {}

  public boolean shouldStoreFrame(Recording recording, boolean isPeakFrame) {
    return true;
  }
}
