package co.garlador.garlador;

import java.lang.reflect.Type;
import java.util.Map;

class ShareSerializer implements JsonSerializer<Share> {
  @Override
  public Value serialize(Share src, Type typeOfSrc, SerializationContext context) {
    Json gson = new JsonBuilder()
      .addFactory(new DateTypeAdapterFactory())
      .addFactory(new UriTypeAdapterFactory())
      .build();

    ValueMap b = new ValueMap();
    ReferralCode referralCode = src.getReferralCode();
    // getShareId() never returns null, so this really tests whether a referral code exists. With
    // no user id, only "shareId" is written; otherwise the combined "id" is written.
    if (referralCode != null && referralCode.getShareId() != null) {
      if (referralCode.getUserId() == null) {
        b.add("shareId", gson.toValue(referralCode.getShareId()));
      } else {
        b.add("id", gson.toValue(referralCode.toString()));
      }
    }
    // The url is written as a string, so getUrl() must not be null.
    b.add("url", gson.toValue(src.getUrl().toString()));
    b.add("state", gson.toValue(src.getState()));
    b.add("createdAt", gson.toValue(src.getCreatedAt()));
    b.add("updatedAt", gson.toValue(src.getUpdatedAt()));
    b.add("data", gson.toValueOfType(src.getData(), new TypeToken<Map<String, String>>(){}.getType()));

    return  b;
  }
}
