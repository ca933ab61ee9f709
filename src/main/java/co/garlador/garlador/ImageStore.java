/*
 * Persists recordings as JSON files in the SDK directory and renders their frames. save writes a
 * recording's settings, size, finished flag and strategy state; load rebuilds the config and
 * overflow strategy from that file. prepare removes recordings already finished, along with their
 * frame directories. Frame files hold raw pixels, which become bitmaps for preview or are fed in
 * order to the native GIF generator by exportRecording.
 */
package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stores recordings as a small JSON file each, beside the frame files of their strategies, and
 * turns their frames into bitmaps and GIFs.
 */
class ImageStore implements RecordingStore {
  private final Context context;
  private final Gson gson = new Gson();

  ImageStore(Context context) {
    this.context = context;
  }

  @Override
  public void prepare() {
    // listFiles gives null when the directory is missing or unreadable, leaving nothing to clean.
    File[] files = Platform.getGarladorDirectory(context).listFiles();
    if (files == null) {
      return;
    }
    for (File file : files) {
      String name = file.getName();
      if (name.endsWith(".recording")) {
        // The recording id is the file name without its suffix; a file that fails to load comes
        // back null and is left in place.
        Recording recording = load(name.substring(0, name.length() - ".recording".length()));
        if (recording != null && recording.isFinished()) {
          delete(recording);
        }
      }
    }
  }

  @Override
  public Recording load(String recordingId) {
    File file = recordingFile(recordingId);
    if (!file.exists()) {
      return null;
    }
    try {
      Saved saved = gson.fromJson(new String(readFile(file), "UTF-8"), Saved.class);
      RecordingConfig config = new RecordingConfig()
          .id(recordingId)
          .maxFrames(saved.maxFrames)
          .frameRate(saved.frameRate)
          .playbackFrameRate(saved.playbackFrameRate)
          .lastFrameDelay(saved.lastFrameDelay)
          .peakLocation(saved.peakLocation)
          .overflowStrategy(saved.overflowStrategy);
      // The strategy is recreated from its saved name, then restore receives the map that save
      // stored under strategyState.
      OverflowStrategy strategy = OverflowStrategy.create(context, saved.overflowStrategy);
      strategy.restore(saved.strategyState);
      return Recording.restore(config, strategy, saved.width, saved.height, saved.finished);
    } catch (IOException | JsonParseException | NullPointerException | NumberFormatException e) {
      // Any failure while reading, parsing or rebuilding is logged and gives null, so callers
      // treat a damaged file like a missing one; a missing strategy entry surfaces here as
      // NullPointerException or NumberFormatException.
      Logger.warn("Could not restore recording %s: %s", recordingId, e);
      return null;
    }
  }

  @Override
  public void save(Recording recording) {
    Saved saved = new Saved();
    saved.maxFrames = recording.getMaxFrames();
    saved.frameRate = recording.getFrameRate();
    saved.playbackFrameRate = recording.getPlaybackFrameRate();
    saved.lastFrameDelay = recording.getLastFrameDelay();
    saved.peakLocation = recording.getPeakLocation();
    // Only the strategy's name is stored, since load recreates the strategy from it.
    saved.overflowStrategy = recording.getOverflowStrategy().getName();
    saved.strategyState = recording.getState();
    saved.width = recording.getWidth();
    saved.height = recording.getHeight();
    saved.finished = recording.isFinished();
    try {
      // A write failure is logged and not thrown to the caller.
      writeFile(recordingFile(recording.getId()), gson.toJson(saved).getBytes("UTF-8"));
    } catch (IOException e) {
      Logger.warn("Could not save recording %s: %s", recording.getId(), e);
    }
  }

  @Override
  public void delete(Recording recording) {
    // The JSON file goes first, then the recording's frame directory under the strategy's
    // directory, removed depth first.
    recordingFile(recording.getId()).delete();
    File frames = Platform.getRecordingDirectory(
        recording.getOverflowStrategy().directory, recording.getId());
    deleteTree(frames);
  }

  @Override
  public boolean exists(String recordingId) {
    return recordingFile(recordingId).exists();
  }

  @Override
  public File persist(File file) {
    try {
      // Copies the file into the cache through Platform; an IOException while opening or copying
      // gives null.
      return Platform.copyToCache(new FileInputStream(file), context);
    } catch (IOException e) {
      Logger.warn("Could not copy %s: %s", file, e);
      return null;
    }
  }

  @Override
  public File exportRecording(Recording recording) {
    List<File> files = recording.getFrameFiles(context);
    int width = recording.getWidth();
    int height = recording.getHeight();
    // With no frames or a zero width or height there is nothing to encode, so no GIF is made.
    if (files == null || files.isEmpty() || width == 0 || height == 0) {
      return null;
    }
    // The GIF goes into a cache directory under the SDK directory and is named by recording id, so
    // exporting the same recording again uses the same path.
    File gif = new File(exportDirectory(), recording.getId() + ".gif");
    // The native generator holds one GIF at a time.
    synchronized (GifGenerator.class) {
      GifGenerator generator = new GifGenerator();
      generator.initialize(width, height, gif.getPath());
      // Both arrays are sized once for a full frame and reused for every frame.
      int[] colors = new int[width * height];
      byte[] rgba = new byte[width * height * 4];
      for (int i = 0; i < files.size(); i++) {
        byte[] pixels = readFrame(files.get(i), width, height);
        // A frame that cannot be read or has another size is skipped, so the GIF can have fewer
        // frames than there are files.
        if (pixels != null) {
          // Frames hold the bitmap's own memory layout; the generator takes R, G, B, A.
          toBitmap(pixels, width, height).getPixels(colors, 0, width, 0, 0, width, height);
          for (int p = 0; p < colors.length; p++) {
            // getPixels gives each pixel as an ARGB int. For example, 0x80FF4020 becomes R 0xFF, G
            // 0x40, B 0x20, A 0x80, because each byte cast keeps only the low eight bits of the
            // shift.
            rgba[4 * p] = (byte) (colors[p] >> 16);
            rgba[4 * p + 1] = (byte) (colors[p] >> 8);
            rgba[4 * p + 2] = (byte) colors[p];
            rgba[4 * p + 3] = (byte) (colors[p] >>> 24);
          }
          // Each frame shows for 1000 / playbackFrameRate milliseconds in integer division, for
          // example 100 at 10 frames per second; the last file's frame uses lastFrameDelay
          // instead.
          int delay = i == files.size() - 1
              ? recording.getLastFrameDelay()
              : 1000 / recording.getPlaybackFrameRate();
          generator.addFrame(rgba, width, height, delay);
        }
      }
      // persist tells whether the generator finished the file; on false the caller gets null.
      return generator.persist() ? gif : null;
    }
  }

  /**
   * The recording's frames as bitmaps, in playing order.
   */
  List<Bitmap> loadBitmaps(Recording recording) {
    List<Bitmap> bitmaps = new ArrayList<Bitmap>();
    int width = recording.getWidth();
    int height = recording.getHeight();
    // Frames that cannot be read or have another size are skipped here too, just as in
    // exportRecording.
    for (File file : recording.getFrameFiles(context)) {
      byte[] pixels = readFrame(file, width, height);
      if (pixels != null) {
        bitmaps.add(toBitmap(pixels, width, height));
      }
    }
    return bitmaps;
  }

  private static Bitmap toBitmap(byte[] pixels, int width, int height) {
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    // copyPixelsFromBuffer takes the bytes in the bitmap's own memory layout, the layout frame
    // files hold, and needs at least width * height * 4 bytes, which readFrame checks.
    bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(pixels));
    return bitmap;
  }

  /**
   * The pixels of a frame file, or null when it cannot be read or is not of this size.
   */
  private static byte[] readFrame(File file, int width, int height) {
    try {
      byte[] pixels = readFile(file);
      // For example, a 2 by 3 frame must be exactly 24 bytes.
      return pixels.length == width * height * 4 ? pixels : null;
    } catch (IOException e) {
      Logger.warn("Could not read frame %s: %s", file, e);
      return null;
    }
  }

  private File recordingFile(String recordingId) {
    return new File(Platform.getGarladorDirectory(context), recordingId + ".recording");
  }

  private File exportDirectory() {
    return Platform.createCacheDir(Platform.getGarladorDirectory(context));
  }

  private static byte[] readFile(File file) throws IOException {
    byte[] bytes = new byte[(int) file.length()];
    InputStream input = new FileInputStream(file);
    try {
      int offset = 0;
      int count;
      // read can return fewer bytes than asked, so the loop keeps filling until the buffer is full
      // or the stream ends.
      while (offset < bytes.length
          && (count = input.read(bytes, offset, bytes.length - offset)) != -1) {
        offset += count;
      }
      return bytes;
    } finally {
      input.close();
    }
  }

  private static void writeFile(File file, byte[] bytes) throws IOException {
    OutputStream output = new FileOutputStream(file);
    try {
      output.write(bytes);
    } finally {
      output.close();
    }
  }

  private static void deleteTree(File file) {
    // listFiles is null for a plain file, so that file is deleted directly; a directory is emptied
    // first, because File.delete removes only empty directories.
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children) {
        deleteTree(child);
      }
    }
    file.delete();
  }

  /**
   * Describes the JSON shape of a .recording file; load relies on these serialized names matching
   * the files already on disk.
   */
  private static final class Saved {
    @SerializedName("maxFrames")
    int maxFrames;

    @SerializedName("frameRate")
    int frameRate;

    @SerializedName("playbackFrameRate")
    int playbackFrameRate;

    @SerializedName("lastFrameDelay")
    int lastFrameDelay;

    @SerializedName("peakLocation")
    double peakLocation;

    @SerializedName("overflowStrategy")
    String overflowStrategy;

    @SerializedName("strategyState")
    Map<String, String> strategyState;

    @SerializedName("width")
    int width;

    @SerializedName("height")
    int height;

    @SerializedName("finished")
    boolean finished;
  }
}
