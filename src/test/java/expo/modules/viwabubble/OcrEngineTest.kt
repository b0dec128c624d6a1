/*
 * Draws text onto a blank bitmap and checks what OcrEngine.recognize returns: which lines survive
 * the status-bar cut and the word predicate, the black-screen flag, and word boxes. Native
 * graphics mode makes the drawn glyphs real pixels.
 */
package expo.modules.viwabubble

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OcrEngineTest {
  /**
   * Builds a 720×480 page in the given background, with each text drawn in black at size 40, left
   * edge x = 40, and its pair's value as baseline y.
   */
  private fun page(background: Int = Color.WHITE, vararg lines: Pair<String, Float>): Bitmap {
    val bitmap = Bitmap.createBitmap(720, 480, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(background)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 40f }
    for ((text, y) in lines) canvas.drawText(text, 40f, y, paint)
    return bitmap
  }

  @Test
  fun readsEnglishWordsBelowTheStatusBarThatThePredicateAccepts() = runBlocking {
    // With statusBarHeight = 80, the line at baseline 40 falls inside the bar and must be dropped.
    // The lines at 200 and 320 are kept, and the predicate removes only "over".
    val shot = page(Color.WHITE, "12:30 battery" to 40f, "The quick brown fox" to 200f, "jumps over dogs" to 320f)
    val result = OcrEngine().recognize(shot, statusBarHeight = 80) { it.lowercase() != "over" }
    assertEquals(listOf("The quick brown fox", "jumps dogs"), result.lines.map { it.text })
    assertFalse(result.mostlyBlack)
    assertTrue(result.lines[0].words[1].box.left > result.lines[0].words[0].box.right)
  }
}
