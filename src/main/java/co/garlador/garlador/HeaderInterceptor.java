/*
 * Adds a fixed set of headers to every OkHttp request. The Builder collects name and value pairs
 * in insertion order, and build() gives the interceptor its own copy, so later add calls on the
 * builder do not change an interceptor already built.
 */
package co.garlador.garlador;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds fixed headers to every request.
 */
final class HeaderInterceptor implements Interceptor {
  private final Map<String, String> headers;

  private HeaderInterceptor(Map<String, String> headers) {
    this.headers = headers;
  }

  @Override
  public Response intercept(Chain chain) throws IOException {
    Request.Builder request = chain.request().newBuilder();
    for (Map.Entry<String, String> header : headers.entrySet()) {
      // header() replaces any value the request already had under the same name.
      request.header(header.getKey(), header.getValue());
    }
    return chain.proceed(request.build());
  }

  static final class Builder {
    private final Map<String, String> headers = new LinkedHashMap<String, String>();

    Builder add(String name, String value) {
      headers.put(name, value);
      return this;
    }

    HeaderInterceptor build() {
      return new HeaderInterceptor(new LinkedHashMap<String, String>(headers));
    }
  }
}
