/*
 * Converts dp values to pixels using a screen density cached once by init.
 */
package com.ralroza;

import android.content.Context;
import android.util.DisplayMetrics;

class Dimen {
  private static float density = -1;

  static void init(Context context) {
    if (density < 0) {
      DisplayMetrics metrics = context.getResources().getDisplayMetrics();
      density = metrics.density;
    }
  }

  static int dp(float value) {
    // Before init, the value is returned unchanged as pixels.
    if (density < 0) return (int) value;
    return (int) (value * density + 0.5f);
  }
}
