/*
 * Turns JSON into a Share using a fresh Gson with Date, Uri and ReferralCode adapters, then falls
 * back to a "shareId" field when no "id" code was read.
 */
package co.garlador.garlador;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

class ShareDeserializer implements JsonDeserializer<Share> {
  @Override
  public Share deserialize(JsonElement json, Type type, JsonDeserializationContext deserializationContext) {
    return parseShare(json, type, deserializationContext);
  }

  protected Gson createGson() {
    return new GsonBuilder()
      .registerTypeAdapterFactory(new DateTypeAdapterFactory())
      .registerTypeAdapterFactory(new UriTypeAdapterFactory())
      .registerTypeAdapterFactory(new ReferralCodeTypeAdapterFactory())
      .create();
  }

  public Share parseShare(JsonElement json, Type type, JsonDeserializationContext deserializationContext) {
    Gson gson = createGson();
    // This Gson has no Share deserializer registered, so fields map reflectively instead of
    // calling back into this class.
    Share share = gson.fromJson(json, Share.class);
    if (share.getReferralCode() == null) {
      JsonElement jsonShareId = json.getAsJsonObject().get("shareId");
      // An absent "shareId" key gives a null element, which Gson turns into a null string.
      String shareId = gson.fromJson(jsonShareId, String.class);
      if (shareId != null) {
        share.setReferralCode(new ReferralCode(null, shareId, null));
      }
    }
    return share;
  }
}
