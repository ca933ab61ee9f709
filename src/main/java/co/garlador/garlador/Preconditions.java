/*
 * Static argument guards: checkNotNull returns its non-null argument, and both checks throw
 * without a message.
 */
package co.garlador.garlador;

public final class Preconditions {
  public static <T> T checkNotNull(T ref) {
    if (ref == null) {
      throw new NullPointerException();
    }
    return ref;
  }

  public static void checkArgument(boolean check) {
    if (!check) {
      throw new IllegalArgumentException();
    }
  }
}
