package expo.modules.viwabubble

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import kotlin.math.sqrt

/**
 * Recording indicator for the overlay: the bubble's ring with a filled disc
 * and a line sweeping through it.
 */
private class RecordingIndicatorView(context: Context) : View(context) {
  private val density = context.resources.displayMetrics.density
  private val ring = BubbleRenderer(density)
  private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = BubbleRenderer.primaryColor }
  private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    strokeWidth = 1.6f * density
    strokeCap = Paint.Cap.ROUND
    color = BubbleRenderer.highlightColor
  }
  private val clipPath = Path()
  private val startTime = System.currentTimeMillis()

  // Whether the line is sweeping; when false it rests at the center.
  private var recording = true

  fun setRecording(value: Boolean) {
    recording = value
    invalidate()
  }

  override fun onDraw(c: Canvas) {
    // Geometry scales with the view. For example, at width 100 the radius is 28 and the center
    // sits 64% of the way down.
    val r = width * 0.28f
    val cx = width / 2f
    val cy = height * 0.64f

    // Draw order: pin, then the disc over it, then the line clipped to the disc, with the ring
    // last on top.
    ring.drawPin(c, cx, cy, r, handProgress = 0.8f, dotFade = 1f)
    c.drawCircle(cx, cy, r, fillPaint)

    // One horizontal line sweeping down through the ring and looping.
    val period = 2200L
    val phase = ((System.currentTimeMillis() - startTime) % period) / period.toFloat()
    // The line travels from cy - 0.7r to cy + 0.7r once every 2200 ms. With r = 28 that is ±19.6
    // around the center. When not recording it rests at cy.
    val lineY = cy - r * 0.7f + r * 1.4f * if (recording) phase else 0.5f
    val dy = lineY - cy
    // Half the chord at lineY, shortened to 80%. The clamp keeps sqrt away from a slightly
    // negative value caused by rounding.
    val half = sqrt((r * r - dy * dy).coerceAtLeast(0f)) * 0.8f
    c.save()
    clipPath.reset()
    clipPath.addCircle(cx, cy, r, Path.Direction.CW)
    c.clipPath(clipPath)
    c.drawLine(cx - half, lineY, cx + half, lineY, linePaint)
    c.restore()

    ring.drawRing(c, cx, cy, r)

    // Keep animating only while recording.
    if (recording) postInvalidateOnAnimation()
  }
}
