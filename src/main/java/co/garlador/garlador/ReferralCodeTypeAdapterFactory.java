/*
 * Gson factory that supplies a ReferralCode adapter and declines every other type. Writing emits
 * the code's toString, which is the user id followed by the share id, or JSON null for a null
 * code. Reading takes one string token and passes it to parse, which by default asks the Garlador
 * referral store to split it.
 */
package co.garlador.garlador;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

class ReferralCodeTypeAdapterFactory implements TypeAdapterFactory {
  @Override
  public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
    Class<? super T> rawType = type.getRawType();
    // Returning null makes Gson ask the next registered factory.
    if (rawType != ReferralCode.class) {
      return null;
    }

    return (TypeAdapter<T>) new TypeAdapter<ReferralCode>() {
      @Override
      public void write(JsonWriter out, ReferralCode value) throws IOException {
        writeCode(out, value);
      }

      @Override
      public ReferralCode read(JsonReader in) throws IOException {
        return readCode(in);
      }

      public void writeCode(JsonWriter out, ReferralCode value) throws IOException {
        if (value == null) {
          out.nullValue();
        } else {
          out.value(value.toString());
        }
      }

      // nextString accepts a string or number token and throws on anything else.
      public ReferralCode readCode(JsonReader in) throws IOException {
        // Reads a plain JSON string and leaves splitting it to the Garlador instance.
        return parse(in.nextString());
      }
    };
  }

  /**
   * Protected so that parsing can be overridden without going through the Garlador singleton.
   */
  protected ReferralCode parse(String jsonCode) {
    return Garlador.getReferralStore().parseReferralCode(jsonCode);
  }
}
