/*
 * Base for screen capturers. Loading the class loads the native "recording" library, capture
 * prepares the view lazily, and setSize records the dimensions and tells an optional listener.
 * Subclasses call super.capture first, then produce the frame themselves.
 */
package co.garlador.garlador;

import android.graphics.Rect;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;
import android.view.View;

abstract class ScreenCapture {
  static {
    System.loadLibrary("recording");
  }

  private boolean prepared = false;
  private int width;
  private int height;

  @CallSuper
  @Nullable
  public Frame capture(View view, @Nullable Rect cropRect) {
    // prepared is set only after prepare returns, so a failed prepare is retried on the next
    // capture.
    if (!prepared) {
      try {
        prepare(view);
        prepared = true;
      } catch (CaptureException e) {
        Logger.info("Failed to prepare view for capture: %s", e.getMessage());
      }
    }
    // The base never produces a frame.
    return null;
  }

  void setSize(int width, int height) {
    this.width = width;
    this.height = height;
    // With no listener set, the size is stored silently.
    if (sizeListener != null) {
      sizeListener.onSizeChanged(width, height);
    }
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  private ScreenCapture.SizeListener sizeListener;

  public void setSizeListener(ScreenCapture.SizeListener listener) {
    sizeListener = listener;
  }

  /**
   * Prepare a view for capturing.
   */
  protected abstract void prepare(View view) throws CaptureException;

  /**
   * Release and cleanup all resources.
   */
  abstract void release();

  abstract void post(Runnable runnable);

  native void native_initializeScreenCapture(int width, int height);

  public interface SizeListener {
    void onSizeChanged(int width, int height);
  }
}
