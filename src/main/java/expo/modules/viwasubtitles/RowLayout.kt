package expo.modules.viwasubtitles

import android.graphics.RectF
import android.text.Layout
import android.text.StaticLayout
import kotlin.math.max
import subtitles.Chip
import subtitles.ChipLook
import subtitles.ColorUtils
import subtitles.Cue
import subtitles.Metrics

// The active row's phrase badge: a pill with the phrases icon and label, after the last word.
internal class PhraseBadge(val rect: RectF, val iconX: Float, val iconY: Float, val textX: Float, val textY: Float)

/**
 * One cue's row. The plain text, drawn while the row is not active, is laid out on creation; the
 * word chips and the phrase badge of the active row are built on demand, and dropped by the view
 * when the selected group changes. All rects are row-local.
 */
internal class RowLayout private constructor(val textLayout: Layout, val offsetX: Float, val offsetY: Float) {
  var chips: Array<Chip>? = null
  var phraseBadge: PhraseBadge? = null
  var lineCount = 0
    private set

  fun build(cue: Cue, width: Int, m: Metrics, added: IntArray?, selectedGroupId: String?, base: Float) {
    if (chips != null) return
    val flow = Flow(cue, width, m, added)
    val top = (base - flow.height) / 2f
    val c = m.config
    val fm = m.textPaint.fontMetrics
    val icon = m.density * 12f
    val inGroup = BooleanArray(cue.tokens.size) { selectedGroupId != null && cue.tokens[it].groupId == selectedGroupId }
    fun joined(i: Int, j: Int) = j in inGroup.indices && inGroup[i] && inGroup[j] && flow.line[i] == flow.line[j]
    chips = Array(cue.tokens.size) { i ->
      val token = cue.tokens[i]
      val r = flow.rect(i, top)
      val textX = r.left + flow.pad
      val joinLeft = joined(i, i - 1)
      val joinRight = joined(i, i + 1)
      // Joined chips reach into the gap between them, so the group reads as one pill.
      if (joinLeft) r.left -= flow.gap / 2f
      if (joinRight) r.right += flow.gap / 2f
      val look = ChipLook(
        fillColor = if (inGroup[i]) ColorUtils.withAlpha(c.groupBorder, 0.18f) else if (c.isBoxed) c.chipBg else 0,
        borderWidth = if (inGroup[i] || c.isBoxed) m.strokeWidth else 0f,
        borderColor = if (inGroup[i]) c.groupBorder else if (c.isBoxed) c.chipBorder else 0,
        textColor = tokenColor(token.kind, c),
        hasIcon = flow.marked[i],
        iconColor = c.primary,
        openLeft = !joinLeft, openRight = !joinRight, roundLeft = !joinLeft, roundRight = !joinRight,
      )
      Chip(r, i, look, token.text, textX, r.centerY() - (fm.ascent + fm.descent) / 2f,
        r.right - flow.pad - icon, r.centerY() - icon / 2f, flow.line[i])
    }
    if (cue.hasPhrases) {
      val r = flow.rect(cue.tokens.size, top)
      val lm = m.labelPaint.fontMetrics
      phraseBadge = PhraseBadge(r, r.left + flow.pad, r.centerY() - m.density * 6.5f,
        r.left + flow.pad + m.density * 17f, r.centerY() - (lm.ascent + lm.descent) / 2f)
    }
    lineCount = flow.lines
  }

  // The word's colour: target-vocabulary words (kind 2) are coloured only with word highlights on.
  private fun tokenColor(kind: Int, c: SubtitleStyle): Int {
    val base = Palette.baseColor(c.colorTokens, c.isDark)
    val k = if (!c.showWordHighlights && kind == 2) 0 else kind
    return if (k == 0) base else Palette.tokenColor(k, c.isDark, base).color
  }

  /** Where each word's chip (and, last, the phrase badge) goes: wrapped into lines, each centred. */
  private class Flow(cue: Cue, width: Int, private val m: Metrics, added: IntArray?) {
    val pad = m.density * 8f
    val gap = m.density * 4f
    private val count = cue.tokens.size + if (cue.hasPhrases) 1 else 0
    val marked = BooleanArray(cue.tokens.size) { m.config.isLeitner && added != null && it in added }
    private val x = FloatArray(count)
    private val w = FloatArray(count)
    val line = IntArray(count)
    var lines = 0
      private set

    init {
      val avail = width - 2 * m.edgeInset
      for (i in 0 until count) {
        w[i] = 2 * pad + if (i < cue.tokens.size) {
          m.textPaint.measureText(cue.tokens[i].text) + if (marked[i]) gap + m.density * 12f else 0f
        } else {
          m.density * 17f + m.labelPaint.measureText(m.config.phrasesLabel)
        }
      }
      var cx = 0f
      var first = 0
      for (i in 0 until count) {
        if (cx > 0f && cx + w[i] > avail) { centre(first, i, cx - gap, avail); lines++; cx = 0f; first = i }
        x[i] = cx; line[i] = lines; cx += w[i] + gap
      }
      if (count > 0) { centre(first, count, cx - gap, avail); lines++ }
    }

    private fun centre(from: Int, to: Int, lineWidth: Float, avail: Float) {
      val shift = m.edgeInset + max(0f, (avail - lineWidth) / 2f)
      for (i in from until to) x[i] += shift
    }

    val height get() = lines * m.lineHeight

    fun rect(i: Int, top: Float): RectF {
      val y = top + line[i] * m.lineHeight + m.density * 3f
      return RectF(x[i], y, x[i] + w[i], y + m.lineHeight - m.density * 6f)
    }
  }

  companion object {
    /** The row's content height: its plain text or its chips, whichever is taller. */
    fun measure(cue: Cue, width: Int, m: Metrics, added: IntArray?): Float =
      max(textLayout(cue, width, m).height.toFloat(), Flow(cue, width, m, added).height)

    fun create(cue: Cue, width: Int, m: Metrics, base: Float): RowLayout {
      val text = textLayout(cue, width, m)
      return RowLayout(text, m.edgeInset, (base - text.height) / 2f)
    }

    private fun textLayout(cue: Cue, width: Int, m: Metrics): Layout =
      StaticLayout.Builder.obtain(cue.text, 0, cue.text.length, m.dimPaint, max(1, (width - 2 * m.edgeInset).toInt()))
        .setAlignment(Layout.Alignment.ALIGN_CENTER)
        .build()
  }
}
