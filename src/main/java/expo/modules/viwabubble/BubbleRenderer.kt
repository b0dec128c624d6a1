package expo.modules.viwabubble

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import kotlin.math.cos
import kotlin.math.sin

// Hand-rolled bubble renderer. Draws a bubble's two triangular hands, a stem
// ending in a glowing end-dot, and a ring outline. All radii/strokes are built
// from `radius`/`scale`.
internal class BubbleRenderer(private val scale: Float) {
  private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = backgroundColor }
  private val accentPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = accentColor }
  private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE
    color = backgroundColor
  }
  private val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE
    color = Color.argb(80, 0, 0, 0)
  }
  private val stemPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE
    strokeCap = Paint.Cap.ROUND
    color = backgroundColor
  }
  private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = highlightColor }
  private val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = highlightColor }
  private val path = Path()

  // One triangular hand: an outer filled triangle and a smaller accent triangle
  // inside it. side -1 = left, +1 = right; handProgress 0→1 moves the hand.
  private fun drawHand(canvas: Canvas, cx: Float, cy: Float, radius: Float, side: Int, handProgress: Float) {
    // p runs opposite to handProgress. At progress 0 the hand sits at 54°, its tip 1.5×radius out
    // and swung a further 30°; at 1 it sits at 40°, its tip 1.72×radius out and swung only 2°.
    val spin = handProgress
    val p = 1 - spin
    val midAngleDeg = 40 + 14 * p.toDouble()
    val midAngle = Math.toRadians(midAngleDeg)
    val halfSpreadAngle = Math.toRadians(22.0)
    val tipLength = radius * (1.72f - 0.22f * p)
    val tipAngle = Math.toRadians(2.0 + 28.0 * p)

    // Angles run clockwise from straight up, with y negated for screen space. Multiplying by side
    // mirrors x, so the left hand reflects the right one across the vertical through cx.
    fun pt(angle: Double, distance: Float) = floatArrayOf(
      cx + side * distance * sin(angle).toFloat(),
      cy - distance * cos(angle).toFloat(),
    )

    // The one shared path is reset before each triangle so no earlier segments get drawn again.
    path.reset()
    val topAngle = midAngle - halfSpreadAngle
    val topCorner = pt(topAngle, radius * 0.9f)
    path.moveTo(topCorner[0], topCorner[1])
    val tip = pt(midAngle + tipAngle, tipLength)
    path.lineTo(tip[0], tip[1])
    val bottomCorner = pt(midAngle + halfSpreadAngle, radius * 0.9f)
    path.lineTo(bottomCorner[0], bottomCorner[1])
    path.close()
    canvas.drawPath(path, fillPaint)

    path.reset()
    val innerHalf = halfSpreadAngle * 0.55f
    val innerTopAngle = midAngle - innerHalf
    // Inner corners sit at 1.02×radius, just outside the outer corners at 0.9×radius. They span
    // 0.55 of the outer spread, and the inner tip is pulled in by 0.22×radius.
    val innerTopCorner = pt(innerTopAngle, radius * 1.02f)
    path.moveTo(innerTopCorner[0], innerTopCorner[1])
    val innerTip = pt(midAngle + tipAngle, tipLength - radius * 0.22f)
    path.lineTo(innerTip[0], innerTip[1])
    val innerBottomCorner = pt(midAngle + innerHalf, radius * 1.02f)
    path.lineTo(innerBottomCorner[0], innerBottomCorner[1])
    path.close()
    canvas.drawPath(path, accentPaint)
  }

  // Centered bubble body: triangular hands + a short stem ending in a glowing
  // end-dot at the top-center. handProgress drives the hands, dotFade the dot's
  // opacity; both 0→1.
  fun drawPin(c: Canvas, cx: Float, cy: Float, radius: Float, handProgress: Float, dotFade: Float) {
    intArrayOf(-1, 1).forEach { drawHand(c, cx, cy, radius, it, handProgress) }

    // Stem + end-dot at the top-center.
    stemPaint.strokeWidth = minOf(radius * 0.09f, 1.5f * scale)
    val topY = cy - radius
    val stemTopY = topY - radius * 0.42f
    c.drawLine(cx, topY, cx, stemTopY, stemPaint)
    val dotR = minOf(radius * 0.13f, 2.2f * scale)
    // Soft luminous halo
    glowPaint.alpha = (90 * dotFade).toInt()
    c.drawCircle(cx, stemTopY, dotR * 2.3f, glowPaint)
    // Bright dot
    dotPaint.alpha = (110 + 145 * dotFade).toInt()
    c.drawCircle(cx, stemTopY, dotR, dotPaint)
  }

  // Ring outline drawn over a wider, translucent dark shadow ring.
  fun drawRing(c: Canvas, cx: Float, cy: Float, radius: Float) {
    strokePaint.strokeWidth = minOf(radius * 0.11f, 2f * scale)
    // The shadow is 3×scale wider than the ring and drawn first, so 1.5×scale of it shows on each
    // side.
    shadowPaint.strokeWidth = strokePaint.strokeWidth + 3 * scale
    // Centering the stroke at radius + width/2 puts its inner edge on radius. The ring then pulls
    // in by 0.5, so it overlaps the body edge by half a pixel.
    c.drawCircle(cx, cy, radius + strokePaint.strokeWidth / 2f, shadowPaint)
    c.drawCircle(cx, cy, radius + strokePaint.strokeWidth / 2f - 0.5f, strokePaint)
  }

  companion object {
    val backgroundColor = Color.parseColor("#F2EEE6")
    val primaryColor = Color.parseColor("#1B3E8F")
    val accentColor = Color.parseColor("#F4A7C3")
    val highlightColor = Color.parseColor("#5EC8FF")
  }
}
