/*
 * Turns an API key string into configuration: the key is Base64 text of raw deflate data
 * compressed against a preset dictionary, and it inflates to JSON that Gson maps onto these
 * fields. The id and secret sit in a nested "secret" object and are read through the getters.
 */
package co.garlador.garlador;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.Inflater;
import java.util.zip.InflaterOutputStream;

class AppConfig {
  // Predefined dictionary used to compress the payloads
  private static final byte[] dictionary = ("customDomain"
                                          + "serverPublicKey"
                                          + "appIdentifier"
                                          + "secret"
                                          + "id\":").getBytes();

  @SerializedName("appIdentifier")
  private String appIdentifier;

  @SerializedName("secret")
  private Credentials credentials;

  private AppConfig() {}

  public static AppConfig decode(String apiKey) {
    byte[] bytes = Base64.decode(apiKey, Base64.NO_WRAP);
    // true selects raw deflate with no zlib header, so the dictionary is set before any data is
    // written instead of on request.
    Inflater decompresser = new Inflater(true);
    decompresser.setDictionary(dictionary);

    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    InflaterOutputStream decompressed = new InflaterOutputStream(buffer, decompresser);
    try {
      decompressed.write(bytes);
      String jsonString = new String(buffer.toByteArray(), "UTF-8");
      return new Gson().fromJson(jsonString, AppConfig.class);
    } catch (IOException e) {
      // Corrupt compressed data surfaces as a ZipException, which is an IOException, and is
      // rethrown without its cause; Gson parse errors are not caught here and propagate.
      throw new RuntimeException("Invalid app configuration");
    }
  }

  public String getId() {
    // credentials is null when the JSON had no "secret" object, and then this throws
    // NullPointerException.
    return credentials.id;
  }

  public String getSecret() {
    return credentials.secret;
  }

  public String getAppIdentifier() {
    return appIdentifier;
  }

  private class Credentials {
    @SerializedName("id")
    private String id;

    @SerializedName("secret")
    private String secret;
  }
}
