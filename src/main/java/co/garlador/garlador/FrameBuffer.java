package co.garlador.garlador;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The frames of one recording, one file a frame, named by frame number. A frame is written to the
 * cache directory first and moved in whole.
 */
final class FrameBuffer extends Buffer {
  private static final String PREFIX = "frame-";

  private int highlightStart = -1;
  private int highlightEnd = -1;
  private int windowStart = -1;
  private int windowEnd = -1;

  /**
   * A new, empty buffer: frames left in the directory by an earlier recording are removed.
   */
  FrameBuffer(File dataDir) {
    this(dataDir, false);
  }

  private FrameBuffer(File dataDir, boolean keepFrames) {
    super(dataDir);
    if (!keepFrames) {
      for (File file : listFiles()) {
        file.delete();
      }
    }
  }

  /**
   * A buffer that takes up the frames already in the directory.
   */
  static FrameBuffer fromDirectory(File dataDir) {
    return new FrameBuffer(dataDir, true);
  }

  void addFrame(Frame frame, int frameNumber) {
    File file = new File(cacheDir, PREFIX + frameNumber);
    native_push(frame.getBytes(), file.getPath(), frame.getBytes().length);
    file.renameTo(new File(dataDir, file.getName()));
  }

  void removeFrame(int frameNumber) {
    new File(dataDir, PREFIX + frameNumber).delete();
  }

  /**
   * Sets the segment that getFiles() returns.
   */
  void setHighlight(int start, int end) {
    highlightStart = start;
    highlightEnd = end;
  }

  /**
   * Sets the segment that getFiles() returns when the highlight has no frames.
   */
  void setWindow(int start, int end) {
    windowStart = start;
    windowEnd = end;
  }

  /**
   * Removes the frames before frameNumber that are not a multiple of rate.
   *
   * @return the number of frames removed
   */
  int evict(int frameNumber, int rate) {
    int evicted = 0;
    for (File file : listFiles()) {
      int number = numberOf(file);
      if (number < frameNumber && number % rate != 0 && file.delete()) {
        evicted++;
      }
    }
    return evicted;
  }

  /**
   * The frames of the highlight, else those of the window, else all, in frame order.
   */
  List<File> getFiles() {
    List<File> files = listFiles();
    List<File> highlight = segment(files, highlightStart, highlightEnd);
    if (!highlight.isEmpty()) {
      return highlight;
    }
    List<File> window = segment(files, windowStart, windowEnd);
    return window.isEmpty() ? files : window;
  }

  private static List<File> segment(List<File> files, int start, int end) {
    List<File> segment = new ArrayList<File>();
    if (start >= 0) {
      for (File file : files) {
        int number = numberOf(file);
        if (number >= start && number <= end) {
          segment.add(file);
        }
      }
    }
    return segment;
  }

  @Override
  protected List<File> listFiles() {
    List<File> files = new ArrayList<File>();
    File[] all = dataDir.listFiles();
    if (all != null) {
      for (File file : all) {
        if (file.isFile() && file.getName().matches(PREFIX + "\\d+")) {
          files.add(file);
        }
      }
    }
    Collections.sort(files, new Comparator<File>() {
      @Override
      public int compare(File a, File b) {
        return Integer.compare(numberOf(a), numberOf(b));
      }
    });
    return files;
  }

  private static int numberOf(File file) {
    return Integer.parseInt(file.getName().substring(PREFIX.length()));
  }
}
