/*
 * An ImageView that starts an animation as soon as it receives one.
 */
package co.garlador.garlador.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * An ImageView that plays the AnimationDrawable it is given.
 */
public class GifImageView extends ImageView {

  public GifImageView(Context context) {
    super(context);
  }

  @Override
  public void setImageDrawable(Drawable drawable) {
    super.setImageDrawable(drawable);
    // Starting here lets previews play without a separate start call; other drawables are shown
    // unchanged.
    if (drawable instanceof AnimationDrawable) {
      ((AnimationDrawable) drawable).start();
    }
  }
}
