package expo.modules.viwabubble

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import app.caption.CloseBubbleOverlay
import kotlin.coroutines.resume
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The floating bubble: an overlay window drawn with [BubbleRenderer]. A tap calls [onTap], a long
 * press [onLongPress]. A drag moves the bubble and shows the close target, and a drop on the
 * target calls [onDismiss]. The drag is also offered to [gestureListener]: when its onDown takes
 * it, the moves drive the lens too, and a lift elsewhere than on the target ends it there (a drop
 * on the target cancels it).
 */
class ViwaBubbleController(
  private val context: Context,
  private val onTap: () -> Unit,
  private val onDismiss: () -> Unit,
  private val onLongPress: () -> Unit,
  private val gestureListener: BubbleGestureListener,
) {
  interface BubbleGestureListener {
    /** A press begins at screen point x, y; true when the listener takes the gesture. */
    fun onDown(x: Float, y: Float): Boolean
    fun onDrag(x: Float, y: Float)
    fun onUp(x: Float, y: Float)
    fun cancel()
  }

  private val windowManager = context.getSystemService(WindowManager::class.java)
  private val density = context.resources.displayMetrics.density
  private val sizePx = (64 * density).roundToInt()
  private val handler = Handler(Looper.getMainLooper())
  private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
  private val closeTarget = CloseBubbleOverlay(context)

  /** The bubble's mood: happy, idle, sleepy, sad or confused. */
  var mood: String = "idle"
    private set
  var suspended = false
    private set
  val isAttached: Boolean get() = attached

  private var attached = false
  private var hiddenAlpha = 1f

  val view: View = BubbleView()

  val params = WindowManager.LayoutParams(
    sizePx,
    sizePx,
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY else WindowManager.LayoutParams.TYPE_PHONE,
    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
    PixelFormat.TRANSLUCENT,
  ).apply { gravity = Gravity.START or Gravity.TOP }

  fun attach() {
    if (attached) return
    resetPosition()
    runCatching { windowManager.addView(view, params) }.onSuccess { attached = true }
    closeTarget.attach()
  }

  fun destroy() {
    handler.removeCallbacksAndMessages(null)
    closeTarget.detach()
    if (attached) runCatching { windowManager.removeView(view) }
    attached = false
  }

  /** Back to the right edge, a third of the way down the screen. */
  fun resetPosition() {
    val metrics = context.resources.displayMetrics
    params.x = metrics.widthPixels - sizePx - (8 * density).roundToInt()
    params.y = metrics.heightPixels / 3
    update()
  }

  /** Shows the bubble (if it was hidden) in [mood]. */
  fun show(mood: String) {
    setMood(mood)
    hiddenAlpha = 1f
    applyVisibility()
  }

  fun setMood(mood: String) {
    this.mood = mood
    view.invalidate()
  }

  /** Hidden while the app's own screens are up. */
  fun setSuspended(value: Boolean) {
    suspended = value
    applyVisibility()
  }

  /** Fades out; returns once the bubble is fully hidden, so a frame grab won't see it. */
  suspend fun hideAnimated() = animateAlpha(0f)

  suspend fun showAnimated() = animateAlpha(1f)

  private suspend fun animateAlpha(target: Float) = suspendCancellableCoroutine { cont ->
    val animator = ValueAnimator.ofFloat(view.alpha, target).setDuration(120)
    animator.addUpdateListener { view.alpha = it.animatedValue as Float }
    animator.addListener(object : android.animation.AnimatorListenerAdapter() {
      override fun onAnimationEnd(animation: android.animation.Animator) {
        hiddenAlpha = target
        applyVisibility()
        if (cont.isActive) cont.resume(Unit)
      }
    })
    cont.invokeOnCancellation { animator.cancel() }
    animator.start()
  }

  private fun applyVisibility() {
    view.alpha = if (suspended) 0f else hiddenAlpha
    view.visibility = if (suspended || hiddenAlpha == 0f) View.INVISIBLE else View.VISIBLE
  }

  private fun update() {
    if (attached) runCatching { windowManager.updateViewLayout(view, params) }
  }

  /** Whether the bubble's centre lies on the close target. */
  private fun overCloseTarget(): Boolean {
    val cx = params.x + sizePx / 2f
    val cy = params.y + sizePx / 2f
    return hypot(cx - closeTarget.centerX, cy - closeTarget.centerY) < 48 * density
  }

  private inner class BubbleView : View(context) {
    private val renderer = BubbleRenderer(density)
    private val body = Paint(Paint.ANTI_ALIAS_FLAG)
    private val eye = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = BubbleRenderer.backgroundColor }

    private var downRawX = 0f
    private var downRawY = 0f
    private var startX = 0
    private var startY = 0
    private var dragging = false
    private var lensGesture = false
    private var longPressed = false
    private val longPress = Runnable {
      longPressed = true
      onLongPress()
    }

    override fun onDraw(canvas: Canvas) {
      val cx = width / 2f
      val cy = height * 0.56f
      val r = width * 0.3f
      renderer.drawPin(canvas, cx, cy, r, handProgress = if (mood == "happy") 1f else 0.4f, dotFade = if (mood == "sleepy") 0.2f else 1f)
      body.color = when (mood) {
        "happy" -> BubbleRenderer.primaryColor
        "sad" -> 0xFF5B6B8C.toInt()
        "sleepy" -> 0xFF8A8FA3.toInt()
        "confused" -> 0xFF7A5BA8.toInt()
        else -> BubbleRenderer.primaryColor
      }
      canvas.drawCircle(cx, cy, r, body)
      canvas.drawCircle(cx - r * 0.35f, cy - r * 0.1f, r * 0.12f, eye)
      canvas.drawCircle(cx + r * 0.35f, cy - r * 0.1f, r * 0.12f, eye)
      renderer.drawRing(canvas, cx, cy, r)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
      when (event.actionMasked) {
        MotionEvent.ACTION_DOWN -> {
          downRawX = event.rawX
          downRawY = event.rawY
          startX = params.x
          startY = params.y
          dragging = false
          longPressed = false
          lensGesture = false
          handler.postDelayed(longPress, ViewConfiguration.getLongPressTimeout().toLong())
        }
        MotionEvent.ACTION_MOVE -> {
          val dx = event.rawX - downRawX
          val dy = event.rawY - downRawY
          if (!dragging && !longPressed && hypot(dx, dy) > touchSlop) {
            handler.removeCallbacks(longPress)
            // A drag is offered to the lens too; either way it moves the bubble.
            lensGesture = gestureListener.onDown(downRawX, downRawY)
            dragging = true
            val metrics = context.resources.displayMetrics
            closeTarget.moveTo(metrics.widthPixels, metrics.heightPixels)
          }
          if (lensGesture) gestureListener.onDrag(event.rawX, event.rawY)
          if (dragging) {
            params.x = startX + dx.roundToInt()
            params.y = startY + dy.roundToInt()
            update()
            closeTarget.setHighlighted(overCloseTarget())
          }
        }
        MotionEvent.ACTION_UP -> {
          handler.removeCallbacks(longPress)
          val dropped = dragging && overCloseTarget()
          if (dragging) closeTarget.hide()
          when {
            dropped -> {
              if (lensGesture) gestureListener.cancel()
              onDismiss()
            }
            lensGesture -> gestureListener.onUp(event.rawX, event.rawY)
            !dragging && !longPressed -> onTap()
          }
        }
        MotionEvent.ACTION_CANCEL -> {
          handler.removeCallbacks(longPress)
          if (lensGesture) gestureListener.cancel()
          if (dragging) closeTarget.hide()
        }
      }
      return true
    }
  }
}
