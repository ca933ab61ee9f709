package co.garlador.garlador;

import android.content.Context;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This class is a strategy for when a recording has too many frames.
 *
 * Only frames on the current rate are stored. I.e, at frame 50 with rate 10, we could
 * use frames 0, 10, 20, 30, 40 and 50 to make a gif or vid with 6 frames.
 *
 * Once more than 4/3 of max frames are stored on disk, the rate is doubled (up to 2^20)
 * and the frames that are no longer on the rate are evicted.
 */
class TimelapseBuffer extends OverflowStrategy {
  /**
   * Maximum number of frames to retain in buffer.
   */
  transient int maxFrames;
  /**
   * Directory where timelapse frames are stored.
   */
  transient File bufferDirectory;
  /**
   * Directory where garlador files are stored.
   */
  transient File garladorDirectory;

  /**
   * Frame store helper.
   */
  transient FrameBuffer frameStore;

  /**
   * Frame rate, i.e. how many frames apart the stored frames are.
   */
  transient int rate;

  /**
   * Current frame we have called this strategy with.
   */
  transient int frameNumber;

  /**
   * Number of frames we think is stored on disk since the last eviction.
   */
  transient int framesOnDisk;
  /**
   * Number of frames to be called on before storing the next frame.
   */
  transient int framesBeforeNextStorage;

  protected TimelapseBuffer(Context context) {
    super(context);
    garladorDirectory = Platform.getGarladorDirectory(context);
  }

  @Override
  public void init(Recording recording) {
    // Uses the directory field inherited from OverflowStrategy.
    bufferDirectory = Platform.getRecordingDirectory(directory, recording.getId());
    frameStore = new FrameBuffer(bufferDirectory);
    framesBeforeNextStorage = 1;
    rate = 1;
    frameNumber = -1; // next frame will be 0
    maxFrames = recording.getMaxFrames();
  }

  @Override
  public String getName() {
    return "timelapse";
  }

  @Override
  public Map<String, String> toMap() {
    Map<String, String> map = new HashMap<>();
    map.put("maxFrames", String.valueOf(maxFrames));
    map.put("bufferDirectory", bufferDirectory.getPath());
    map.put("garladorDirectory", garladorDirectory.getPath());
    map.put("rate", String.valueOf(rate));
    map.put("framesBeforeNextStorage", String.valueOf(framesBeforeNextStorage));
    map.put("frameNumber", String.valueOf(frameNumber));
    map.put("framesOnDisk", String.valueOf(framesOnDisk));
    return map;
  }

  @Override
  public String toString() {
    return String.format(
        Locale.ENGLISH,
        "TimelapseBuffer(frameNumber=%d, rate=%d, , framesBeforeStorage=%d, framesOnDisk=%d)",
        frameNumber, rate, framesBeforeNextStorage, framesOnDisk
    );
  }

  /**
   * The reverse of toMap(). Every key must be present; a missing or non-numeric value throws.
   */
  public void restore(Map<String, String> state) {
    garladorDirectory = new File(state.get("garladorDirectory"));
    rate = Integer.valueOf(state.get("rate"));
    framesBeforeNextStorage = Integer.valueOf(state.get("framesBeforeNextStorage"));
    frameNumber = Integer.valueOf(state.get("frameNumber"));
    framesOnDisk = Integer.valueOf(state.get("framesOnDisk"));
    bufferDirectory = new File(state.get("bufferDirectory"));
    // Opens the existing store from before, rather than starting an empty one.
    frameStore = FrameBuffer.fromDirectory(bufferDirectory);
    maxFrames = Integer.valueOf(state.get("maxFrames"));
  }

  @Override
  public boolean shouldStoreFrame(Recording recording, boolean isPeakFrame) {
    // One tick of the countdown per call, whether or not a frame gets stored.
    framesBeforeNextStorage--;

    boolean storeFrame;
    if (isPeakFrame) {
      // Store the peak frame no matter what
      framesBeforeNextStorage = 0;
      // Bump the frame number to the next frame that is at the current frame rate.
      frameNumber += rate - (frameNumber % rate);
      storeFrame = true;
    } else {
      frameNumber += 1;
      storeFrame = framesBeforeNextStorage <= 0;
    }

    return storeFrame;
  }

  @Override
  public void onFrame(Frame frame, String previewPath) {
    frameStore.addFrame(frame, frameNumber);
    framesOnDisk++;

    /* Evict some frames once more than a third over the max are saved on disk. */
    if (framesOnDisk > maxFrames * 4/3) {
      /* Double the rate to halve the saved frames, but don't go higher than 2^20 */
      rate = (int) Math.min(rate * 2, Math.pow(2, 20));
      evictFrames();
    }

    // The next stored frame lands on a multiple of rate. Example: at frame 26 with rate 8 the
    // countdown is 6, so the next frame stored is 32.
    framesBeforeNextStorage = rate - (frameNumber % rate);
  }

  @Override
  public List<File> getFiles() {
    return frameStore.getFiles();
  }

  private void evictFrames() {
    // evict() returns how many files it removed, which keeps framesOnDisk in step with the disk.
    int framesEvicted = frameStore.evict(frameNumber, rate);
    framesOnDisk -= framesEvicted;
  }
}
