/*
 * Holds the subtitle display options and builds them from a JSON object. parse starts from an
 * all-defaults instance and reads each key, keeping the default when a key is absent; color keys
 * go through readInt so full 32-bit ARGB numbers are accepted. The getters below expose the same
 * fields under other names, so changing a field changes every alias of it.
 */
package expo.modules.viwasubtitles

import org.json.JSONObject

// The resolved subtitle style, read from a flat camelCase JSON payload.
// Missing keys fall back to the defaults below.
class SubtitleStyle(
    val isLarge: Boolean = false,
    val isYellow: Boolean = false,
    val isBoxed: Boolean = true,
    val isScript: Boolean = false,
    val isTargetVocab: Boolean = true,
    val isLeitner: Boolean = true,
    val isDark: Boolean = true,
    val shadow: Int = 0x8C000000.toInt(),
    val groupBorder: Int = 0xFFC9A962.toInt(),
    val primary: Int = 0xFFC9A962.toInt(),
    val onPrimary: Int = 0xFF0A1628.toInt(),
    val chipBg: Int = 0x14FFFFFF,
    val chipBorder: Int = 0x29FFFFFF,
    val iconMuted: Int = 0xB3FFFFFF.toInt(),
    val lineMeaning: Boolean = true,
    val repeat: Boolean = false,
    val padTop: Float = 0f,
    val padBottom: Float = 0f,
    val scrollEnabled: Boolean = true,
    val autoFollow: Boolean = true,
    val hintCue: Int = -1,
    val hintToken: Int = -1,
    val phrasesLabel: String = "Phrases",
) {
  // The names SubtitleListView reads them by.
  val autoScroll get() = autoFollow
  val repeatControlEnabled get() = repeat
  val contentBottomPadding get() = padBottom
  val hintRowIndex get() = hintCue
  val hintTokenIndex get() = hintToken
  val isScripted get() = isScript
  val lineMeaningEnabled get() = lineMeaning
  val shadowColor get() = shadow
  /**
   * The repeat control reuses the chip colors: chipBg, chipBorder and iconMuted for its idle
   * state, primary and onPrimary for its active state.
   */
  val repeatBackground get() = chipBg
  val repeatBorder get() = chipBorder
  val repeatForeground get() = iconMuted
  val repeatActiveBackground get() = primary
  val repeatActiveForeground get() = onPrimary
  val showWordHighlights get() = isTargetVocab
  val colorTokens get() = isYellow

  companion object {
    fun parse(json: String): SubtitleStyle {
      // An empty string yields all defaults, because JSONObject throws JSONException on empty
      // text; any other malformed text still throws from the next line.
      if (json.isEmpty()) return SubtitleStyle()
      val o = JSONObject(json)
      // d supplies the fallbacks, though the last six keys use literals that match the constructor
      // defaults, so a change to those defaults must be made in both places.
      val d = SubtitleStyle()
      // A color such as "primary": 4291406178 (0xFFC9A962) is read as a long and narrowed to the
      // Int -3561118, the same bits as the default.
      return SubtitleStyle(
          isLarge = o.optBoolean("large", d.isLarge),
          isYellow = o.optBoolean("yellow", d.isYellow),
          isBoxed = o.optBoolean("boxed", d.isBoxed),
          isScript = o.optBoolean("script", d.isScript),
          isTargetVocab = o.optBoolean("targetVocab", d.isTargetVocab),
          isLeitner = o.optBoolean("leitner", d.isLeitner),
          isDark = o.optBoolean("dark", d.isDark),
          shadow = o.readInt("shadow", d.shadow),
          groupBorder = o.readInt("groupBorder", d.groupBorder),
          primary = o.readInt("primary", d.primary),
          onPrimary = o.readInt("onPrimary", d.onPrimary),
          chipBg = o.readInt("chipBg", d.chipBg),
          chipBorder = o.readInt("chipBorder", d.chipBorder),
          iconMuted = o.readInt("iconMuted", d.iconMuted),
          lineMeaning = o.optBoolean("lineMeaning", d.lineMeaning),
          repeat = o.optBoolean("repeat", d.repeat),
          padTop = o.optDouble("padTop", 0.0).toFloat(),
          padBottom = o.optDouble("padBottom", 0.0).toFloat(),
          scrollEnabled = o.optBoolean("scrollEnabled", true),
          autoFollow = o.optBoolean("autoFollow", true),
          hintCue = o.optInt("hintCue", -1),
          hintToken = o.optInt("hintToken", -1),
          phrasesLabel = o.optString("phrasesLabel", d.phrasesLabel),
      )
    }

    // Reads a color as a long so unsigned 32-bit ARGB values fit, then narrows to Int.
    private fun JSONObject.readInt(key: String, default: Int): Int =
        if (has(key)) optLong(key).toInt() else default
  }
}
