package co.garlador.garlador;

import android.support.annotation.DrawableRes;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;

/**
 * Configuration for a share: what is shared and what is attached. The recording's GIF is
 * attached first, else the drawable, else the asset image.
 */
public final class ShareConfig {
  Share share;
  String recordingId;
  @DrawableRes int drawableRes;
  String assetFile;

  /**
   * Set the share to send
   * @param share the share, or null for a new one
   * @return share configuration with the share set
   */
  @Keep
  public ShareConfig share(@Nullable Share share) {
    this.share = share;
    return this;
  }

  /**
   * Set the recording whose GIF is attached
   * @param id the recording id, or null for the default recording
   * @return share configuration with the recording id set
   */
  @Keep
  public ShareConfig recordingId(@Nullable String id) {
    this.recordingId = id;
    return this;
  }

  /**
   * Set a drawable to attach when the recording has no GIF
   * @param drawableRes the drawable resource, or 0 for none
   * @return share configuration with the drawable set
   */
  @Keep
  public ShareConfig drawableRes(@DrawableRes int drawableRes) {
    this.drawableRes = drawableRes;
    return this;
  }

  /**
   * Set an image asset to attach when the recording has no GIF and no drawable is set
   * @param path the path of the asset
   * @return share configuration with the asset set
   */
  @Keep
  public ShareConfig assetFile(@Nullable String path) {
    this.assetFile = path;
    return this;
  }
}
