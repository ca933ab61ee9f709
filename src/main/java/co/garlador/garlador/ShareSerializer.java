/*
 * Writes a Share as a JSON object by hand, using a Gson with Date and Uri adapters for each field.
 */
package co.garlador.garlador;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

class ShareSerializer implements JsonSerializer<Share> {
  @Override
  public JsonElement serialize(Share src, Type typeOfSrc, JsonSerializationContext context) {
    Gson gson = new GsonBuilder()
      .registerTypeAdapterFactory(new DateTypeAdapterFactory())
      .registerTypeAdapterFactory(new UriTypeAdapterFactory())
      .create();

    JsonObject json = new JsonObject();
    ReferralCode referralCode = src.getReferralCode();
    if (referralCode != null && referralCode.getShareId() != null) {
      // getUserId may return the user id stored in shared preferences; without either one, only
      // the share id goes out, under "shareId", which ShareDeserializer reads back.
      if (referralCode.getUserId() == null) {
        json.add("shareId", gson.toJsonTree(referralCode.getShareId()));
      } else {
        // For example, user id "abcdefgh" and share id "x1" give "id": "abcdefghx1".
        json.add("id", gson.toJsonTree(referralCode.getUserId() + referralCode.getShareId()));
      }
    }
    // The url is written as its string form; getUrl must not be null here.
    json.add("url", gson.toJsonTree(src.getUrl().toString()));
    json.add("state", gson.toJsonTree(src.getState()));
    json.add("createdAt", gson.toJsonTree(src.getCreatedAt()));
    json.add("updatedAt", gson.toJsonTree(src.getUpdatedAt()));
    json.add("data", gson.toJsonTree(src.getData(), new TypeToken<Map<String, String>>(){}.getType()));

    return json;
  }
}
