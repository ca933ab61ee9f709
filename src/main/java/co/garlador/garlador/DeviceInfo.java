/*
 * Describes the device for event payloads. The build fields are read when an instance is made,
 * create fills the screen size from the context's display metrics, and Gson writes each field
 * under its serialized name.
 */
package co.garlador.garlador;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import com.google.gson.annotations.SerializedName;

/**
 * The device the app runs on, as sent with events.
 */
final class DeviceInfo {
  @SerializedName("manufacturer")
  final String manufacturer = Build.MANUFACTURER;

  @SerializedName("model")
  final String model = Build.MODEL;

  @SerializedName("osVersion")
  final String osVersion = Build.VERSION.RELEASE;

  @SerializedName("screenWidth")
  int screenWidth;

  @SerializedName("screenHeight")
  int screenHeight;

  private DeviceInfo() {}

  static DeviceInfo create(Context context) {
    DeviceInfo info = new DeviceInfo();
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    // Sizes are in pixels, as the display metrics report them.
    info.screenWidth = metrics.widthPixels;
    info.screenHeight = metrics.heightPixels;
    return info;
  }
}
