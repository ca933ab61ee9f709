/*
 * Share lifecycle states; Gson writes and reads each by its lowercase name, such as CLICKED as
 * "clicked".
 */
package co.garlador.garlador;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep public enum ShareState {
  @SerializedName("sent") SENT,
  @SerializedName("clicked") CLICKED,
  @SerializedName("opened") OPENED,
  @SerializedName("installed") INSTALLED
}
