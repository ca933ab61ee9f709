/*
 * Keeps a sliding window of the newest frames on disk. init or restore sets up a FrameBuffer in
 * the recording's directory. onFrame stores each frame under a rising number and deletes the one
 * maxFrames back, and toMap records directory, limit and counter so restore can take up the same
 * files later.
 */
package co.garlador.garlador;

import android.content.Context;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the latest maxFrames frames: each new frame pushes out the oldest.
 */
class LatestOverflowStrategy extends OverflowStrategy {
  transient File bufferDirectory;
  transient FrameBuffer buffer;
  transient int maxFrames;
  /**
   * The number the next frame is stored under.
   */
  transient int frameNumber;

  protected LatestOverflowStrategy(Context context) {
    super(context);
  }

  @Override
  public void init(Recording recording) {
    bufferDirectory = Platform.getRecordingDirectory(directory, recording.getId());
    // A new FrameBuffer deletes frames left in the directory, whereas restore uses fromDirectory
    // to keep them.
    buffer = new FrameBuffer(bufferDirectory);
    maxFrames = recording.getMaxFrames();
    frameNumber = 0;
  }

  @Override
  public String getName() {
    return "latest";
  }

  @Override
  public Map<String, String> toMap() {
    Map<String, String> map = new HashMap<>();
    map.put("bufferDirectory", bufferDirectory.getPath());
    map.put("maxFrames", String.valueOf(maxFrames));
    map.put("frameNumber", String.valueOf(frameNumber));
    return map;
  }

  @Override
  public void restore(Map<String, String> state) {
    // A missing entry makes new File throw NullPointerException or Integer.valueOf throw
    // NumberFormatException, which ImageStore.load catches.
    bufferDirectory = new File(state.get("bufferDirectory"));
    buffer = FrameBuffer.fromDirectory(bufferDirectory);
    maxFrames = Integer.valueOf(state.get("maxFrames"));
    frameNumber = Integer.valueOf(state.get("frameNumber"));
  }

  @Override
  public void onFrame(Frame frame, String rawName) {
    buffer.addFrame(frame, frameNumber);
    // With maxFrames 3, storing frame 5 deletes frame 2 and leaves 3, 4 and 5; early negative
    // numbers name no file.
    buffer.removeFrame(frameNumber - maxFrames);
    frameNumber++;
  }

  @Override
  public List<File> getFiles() {
    return buffer.getFiles();
  }
}
