/*
 * Writes the given display-cutout mode into the LayoutParams. This field exists only from Android
 * API level 28.
 */
package app.window;

import android.view.WindowManager;

public abstract class WindowCutoutHelper {

  public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams layoutParams,
      int layoutInDisplayCutoutMode) {

    layoutParams.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode;
  }
}
