/*
 * Renders a View into a downscaled ARGB_8888 bitmap and copies its pixels into a reusable Frame.
 * prepare must run first: it fixes the output size, allocates the bitmap, a canvas carrying the
 * scale matrix and a buffer wrapping the frame's byte array, then passes the size to
 * native_initializeScreenCapture. Each capture draws into that same bitmap and returns the same
 * Frame instance, or null when drawing throws. Work given to post runs on the handler from
 * Platform.newHandler, and release drops whatever is still queued there.
 */
package co.garlador.garlador;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.View;

import java.nio.ByteBuffer;

final class DefaultScreenCapture extends ScreenCapture {
  private final Handler handler = Platform.newHandler("DefaultScreenCapture");
  Bitmap bitmap;
  Canvas canvas;
  ByteBuffer buffer;
  private Frame frame;

  public DefaultScreenCapture() {}

  @Override
  void post(Runnable action) {
    handler.post(action);
  }

  @Override
  void release() {
    // A null token removes every pending callback and message on this handler.
    handler.removeCallbacksAndMessages(null);
  }

  @Override
  protected void prepare(View view) throws CaptureException {
    Matrix scaleMatrix = new Matrix();
    int width = view.getWidth();
    int height = view.getHeight();
    if (width == 0 || height == 0) {
      throw new CaptureException("View had 0 size in one dimension");
    }
    double scale = Recording.computeScale(width, height);
    int newWidth = (int) (width * scale);
    int newHeight = (int) (height * scale);
    Logger.debug("Resizing frames from %dx%d to %dx%d", width, height, newWidth, newHeight);
    // START keeps the aspect ratio by applying the smaller of the two axis ratios to both axes, so
    // the truncated newWidth and newHeight cannot stretch the image.
    scaleMatrix.setRectToRect(
            new RectF(0, 0, width, height),
            new RectF(0, 0, newWidth, newHeight),
            Matrix.ScaleToFit.START
    );

    // When we resize, we need to account for any strange differences in the width/height ratio.
    float[] matrixValues = new float[9];
    scaleMatrix.getValues(matrixValues);
    // Output size comes from the scale actually applied, truncated, e.g. 1080x1920 at 0.5 gives
    // 540x960.
    int outputWidth = (int) (width * matrixValues[Matrix.MSCALE_X]);
    int outputHeight = (int) (height * matrixValues[Matrix.MSCALE_Y]);
    frame = new Frame(outputWidth, outputHeight);
    bitmap = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
    canvas = new Canvas(bitmap);
    buffer = ByteBuffer.wrap(frame.getBytes());
    // The matrix is set on the canvas once, so every view.draw in capture is scaled with no
    // further work.
    canvas.setMatrix(scaleMatrix);
    this.setSize(outputWidth, outputHeight);
    native_initializeScreenCapture(outputWidth, outputHeight);
  }

  @Nullable
  @Override
  public Frame capture(View view, @Nullable Rect viewPortBounds) {
    long startTimeNs = System.nanoTime();
    super.capture(view, viewPortBounds);

    try {
      view.draw(canvas);
    } catch (NullPointerException e) {
      Logger.log("Skipping frame due to NullPointerException");
      return null;
    } catch (IndexOutOfBoundsException e) {
      Logger.log("Skipping frame due to IndexOutOfBoundsException");
      return null;
    } catch (RuntimeException e) {
      Logger.log("Skipping frame due to RuntimeException: %s", Logger.stackTrace(e));
      return null;
    }

    // copyPixelsToBuffer advances the buffer position; rewinding makes the next capture write from
    // the start of the frame bytes again.
    bitmap.copyPixelsToBuffer(buffer);
    buffer.rewind();
    frame.setBytes(buffer.array());
    Logger.timing("defaultCapture", startTimeNs);
    return frame;
  }
}
