/*
 * Builds a recording of three solid frames (red, green, blue) from a fake screen capture, then
 * checks both the in-app preview animation and the exported GIF file. Both must give each frame 50
 * ms, the playback interval at 20 fps, except the last, which holds 700 ms.
 */
package co.garlador.garlador;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Node;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import co.garlador.garlador.widget.GifImageView;

import static co.garlador.garlador.TestSupport.appToken;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GifTest {
  /**
   * Opaque ARGB colors, one per frame in capture order.
   */
  private static final int[] COLORS = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF};

  private Application app;

  @Before
  public void setUp() throws Exception {
    TestSupport.reset(null);
    app = RuntimeEnvironment.getApplication();
    Garlador.start(app, appToken("myapp"));
    // A known, fixed image makes pixel and size assertions possible.
    Garlador.setScreenCapture(new SolidColorCapture());
    // 20 fps gives 1000 / 20 = 50 ms per frame; the last frame instead holds for 700 ms.
    RecordingConfig config = new RecordingConfig().playbackFrameRate(20).lastFrameDelay(700);
    for (int i = 0; i < COLORS.length; i++) {
      // No recording id is set, so these frames go to the default recording, which
      // obtainRecording(null) finds later.
      Garlador.captureFrame(new View(app), config);
    }
    // Frames are stored on the capture's executor, so the tests must wait for them.
    TestSupport.awaitCaptures();
  }

  @Test
  public void previewPlaysEachFrameForItsDelay() {
    GifImageView view = Garlador.renderPreviewOfGif();

    AnimationDrawable animation = (AnimationDrawable) view.getDrawable();
    assertTrue(animation.isRunning());
    assertEquals(3, animation.getNumberOfFrames());
    // The first two frames last 50 ms each; the last one uses lastFrameDelay.
    assertEquals(50, animation.getDuration(0));
    assertEquals(50, animation.getDuration(1));
    assertEquals(700, animation.getDuration(2));
    Bitmap second = ((BitmapDrawable) animation.getFrame(1)).getBitmap();
    // With a longer side of 40, computeScale gives min(1, 960 / 40) = 1, so the width stays 40.
    assertEquals(40, second.getWidth());
    assertEquals(0xFF00FF00, second.getPixel(3, 3));
  }

  @Test
  public void exportWritesALoopingGifOfTheFrames() throws Exception {
    Recording recording = ((RecordingManager) TestSupport.get(Garlador.class,
        TestSupport.instance(), "recordingManager")).obtainRecording(null);

    File gif = new ImageStore(app).exportRecording(recording);

    ImageInputStream input = ImageIO.createImageInputStream(gif);
    ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
    reader.setInput(input);
    assertEquals(3, reader.getNumImages(true));
    for (int i = 0; i < COLORS.length; i++) {
      java.awt.image.BufferedImage image = reader.read(i);
      assertEquals(40, image.getWidth());
      assertEquals(30, image.getHeight());
      int rgb = image.getRGB(10, 10);
      for (int shift = 0; shift <= 16; shift += 8) {
        // Channels are compared at shifts 0, 8 and 16 (blue, green, red), with a tolerance of 8 to
        // allow for the GIF palette.
        assertEquals(COLORS[i] >> shift & 0xFF, rgb >> shift & 0xFF, 8);
      }
      Node control = child(reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0"),
          "GraphicControlExtension");
      // GIF delays are counted in hundredths of a second: 50 ms gives "5" and 700 ms gives "70".
      assertEquals(i == 2 ? "70" : "5",
          control.getAttributes().getNamedItem("delayTime").getNodeValue());
    }
    input.close();
    // ISO-8859-1 maps each byte to one char, so header bytes can be searched as text.
    String bytes = new String(java.nio.file.Files.readAllBytes(gif.toPath()), "ISO-8859-1");
    assertTrue(bytes.startsWith("GIF89a"));
    // The NETSCAPE2.0 application extension is the GIF block that makes the animation loop.
    assertTrue(bytes.contains("NETSCAPE2.0"));
  }

  /**
   * Returns the first direct child with that node name, or null.
   */
  private static Node child(Node node, String name) {
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.getNodeName().equals(name)) {
        return child;
      }
    }
    return null;
  }

  /**
   * Captures 40 x 30 frames of solid red, then green, then blue.
   */
  private static final class SolidColorCapture extends ScreenCapture {
    /**
     * One worker thread runs posts in order, off the test thread.
     */
    private final ExecutorService thread = Executors.newSingleThreadExecutor();
    private final Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
    private int count;

    @Override
    public Frame capture(View view, Rect cropRect) {
      super.capture(view, cropRect);
      // The counter cycles the colors: calls 0, 1 and 2 give red, green and blue, and call 3 gives
      // red again.
      bitmap.eraseColor(COLORS[count++ % COLORS.length]);
      Frame frame = new Frame(40, 30);
      // ARGB_8888 uses 4 bytes per pixel, so 40 × 30 gives 4800 bytes copied into the frame.
      bitmap.copyPixelsToBuffer(ByteBuffer.wrap(frame.getBytes()));
      return frame;
    }

    @Override
    protected void prepare(View view) {
      setSize(40, 30);
    }

    @Override
    void release() {}

    @Override
    void post(Runnable runnable) {
      // Runs capture work on the executor rather than on a real capture thread.
      thread.execute(runnable);
    }
  }
}
