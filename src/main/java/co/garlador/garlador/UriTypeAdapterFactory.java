/*
 * Gson factory that handles only android.net.Uri, writing its string form and reading it back with
 * Uri.parse. The nullSafe wrapper writes and reads JSON null itself, so readUri only sees non-null
 * tokens.
 */
package co.garlador.garlador;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

class UriTypeAdapterFactory implements TypeAdapterFactory {
  @Override
  public <T> TypeAdapter<T> create(final Gson gson, TypeToken<T> type) {
    Class<? super T> rawType = type.getRawType();
    // Returning null makes Gson ask the next registered factory.
    if (rawType != Uri.class) {
      return null;
    }

    return (TypeAdapter<T>) new TypeAdapter<Uri>() {
      @Override
      public void write(JsonWriter out, Uri value) throws IOException {
        writeUri(out, value);
      }

      @Override
      public Uri read(JsonReader in) throws IOException {
        return readUri(in);
      }

      public void writeUri(JsonWriter out, Uri value) throws IOException {
        if (value == null) {
          out.nullValue();
        } else {
          out.value(value.toString());
        }
      }

      public Uri readUri(JsonReader in) throws IOException {
        // nextString accepts a string or number token and throws on anything else.
        return Uri.parse(in.nextString());
      }
    }.nullSafe();
  }
}
