package co.garlador.garlador;

import java.lang.reflect.Type;

class ShareDeserializer implements JsonDeserializer<Share> {
  @Override
  public Share deserialize(Value json, Type type, DeserializationContext deserializationContext) {
    return parseShare(json, type, deserializationContext);
  }

  protected Json createGson() {
    // Includes the ReferralCode adapter so that the "id" field is parsed into a ReferralCode. A
    // new instance is built on every parse.
    return new JsonBuilder()
      .addFactory(new DateTypeAdapterFactory())
      .addFactory(new UriTypeAdapterFactory())
      .addFactory(new ReferralCodeTypeAdapterFactory())
      .build();
  }

  public Share parseShare(Value json, Type type, DeserializationContext deserializationContext) {
    Json gson = createGson();
    Share share = gson.fromValue(json, Share.class);
    // A share without a user id is serialized with only "shareId" (see ShareSerializer), so the
    // code is rebuilt here from the share id alone.
    if (share.getReferralCode() == null) {
      Value jsonShareId = json.getAsValueMap().get("shareId");
      String shareId = gson.fromValue(jsonShareId, String.class);
      if (shareId != null) {
        share.setReferralCode(new ReferralCode(null, shareId, null));
      }
    }
    return share;
  }
}
