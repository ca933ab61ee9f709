package co.garlador.garlador;

import android.support.annotation.Keep;

@Keep public enum ShareState {
  @JsonKey(name = "sent") SENT,
  @JsonKey(name = "clicked") CLICKED,
  @JsonKey(name = "opened") OPENED,
  @JsonKey(name = "installed") INSTALLED
}
