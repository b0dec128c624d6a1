package expo.modules.viwabubble

import android.graphics.Bitmap
import android.graphics.Rect
import java.awt.image.BufferedImage
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.sourceforge.tess4j.ITessAPI.TessPageIteratorLevel
import net.sourceforge.tess4j.Tesseract

/**
 * Reads the English words on a screenshot. The recogniser is Tesseract (tess4j); this class keeps
 * what the bubble needs of its output: lines below the status bar, words of Latin letters that
 * [recognize]'s predicate accepts, boxes in screenshot pixels, and whether the frame was mostly
 * black (what a DRM-protected window gives).
 */
class OcrEngine {
  data class Word(val text: String, val box: Rect)
  data class Line(val text: String, val box: Rect, val words: List<Word>)
  data class Result(val elapsedMs: Long, val rawLines: Int, val lines: List<Line>, val mostlyBlack: Boolean)

  private val tesseract by lazy {
    Tesseract().apply {
      setDatapath(TESSDATA)
      setLanguage("eng")
    }
  }

  suspend fun recognize(bitmap: Bitmap, statusBarHeight: Int, isWord: suspend (String) -> Boolean): Result =
    recognizeRegion(bitmap, Rect(0, 0, bitmap.width, bitmap.height), 1f, statusBarHeight, isWord)

  /** Reads only [rect] of [bitmap], scaled up by [upscale] for small text; boxes stay in bitmap pixels. */
  suspend fun recognizeRegion(
    bitmap: Bitmap,
    rect: Rect,
    upscale: Float,
    statusBarHeight: Int,
    isWord: suspend (String) -> Boolean,
  ): Result {
    val started = System.currentTimeMillis()
    val region = Rect(rect).apply { if (!intersect(0, 0, bitmap.width, bitmap.height)) setEmpty() }
    val mostlyBlack = isMostlyBlack(bitmap, region)
    val raw = if (region.isEmpty || mostlyBlack) emptyList() else withContext(Dispatchers.Default) { read(bitmap, region, upscale) }
    val lines = raw
      // Text under the status bar is the clock and icons, not the app's.
      .filter { it.box.top >= statusBarHeight }
      .mapNotNull { line ->
        val words = line.words.mapNotNull { word ->
          val text = word.text.trim(*PUNCTUATION)
          if (LATIN_WORD.matches(text) && isWord(text)) word.copy(text = text) else null
        }
        if (words.isEmpty()) null else Line(words.joinToString(" ") { it.text }, line.box, words)
      }
    return Result(System.currentTimeMillis() - started, raw.size, lines, mostlyBlack)
  }

  fun close() = Unit

  // Lines and their words, as Tesseract reads them, in bitmap coordinates.
  private fun read(bitmap: Bitmap, region: Rect, upscale: Float): List<Line> {
    val image = toImage(bitmap, region, upscale)
    fun box(r: java.awt.Rectangle) = Rect(
      region.left + (r.x / upscale).roundToInt(),
      region.top + (r.y / upscale).roundToInt(),
      region.left + ((r.x + r.width) / upscale).roundToInt(),
      region.top + ((r.y + r.height) / upscale).roundToInt(),
    )
    val words = tesseract.getWords(image, TessPageIteratorLevel.RIL_WORD).map { Word(it.text.trim(), box(it.boundingBox)) }
    return tesseract.getWords(image, TessPageIteratorLevel.RIL_TEXTLINE).map { line ->
      val lineBox = box(line.boundingBox)
      Line(line.text.trim(), lineBox, words.filter { lineBox.contains(it.box.centerX(), it.box.centerY()) && it.text.isNotEmpty() })
    }
  }

  private fun toImage(bitmap: Bitmap, region: Rect, upscale: Float): BufferedImage {
    val pixels = IntArray(region.width() * region.height())
    bitmap.getPixels(pixels, 0, region.width(), region.left, region.top, region.width(), region.height())
    val plain = BufferedImage(region.width(), region.height(), BufferedImage.TYPE_INT_RGB)
    plain.setRGB(0, 0, region.width(), region.height(), pixels, 0, region.width())
    if (upscale == 1f) return plain
    val scaled = BufferedImage((region.width() * upscale).roundToInt(), (region.height() * upscale).roundToInt(), BufferedImage.TYPE_INT_RGB)
    scaled.createGraphics().apply { drawImage(plain, 0, 0, scaled.width, scaled.height, null); dispose() }
    return scaled
  }

  companion object {
    private val PUNCTUATION = charArrayOf('.', ',', '!', '?', ';', ':', '"', '(', ')', '[', ']', '“', '”', '«', '»')
    private val LATIN_WORD = Regex("[A-Za-z][A-Za-z'’-]*")

    /** More than nine in ten sampled pixels near black. */
    fun isMostlyBlack(bitmap: Bitmap, region: Rect): Boolean {
      if (region.isEmpty) return false
      var dark = 0
      var total = 0
      val step = maxOf(1, minOf(region.width(), region.height()) / 40)
      for (y in region.top until region.bottom step step) for (x in region.left until region.right step step) {
        val c = bitmap.getPixel(x, y)
        if ((c shr 16 and 0xFF) < 16 && (c shr 8 and 0xFF) < 16 && (c and 0xFF) < 16) dark++
        total++
      }
      return dark * 10 > total * 9
    }

    // Where Debian's tesseract-ocr-eng puts the trained data.
    private const val TESSDATA = "/usr/share/tesseract-ocr/5/tessdata"
  }
}
