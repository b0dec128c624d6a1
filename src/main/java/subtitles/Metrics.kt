package subtitles

import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import expo.modules.viwasubtitles.SubtitleStyle
import kotlin.math.max

// Sizes and paints of the subtitle list for one screen density, font scale and config.
class Metrics(
  val density: Float,
  fontScale: Float,
  val config: SubtitleStyle,
  bold: Typeface,
  medium: Typeface,
  semibold: Typeface,
) {
  private fun dp(v: Float) = v * density

  /** The active row's word chips; large text is 22 sp, else 18 sp. */
  val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
    typeface = semibold
    textSize = (if (config.isLarge) 22f else 18f) * density * fontScale
  }

  /** The plain text of the other rows. */
  val dimPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { typeface = medium; textSize = textPaint.textSize }

  /** The phrase badge's label. */
  val labelPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { typeface = bold; textSize = 12f * density * fontScale }

  /** One line of chips, the gap around a chip included. */
  val lineHeight = textPaint.fontSpacing + dp(14f)
  val rowPad = dp(10f)
  val repeatHeight = max(lineHeight, dp(36f))
  val strokeWidth = dp(1f)
  val cornerRadius = dp(8f)
  val edgeInset = dp(16f)
}
