package subtitles

import android.graphics.RectF

// One word chip of the active row: its row-local rect, text and mark positions, line and look.
class Chip(
  val rect: RectF,
  val tokenIndex: Int,
  val look: ChipLook,
  val text: String,
  val textX: Float,
  val textY: Float,
  val iconX: Float,
  val iconY: Float,
  val line: Int,
)

// How a chip is drawn. A side that is not open has its border cut, and a side that is not round
// is square, so that the chips of a selected group join into one pill.
class ChipLook(
  val fillColor: Int,
  val borderWidth: Float,
  val borderColor: Int,
  val textColor: Int,
  val hasIcon: Boolean,
  val iconColor: Int,
  val openLeft: Boolean,
  val openRight: Boolean,
  val roundLeft: Boolean,
  val roundRight: Boolean,
)
