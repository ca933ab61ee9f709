package co.garlador.garlador;

/**
 * The difference in milliseconds between the server's clock and this device's.
 */
final class ClockOffset {
  private static volatile long offset;

  private ClockOffset() {}

  static long getOffset() {
    return offset;
  }

  static void setOffset(long milliseconds) {
    offset = milliseconds;
  }
}
