package co.garlador.garlador;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Writes the SDK's log lines to the Android log and keeps the recent ones for debug data. Debug
 * lines reach the Android log only while debug is enabled, but every line is kept.
 */
final class Logger {
  static final AtomicBoolean debugEnabled = new AtomicBoolean(false);

  private static final String TAG = "Garlador";
  private static final RingBuffer<String> recentLines = new RingBuffer<String>(200);
  private static String packageName;

  private Logger() {}

  static void setPackageName(String name) {
    packageName = name;
  }

  static void timing(String name, long startTimeNs) {
    debug("%s took %.2f ms", name, (System.nanoTime() - startTimeNs) / 1e6);
  }

  static void error(Throwable error) {
    write(Log.ERROR, "%s", stackTrace(error));
  }

  static void info(String format, Object... args) {
    write(Log.INFO, format, args);
  }

  static void warn(String format, Object... args) {
    write(Log.WARN, format, args);
  }

  static void debug(String format, Object... args) {
    write(Log.DEBUG, format, args);
  }

  static void log(String format, Object... args) {
    info(format, args);
  }

  /**
   * Keeps an exception that was handled, so that it is part of the debug data.
   */
  static void captureException(Throwable error) {
    write(Log.WARN, "Captured exception: %s", stackTrace(error));
  }

  static String stackTrace(Throwable error) {
    StringWriter writer = new StringWriter();
    error.printStackTrace(new PrintWriter(writer));
    return writer.toString();
  }

  /**
   * A copy of the recent lines, oldest first.
   */
  static RingBuffer<String> getDebugData() {
    return recentLines.copy();
  }

  private static void write(int priority, String format, Object... args) {
    // A message without arguments is taken as it is, so a '%' in it cannot break formatting.
    String message = args.length == 0 ? format : String.format(Locale.ENGLISH, format, args);
    String line = String.format(Locale.ENGLISH, "%tFT%<tT.%<tL %s %s%s", System.currentTimeMillis(),
        "VDIWE".charAt(priority - Log.VERBOSE),
        packageName == null ? "" : packageName + ": ", message);
    recentLines.add(line);
    if (priority != Log.DEBUG || debugEnabled.get()) {
      Log.println(priority, TAG, message);
    }
  }
}
