/*
 * Carries either a message or a wrapped cause through to BaseException.
 */
package co.garlador.garlador;

public final class ShareException extends BaseException {
    public ShareException(final String cause) {
        super(cause);
    }
    public ShareException(final Throwable cause) {
        super(cause);
    }
}
