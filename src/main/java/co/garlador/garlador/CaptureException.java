package co.garlador.garlador;

/**
 * Thrown when screen capture fails.
 */
class CaptureException extends Exception {
  /**
   * Checked, so callers of prepare() must handle a view that cannot be captured.
   */
  public CaptureException(String message) {
    super(message);
  }
}
