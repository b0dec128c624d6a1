package expo.modules.viwabubble

import android.graphics.Bitmap

/**
 * Holds the latest capture: one slot, replaced whole.
 */
object CaptureStore {
  data class Capture(val bitmap: Bitmap, val lines: List<OcrEngine.Line>)

  @Volatile
  var current: Capture? = null
    private set

  /**
   * The old bitmap is recycled first, so anyone still holding the previous Capture must stop
   * drawing it.
   */
  fun replaceCapture(capture: Capture) {
    clearCapture()
    current = capture
  }

  /**
   * Drops the capture and recycles its bitmap.
   */
  fun clearCapture() {
    current?.bitmap?.recycle()
    current = null
  }
}
