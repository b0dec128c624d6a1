package compat

import android.view.WindowManager

/** Window layout parameters the overlays set only where the platform has them. */
object LayoutParamsCompat {
  /** Which sides of the window fit the system insets (API 30+). */
  fun applyFitInsetsSides(params: WindowManager.LayoutParams, sides: Int) {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) params.fitInsetsSides = sides
  }
}
