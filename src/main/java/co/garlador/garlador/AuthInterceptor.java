/*
 * Adds authentication to each outgoing OkHttp request. The Builder gathers the client token and
 * secret, the identity and a fallback content type. The constructor turns them into fixed header
 * values once, and intercept copies them onto every request before passing it down the chain.
 */
package co.garlador.garlador;

import java.io.IOException;

import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Signs every request with the app's credentials and the user's identity. A request body without
 * a media type of its own is sent as the builder's content type.
 */
final class AuthInterceptor implements Interceptor {
  private final String credentials;
  private final String identity;
  private final MediaType contentType;

  private AuthInterceptor(Builder builder) {
    // Credentials.basic encodes token and secret as a Basic authorization value, built once and
    // reused for every request.
    this.credentials = Credentials.basic(builder.clientToken, builder.clientSecret);
    this.identity = builder.identity;
    this.contentType = MediaType.parse(builder.contentType);
  }

  @Override
  public Response intercept(Chain chain) throws IOException {
    Request request = chain.request();
    // header() replaces any value the caller already set under these names; String.valueOf sends a
    // null identity as the text null instead of handing null to header().
    Request.Builder signed = request.newBuilder()
        .header("Authorization", credentials)
        .header("X-Garlador-Identity", String.valueOf(identity));
    RequestBody body = request.body();
    if (body != null && body.contentType() == null) {
      signed.header("Content-Type", contentType.toString());
    }
    return chain.proceed(signed.build());
  }

  static final class Builder {
    private final String clientToken;
    private final String clientSecret;
    private String identity;
    private String contentType = "application/octet-stream";

    Builder(String clientToken, String clientSecret) {
      this.clientToken = clientToken;
      this.clientSecret = clientSecret;
    }

    Builder identity(String identity) {
      this.identity = identity;
      return this;
    }

    Builder contentType(String contentType) {
      this.contentType = contentType;
      return this;
    }

    AuthInterceptor build() {
      return new AuthInterceptor(this);
    }
  }
}
