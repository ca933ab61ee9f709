package co.garlador.garlador;

/**
 * Unchecked base of the SDK's own exceptions.
 */
public class BaseException extends RuntimeException {
    public BaseException(final String message) {
        super(message);
    }

    public BaseException(final Throwable cause) {
        super(cause);
    }
}
