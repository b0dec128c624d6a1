package expo.modules.viwasubtitles

// The subtitle list's fixed colours, in the gold of the config's defaults; the config's own colours
// come from SubtitleStyle.
internal object Palette {
  private const val GOLD = 0xFFC9A962.toInt()
  private const val NAVY = 0xFF0A1628.toInt()

  // Colours of script mode, where the active row is a card.
  class ScriptColors(
    val rowFill: Int,
    val rowStroke: Int,
    val mixFrom: Int,
    val mixTo: Int,
    val selectFill: Int,
    val selectStroke: Int,
    val badgeFill: Int,
    val badgeStroke: Int,
    val badgeIcon: Int,
  )

  class Tint(val color: Int)

  private val scriptDark = ScriptColors(0x1FC9A962, 0x66C9A962, 0x66FFFFFF, 0xCCFFFFFF.toInt(), 0x40C9A962, GOLD, 0x1FC9A962, 0x66C9A962, GOLD)
  private val scriptLight = ScriptColors(0x14C9A962, 0x80C9A962.toInt(), 0x660A1628, 0xCC0A1628.toInt(), 0x40C9A962, GOLD, 0x14C9A962, 0x80C9A962.toInt(), 0xFF8A6D2B.toInt())

  fun textDark() = -1
  fun textLight() = NAVY
  fun labelDark() = 0xFFF2E6C9.toInt()
  fun labelLight() = 0xFF5C4718.toInt()
  fun badgeFill() = 0x24C9A962
  fun badgeBorder() = 0x59C9A962
  fun phraseBorder() = GOLD
  fun badgeIcon() = GOLD
  fun selectFill() = 0x38C9A962
  fun selectStroke() = GOLD
  fun scriptDark() = scriptDark
  fun scriptLight() = scriptLight

  /** The colour of plain words: yellow when the config asks for it, else white on dark, navy on light. */
  fun baseColor(yellow: Boolean, isDark: Boolean) = if (yellow) 0xFFFFD54F.toInt() else if (isDark) textDark() else textLight()

  /** Phrase words (kind 1) blue, target vocabulary (kind 2) green; other kinds keep [base]. */
  fun tokenColor(kind: Int, isDark: Boolean, base: Int) = Tint(
    when (kind) {
      1 -> if (isDark) 0xFF8CC4FF.toInt() else 0xFF1F5FAF.toInt()
      2 -> if (isDark) 0xFF7DDBA3.toInt() else 0xFF17804A.toInt()
      else -> base
    }
  )
}
