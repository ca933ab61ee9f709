/*
 * Names four frame kinds, three SPDY and one HTTP/2.0, with predicates that test which kind a
 * value is.
 */
package co.garlador.garlador;

public enum FrameType {
    SPDY_SYN_STREAM, SPDY_REPLY, SPDY_HEADERS, HTTP_20_HEADERS;

    /**
     * HTTP_20_HEADERS returns false here; only the two SPDY kinds match.
     */
    public boolean isReplyOrHeaders() {
        return this.equals(SPDY_REPLY) || this.equals(SPDY_HEADERS);
    }

    public boolean isSynStream() {
        return this.equals(SPDY_SYN_STREAM);
    }

    public boolean isHeaders() {
        return this.equals(SPDY_HEADERS);
    }

    public boolean isReply() {
        return this.equals(SPDY_REPLY);
    }
}
