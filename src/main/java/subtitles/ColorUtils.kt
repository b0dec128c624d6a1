package subtitles

// ARGB colour arithmetic for the subtitle list.
object ColorUtils {
  /** [color] with its alpha multiplied by [a] (0..1); 1 returns it unchanged. */
  fun withAlpha(color: Int, a: Float): Int {
    if (a >= 1f) return color
    val alpha = ((color ushr 24) * a.coerceAtLeast(0f) + 0.5f).toInt()
    return (color and 0xFFFFFF) or (alpha shl 24)
  }

  /** Each channel, alpha included, from [from] at t = 0 to [to] at t = 1. */
  fun mix(from: Int, to: Int, t: Float): Int {
    val f = t.coerceIn(0f, 1f)
    var out = 0
    for (shift in 0..24 step 8) {
      val a = (from ushr shift) and 0xFF
      val b = (to ushr shift) and 0xFF
      out = out or ((a + (b - a) * f + 0.5f).toInt() shl shift)
    }
    return out
  }

  /** A colour from 0..255 channels and an alpha from 0 to 1. */
  fun argb(r: Int, g: Int, b: Int, a: Float): Int =
    ((a.coerceIn(0f, 1f) * 255f + 0.5f).toInt() shl 24) or (r shl 16) or (g shl 8) or b
}
