// Stand-in for androidx.core.view (served only as an AAR): hands on to the platform's
// WindowInsetsController and WindowInsets.Type.
package androidx.core.view

import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController

object WindowCompat {
  /**
   * This stub ignores view; androidx.core builds its controller from the window and the view.
   */
  fun getInsetsController(window: Window, view: View) = WindowInsetsControllerCompat(window.insetsController)
}

class WindowInsetsControllerCompat(private val controller: WindowInsetsController?) {
  var systemBarsBehavior: Int
    get() = controller?.systemBarsBehavior ?: 0
    set(value) {
      controller?.systemBarsBehavior = value
    }

  fun hide(types: Int) = controller?.hide(types)

  fun show(types: Int) = controller?.show(types)

  companion object {
    const val BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
  }
}

object WindowInsetsCompat {
  object Type {
    fun systemBars() = WindowInsets.Type.systemBars()
  }
}
