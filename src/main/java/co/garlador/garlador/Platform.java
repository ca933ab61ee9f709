package co.garlador.garlador;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Date;

/**
 * Threads, files and ids the SDK needs from the platform.
 */
final class Platform {
  private static final String ALPHABET =
      "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
  private static final SecureRandom random = new SecureRandom();

  private Platform() {}

  /**
   * A handler on a new background thread of that name; it runs its posts one at a time.
   */
  static Handler newHandler(String name) {
    HandlerThread thread = new HandlerThread(name);
    thread.start();
    return new Handler(thread.getLooper());
  }

  static File createCacheDir(File directory) {
    File cacheDir = new File(directory, "cache");
    cacheDir.mkdirs();
    return cacheDir;
  }

  /**
   * Copies the stream into a new file in the app's cache directory and closes it.
   */
  static File copyToCache(InputStream input, Context context) throws IOException {
    File file = new File(getGarladorDirectory(context.getCacheDir()), "image-" + randomString(8));
    OutputStream output = new FileOutputStream(file);
    try {
      byte[] buffer = new byte[8192];
      int count;
      while ((count = input.read(buffer)) != -1) {
        output.write(buffer, 0, count);
      }
    } finally {
      output.close();
      input.close();
    }
    return file;
  }

  static String drawableUri(int drawableRes, Context context) {
    return ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/"
        + drawableRes;
  }

  /**
   * A short form of a positive number, e.g. 35 gives "z".
   */
  static String encodeId(int id) {
    return Integer.toString(id, 36);
  }

  static String randomString(int length) {
    StringBuilder builder = new StringBuilder(length);
    for (int i = 0; i < length; i++) {
      builder.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
    }
    return builder.toString();
  }

  /**
   * The current time, corrected by the clock offset.
   */
  static Date now() {
    return new Date(System.currentTimeMillis() + ClockOffset.getOffset());
  }

  static File getGarladorDirectory(Context context) {
    return getGarladorDirectory(context.getFilesDir());
  }

  static File getRecordingDirectory(File directory, String recordingId) {
    return new File(directory, recordingId);
  }

  private static File getGarladorDirectory(File parent) {
    File directory = new File(parent, "garlador");
    directory.mkdirs();
    return directory;
  }
}
