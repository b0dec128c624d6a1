package app.caption

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.Gravity
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import compat.LayoutParamsCompat
import kotlin.math.roundToInt

/**
 * Close target shown near the bottom of the screen. Highlights red when the
 * dragged bubble is over it, and passes all touches through.
 */
class CloseBubbleOverlay(context: Context) {
  private val windowManager = context.getSystemService(WindowManager::class.java)
  private val density = context.resources.displayMetrics.density

  /**
   * For example, at density 2.75 this is 154 px, and boxSizePx is 216 px.
   */
  private val sizePx: Int = (56 * density).roundToInt()
  // Give some breathing room around the target so that the outside white ring is not clipped.
  private val boxSizePx: Int = (sizePx * 1.4f).roundToInt()
  private val marginPx: Int = (40 * density).roundToInt()

  private val background = GradientDrawable().apply {
    shape = GradientDrawable.OVAL
    setColor(Color.parseColor("#990A1628"))
    setStroke((density * 1.5f).roundToInt(), Color.parseColor("#B3FFFFFF"))
  }

  private val label: TextView = TextView(context).apply {
    background = this@CloseBubbleOverlay.background
    text = "✕"
    textSize = 20f
    setTextColor(Color.WHITE)
    gravity = Gravity.CENTER
  }

  private val container: FrameLayout = FrameLayout(context).apply {
    // The overlay starts invisible in both the view and the window, and moveTo makes it visible.
    alpha = 0f
    addView(label, FrameLayout.LayoutParams(sizePx, sizePx, Gravity.CENTER))
  }

  private val params: WindowManager.LayoutParams = WindowManager.LayoutParams(
    boxSizePx,
    boxSizePx,
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 2038 else WindowManager.LayoutParams.TYPE_PHONE,
    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
      WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
      WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
    PixelFormat.TRANSLUCENT,
  ).apply {
    // Top-left gravity makes x and y screen offsets, which centerX and centerY rely on.
    gravity = Gravity.START or Gravity.TOP
    alpha = 0f
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      // With no inset fitting, y isn't shifted by system bars, and moveTo subtracts the navigation
      // bar itself.
      fitInsetsTypes = 0
      LayoutParamsCompat.applyFitInsetsSides(this, WindowInsets.Side.LEFT or WindowInsets.Side.TOP)
    }
  }

  private var attached = false
  private var highlighted = false

  /** Center of the target in screen coordinates, kept in sync by [moveTo]. */
  var centerX: Int = 0
    private set
  var centerY: Int = 0
    private set

  val isHighlighted: Boolean get() = highlighted

  fun attach() {
    if (attached) return
    try {
      windowManager.addView(container, params)
      // attached is set only if addView succeeds, and later layout updates are skipped otherwise.
      attached = true
    } catch (_: Throwable) {
    }
  }

  /** Fade out, then make the window fully transparent. */
  fun hide() {
    setHighlighted(false)
    container.animate()
      .alpha(0f)
      .setDuration(140)
      .withEndAction {
        // The window alpha drops to zero only after the fade has finished.
        params.alpha = 0f
        if (attached) {
          try { windowManager.updateViewLayout(container, params) } catch (_: Throwable) {}
        }
      }
      .start()
  }

  fun detach() {
    if (attached) {
      try { windowManager.removeView(container) } catch (_: Throwable) {}
    }
    // The state is reset even if removeView threw.
    attached = false
    setHighlighted(false)
  }

  /** Highlight when the dragged bubble is over the target. */
  fun setHighlighted(value: Boolean) {
    // Repeated calls with the same value during a drag don't restart the animation.
    if (value == highlighted) return
    highlighted = value
    background.setColor(Color.parseColor(if (value) "#FF4757" else "#990A1628"))
    label.animate().scaleX(if (value) 1.25f else 1f).scaleY(if (value) 1.25f else 1f).setDuration(120).start()
  }

  fun moveTo(screenWidth: Int, screenHeight: Int) {
    // Center horizontally and sit above the navigation bar.
    val realWidth = screenWidth
    val realHeight = screenHeight

    val x = (realWidth - boxSizePx) / 2
    // For example, at 1080x2400 with a 216 px box, 110 px margin and 132 px nav bar, x is 432, y
    // is 1942 and the center is (540, 2050).
    val y = realHeight - boxSizePx - marginPx - navigationBarHeight(realWidth > realHeight)
    params.x = x
    params.y = y
    params.alpha = 1f
    centerX = x + boxSizePx / 2
    centerY = y + boxSizePx / 2
    if (attached) {
      try { windowManager.updateViewLayout(container, params) } catch (_: Throwable) {}
    }
    setHighlighted(false)
    container.animate().alpha(1f).setDuration(160).start()
  }

  // Height of the system navigation bar for the given orientation, or 0 if unknown.
  private fun navigationBarHeight(landscape: Boolean): Int {
    val resources = label.resources
    val resourceId = resources.getIdentifier(
      if (landscape) "navigation_bar_height_landscape" else "navigation_bar_height",
      "dimen",
      "android",
    )
    // getIdentifier returns 0 when the resource doesn't exist, so the height is taken as 0.
    return if (resourceId != 0) resources.getDimensionPixelSize(resourceId) else 0
  }
}
