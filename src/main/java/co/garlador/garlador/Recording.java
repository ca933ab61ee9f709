package co.garlador.garlador;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.View;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A recording of a view: its settings, the overflow strategy that keeps its frames and the size
 * of those frames. While started it captures the view at the config's frame rate; the frames are
 * captured and stored on the screen capture's own thread.
 */
final class Recording implements ScreenCapture.SizeListener {
  /**
   * Frames are scaled down so that their longer side is at most this many pixels.
   */
  private static final int MAX_FRAME_SIZE = 960;

  private static Handler ticker;

  private final RecordingConfig config;
  private final OverflowStrategy strategy;
  private volatile int width;
  private volatile int height;
  private volatile boolean finished;
  private View view;
  private boolean running;

  private final Runnable tick = new Runnable() {
    @Override
    public void run() {
      synchronized (Recording.this) {
        if (!running) {
          return;
        }
        capture(view, false);
        ticker.postDelayed(this, 1000 / config.getFrameRate());
      }
    }
  };

  Recording(RecordingConfig config) {
    this(config, config.getOverflowStrategy());
    strategy.init(this);
  }

  private Recording(RecordingConfig config, OverflowStrategy strategy) {
    this.config = config;
    this.strategy = strategy;
  }

  /**
   * A saved recording with its restored strategy.
   */
  static Recording restore(RecordingConfig config, OverflowStrategy strategy, int width,
                           int height, boolean finished) {
    Recording recording = new Recording(config, strategy);
    recording.width = width;
    recording.height = height;
    recording.finished = finished;
    return recording;
  }

  /**
   * The scale that brings a width x height view within MAX_FRAME_SIZE; views that fit keep 1.
   */
  static double computeScale(int width, int height) {
    return Math.min(1.0, (double) MAX_FRAME_SIZE / Math.max(width, height));
  }

  String getId() {
    return config.getRecordingId();
  }

  int getMaxFrames() {
    return config.getMaxFrames();
  }

  double getPeakLocation() {
    return config.getPeakLocation();
  }

  int getFrameRate() {
    return config.getFrameRate();
  }

  int getPlaybackFrameRate() {
    return config.getPlaybackFrameRate();
  }

  int getLastFrameDelay() {
    return config.getLastFrameDelay();
  }

  int getWidth() {
    return width;
  }

  int getHeight() {
    return height;
  }

  OverflowStrategy getOverflowStrategy() {
    return strategy;
  }

  /**
   * A null config stands for the default one.
   */
  boolean matches(@Nullable RecordingConfig other) {
    return getId().equals((other == null ? new RecordingConfig() : other).getRecordingId());
  }

  synchronized void start(View view) {
    this.view = view;
    if (!running) {
      running = true;
      if (ticker == null) {
        ticker = Platform.newHandler("RecordingTicker");
      }
      ticker.post(tick);
    }
  }

  /**
   * Captures one frame of the view; it is stored when the strategy wants it, or when forced.
   */
  void capture(final View view, final boolean force) {
    final ScreenCapture screenCapture = RecordingConfig.getScreenCapture();
    screenCapture.setSizeListener(this);
    if (screenCapture.getWidth() > 0) {
      onSizeChanged(screenCapture.getWidth(), screenCapture.getHeight());
    }
    screenCapture.post(new Runnable() {
      @Override
      public void run() {
        try {
          Frame frame = screenCapture.capture(view, config.getCropRect());
          if (frame == null) {
            return;
          }
          synchronized (strategy) {
            if (strategy.shouldStoreFrame(Recording.this, force) || force) {
              strategy.onFrame(frame, getId());
            }
          }
        } catch (RuntimeException error) {
          Logger.error(error);
        }
      }
    });
  }

  synchronized void pause() {
    running = false;
    if (ticker != null) {
      ticker.removeCallbacks(tick);
    }
  }

  void stop() {
    pause();
    finished = true;
  }

  boolean isFinished() {
    return finished;
  }

  void addFrameScore(int score) {
    strategy.addFrameScore(score);
  }

  Map<String, String> getState() {
    synchronized (strategy) {
      return strategy.getState();
    }
  }

  List<File> getFrameFiles(Context context) {
    synchronized (strategy) {
      return strategy.getFiles();
    }
  }

  @Override
  public void onSizeChanged(int width, int height) {
    this.width = width;
    this.height = height;
  }

  @Override
  public String toString() {
    return String.format(Locale.ENGLISH, "Recording(id=\"%s\", strategy=%s, finished=%b, %dx%d)",
        getId(), strategy.getName(), finished, width, height);
  }
}
