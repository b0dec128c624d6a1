/*
 * Shows the lens as a small overlay window that follows touch moves. A single OCR pass over the
 * screenshot shares its result through a CompletableDeferred. Moves made before that read
 * completes only reposition the lens, and later moves look up the word under the finger. Touch up
 * waits for the read and makes at most one region read, then finish() removes the window, recycles
 * the screenshot and calls onDone once. After finishing, every public entry point returns without
 * acting.
 */
package expo.modules.viwabubble

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import kotlin.math.roundToInt
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The magnifier that a press-and-drag on the bubble turns into: a circle over the finger showing
 * the word under it. The screenshot is read once in full; where that read finds no word under the
 * finger, a small region around it is read again, scaled up. Lifting the finger ends the lens with
 * an [Outcome]: "picked" with the word and its line, "empty", or the reason it was dismissed.
 */
class MagnifierLens(
  private val context: Context,
  private val scope: CoroutineScope,
  private val recognize: suspend (Bitmap) -> OcrEngine.Result,
  private val recognizeRegion: suspend (Bitmap, Rect) -> OcrEngine.Result,
  private val onDone: (Outcome) -> Unit,
) {
  /**
   * ocrMs is the full read's time and elapsedMs is counted from construction. context is the
   * picked line's text or empty, and drm is set only on an empty outcome whose screen was mostly
   * black.
   */
  data class Outcome(
    val kind: String,
    val words: Int,
    val ocrMs: Long,
    val regionReads: Int,
    val elapsedMs: Long,
    val text: String?,
    val context: String,
    val drm: Boolean,
  )

  private val startedAt = System.currentTimeMillis()
  private val windowManager = context.getSystemService(WindowManager::class.java)
  private val density = context.resources.displayMetrics.density
  /**
   * The lens is 96 dp across, which is 264 px at density 2.75.
   */
  private val sizePx = (96 * density).roundToInt()
  private val lensView = LensView()
  /**
   * FLAG_NOT_TOUCHABLE lets touches pass through to the windows below, and FLAG_LAYOUT_NO_LIMITS
   * lets the lens extend past the screen edges.
   */
  private val params = WindowManager.LayoutParams(
    sizePx, sizePx,
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY else WindowManager.LayoutParams.TYPE_PHONE,
    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
    PixelFormat.TRANSLUCENT,
  ).apply { gravity = Gravity.START or Gravity.TOP }

  private var attached = false
  private var finished = false
  private var screenshot: Bitmap? = null
  /**
   * This completes once, from startWithScreenshot, and onTouchUp suspends until it does.
   */
  private val fullRead = CompletableDeferred<OcrEngine.Result>()
  private var ocrMs = 0L
  private var regionReads = 0

  /** The word shown in the lens, if any. */
  var current: String? = null
    private set

  fun onTouchMove(x: Float, y: Float) {
    if (finished) return
    // The lens floats above the finger so the finger doesn't cover it.
    params.x = (x - sizePx / 2f).roundToInt()
    // With sizePx 264, a finger at (500, 800) puts the top-left corner at (368, 430), so the lens
    // center sits 238 px above the finger.
    params.y = (y - sizePx * 1.4f).roundToInt()
    if (!attached) {
      // attached turns true only when addView succeeds, so a failed add is tried again on the next
      // move.
      runCatching { windowManager.addView(lensView, params) }.onSuccess { attached = true }
    } else {
      runCatching { windowManager.updateViewLayout(lensView, params) }
    }
    if (fullRead.isCompleted) {
      current = wordAt(fullRead.getCompleted(), x, y)?.first?.text
      lensView.invalidate()
    }
  }

  fun startWithScreenshot(bitmap: Bitmap) {
    if (finished) {
      // finish() has already run and will never see this bitmap, so it is recycled here.
      bitmap.recycle()
      return
    }
    screenshot = bitmap
    scope.launch {
      val started = System.currentTimeMillis()
      // A failed recognizer counts as an empty read, so fullRead still completes and touch up can
      // go on.
      val result = runCatching { recognize(bitmap) }.getOrElse { OcrEngine.Result(0, 0, emptyList(), false) }
      ocrMs = System.currentTimeMillis() - started
      fullRead.complete(result)
    }
  }

  fun onTouchUp(x: Float, y: Float) {
    if (finished) return
    scope.launch {
      val full = fullRead.await()
      var hit = wordAt(full, x, y)
      val shot = screenshot
      // A region read happens only on a miss, when the screen is not mostly black and the
      // screenshot has not been recycled.
      if (hit == null && !full.mostlyBlack && shot != null && !shot.isRecycled) {
        regionReads++
        val half = (48 * density).roundToInt()
        // The region is twice as wide as it is tall. At density 2, half is 96, so a touch at (400,
        // 300) reads Rect(208, 204, 592, 396).
        val region = Rect(x.roundToInt() - half * 2, y.roundToInt() - half, x.roundToInt() + half * 2, y.roundToInt() + half)
        // A failed region read leaves hit null, which ends in "empty".
        hit = runCatching { recognizeRegion(shot, region) }.getOrNull()?.let { wordAt(it, x, y) }
      }
      // The word count comes from the full read only, even when the region read found the word.
      val words = full.lines.sumOf { it.words.size }
      finish(
        if (hit != null) outcome("picked", words, hit.first.text, hit.second.text, false)
        else outcome("empty", words, null, "", full.mostlyBlack),
      )
    }
  }

  /**
   * The reason becomes the outcome's kind, with zero words and no text.
   */
  fun dismiss(reason: String = "cancelled") {
    if (!finished) finish(outcome(reason, 0, null, "", false))
  }

  private fun outcome(kind: String, words: Int, text: String?, line: String, drm: Boolean) =
    Outcome(kind, words, ocrMs, regionReads, System.currentTimeMillis() - startedAt, text, line, drm)

  private fun finish(outcome: Outcome) {
    if (finished) return
    finished = true
    if (attached) runCatching { windowManager.removeView(lensView) }
    attached = false
    screenshot?.recycle()
    screenshot = null
    onDone(outcome)
  }

  // The word (and its line) whose box holds the point, else the nearest within a finger's width.
  private fun wordAt(result: OcrEngine.Result, x: Float, y: Float): Pair<OcrEngine.Word, OcrEngine.Line>? {
    // At density 2 a word counts if its box lies within 24 px of the point.
    val slack = 12 * density
    return result.lines.flatMap { line -> line.words.map { it to line } }
      .map { pair ->
        val box = pair.first.box
        // dx and dy are zero inside the box, so a box holding the point scores 0 and beats any
        // near miss; on ties the first word wins.
        val dx = maxOf(0f, box.left - x, x - box.right)
        val dy = maxOf(0f, box.top - y, y - box.bottom)
        pair to dx * dx + dy * dy
      }
      .filter { it.second <= slack * slack }
      .minByOrNull { it.second }?.first
  }

  private inner class LensView : View(context) {
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = BubbleRenderer.backgroundColor }
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      style = Paint.Style.STROKE
      strokeWidth = 3 * density
      color = BubbleRenderer.primaryColor
    }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = BubbleRenderer.primaryColor
      textAlign = Paint.Align.CENTER
      textSize = 16 * density
    }

    override fun onDraw(canvas: Canvas) {
      // Subtracting the stroke width keeps the centered 3 dp ring inside the view's bounds.
      val r = width / 2f - ring.strokeWidth
      canvas.drawCircle(width / 2f, height / 2f, r, fill)
      canvas.drawCircle(width / 2f, height / 2f, r, ring)
      // Adding a third of the text size to the baseline roughly centers the word vertically.
      current?.let { canvas.drawText(it, width / 2f, height / 2f + text.textSize / 3, text) }
    }
  }
}
