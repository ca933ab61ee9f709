/*
 * Captures frames through native code with help from a dedicated Handler thread. The constructor
 * registers initializeRenderThread with native code. On the render thread that method reads the
 * current EGL context, then posts setup of a shared context to the handler thread, where native
 * capture is initialized. capture first lets the base call prepare, which sizes one Frame from
 * native_getSize. It then fills that same Frame with bytes from native_readFrame, so each returned
 * frame is overwritten by the next capture.
 */
package co.garlador.garlador;

import android.graphics.Rect;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.Handler;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;
import android.view.View;

final class UnityScreenCapture extends ScreenCapture {
  private final Handler handler;
  private Frame frame;

  public UnityScreenCapture() {
    handler = Platform.newHandler("UnityScreenCapture");
    native_setRenderThreadInitMethod();
  }

  @Keep
  public void initializeRenderThread() {
    Logger.info("Initializing screen capture from render thread");
    // Called from the render thread. Set up an EGL instance on the background thread that
    // shares the render thread's GL context, using a pbuffer surface, so it can read frames.
    final EGLContext context = EGL14.eglGetCurrentContext();
    final EGLDisplay display = EGL14.eglGetCurrentDisplay();
    final int[] clientVersion = new int[1];
    // The client version is read so the background context matches the render context's GLES
    // version.
    EGL14.eglQueryContext(display, context, EGL14.EGL_CONTEXT_CLIENT_VERSION, clientVersion, 0);
    handler.post(new Runnable() {
      @Override
      public void run() {
        final EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        final int[] versions = new int[2];
        EGL14.eglInitialize(display, versions, 0, versions, 1);
        final int[] configAttribs = {
            EGL14.EGL_COLOR_BUFFER_TYPE, EGL14.EGL_RGB_BUFFER,
            EGL14.EGL_LEVEL, 0,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
            EGL14.EGL_NONE,
        };
        EGLConfig[] configs = new EGLConfig[1];
        final int[] numConfigs = new int[1];
        EGL14.eglChooseConfig(display, configAttribs, 0, configs, 0, 1, numConfigs, 0);
        EGLConfig config = configs[0];
        final int[] surfaceAttribs = {
            EGL14.EGL_WIDTH, 1,
            EGL14.EGL_HEIGHT, 1,
            EGL14.EGL_NONE,
        };
        // A 1x1 pbuffer is created only so the new context has a surface to be made current on.
        EGLSurface surface = EGL14.eglCreatePbufferSurface(display, config, surfaceAttribs, 0);
        final int[] contextAttribs = {
            EGL14.EGL_CONTEXT_CLIENT_VERSION, clientVersion[0],
            EGL14.EGL_NONE
        };
        // Passing the render thread's context as the share context lets the background context see
        // its GL objects.
        EGLContext newContext = EGL14.eglCreateContext(display, config, context, contextAttribs, 0);
        EGL14.eglMakeCurrent(display, surface, surface, newContext);
        native_initBackgroundCaptureThread();
      }
    });
  }

  @Override
  void post(Runnable runnable) {
    handler.post(runnable);
  }

  @Override
  void release() {
    // A null token removes every pending callback and message on this handler.
    handler.removeCallbacksAndMessages(null);
  }

  @Nullable
  @Override
  public Frame capture(View view, @Nullable Rect cropRect) {
    long t = System.nanoTime();
    super.capture(view, cropRect);
    byte[] frameBytes = native_readFrame(frame.getBytes());
    // An empty array from native code signals a failed read.
    if (frameBytes.length == 0) {
      Logger.info("Failed to get bytes from native frame capture");
      return null;
    }
    Logger.timing("unityReadFrame", t);

    frame.setBytes(frameBytes);
    // Both timings measure from the same start, so this one includes the read.
    Logger.timing("unityCapture", t);
    return frame;
  }

  @Override
  protected void prepare(View view) {
    int[] size = native_getSize();
    frame = new Frame(size[0], size[1]);
    setSize(size[0], size[1]);
  }

  native int[] native_getSize();
  native void native_initBackgroundCaptureThread();
  native void native_setRenderThreadInitMethod();
  native byte[] native_readFrame(byte[] data);
}
