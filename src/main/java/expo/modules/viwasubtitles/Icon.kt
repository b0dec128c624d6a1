package expo.modules.viwasubtitles

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import androidx.core.graphics.PathParser

// A stroked vector icon built from SVG path data on a 24-unit grid.
internal class Icon private constructor(private val path: Path) {
  // Draws the icon's 24-unit grid scaled to `size` and translated to (x, y),
  // leaving `paint` back in FILL style.
  fun draw(canvas: Canvas, paint: Paint, x: Float, y: Float, size: Float, color: Int, strokeWidth: Float = 2f) {
    // Stroke width is in grid units because it is applied under the scale. For example, size 18
    // gives s = 0.75, so the default width of 2 draws 1.5 px wide.
    val s = size / 24f
    paint.style = Paint.Style.STROKE
    paint.strokeCap = Paint.Cap.ROUND
    paint.strokeJoin = Paint.Join.ROUND
    paint.strokeWidth = strokeWidth
    paint.color = color
    // save/restore keeps the translate and scale from affecting later drawing on this canvas.
    canvas.save()
    canvas.translate(x, y)
    canvas.scale(s, s)
    canvas.drawPath(path, paint)
    canvas.restore()
    // Only style is reset. Cap, join, width and color stay as set here.
    paint.style = Paint.Style.FILL
  }

  /**
   * by lazy is synchronized by default, so each icon's path data is parsed once, on first access.
   */
  companion object {
    // The icon set, each built lazily on first use.

    // Bookmark with a check mark
    val bookmarkIcon: Icon by lazy {
      fromPaths(
        "M17 3a2 2 0 0 1 2 2v15a1 1 0 0 1-1.496.868l-4.512-2.578a2 2 0 0 0-1.984 0l-4.512 2.578A1 1 0 0 1 5 20V5a2 2 0 0 1 2-2z",
        "m9 10 2 2 4-4",
      )
    }

    // Translate (two scripts)
    val translateIcon: Icon by lazy {
      fromPaths(
        "m5 8 6 6",
        "m4 14 6-6 2-3",
        "M2 5h12",
        "M7 2h1",
        "m22 22-5-10-5 10",
        "M14 18h6",
      )
    }

    // Two opposing arrows
    val swapIcon: Icon by lazy {
      fromPaths(
        "m17 2 4 4-4 4",
        "M3 11v-1a4 4 0 0 1 4-4h14",
        "m7 22-4-4 4-4",
        "M21 13v1a4 4 0 0 1-4 4H3",
      )
    }

    // Sparkles
    val sparklesIcon: Icon by lazy {
      val sparklesPath = "M11.017 2.814a1 1 0 0 1 1.966 0l1.051 5.558a2 2 0 0 0 1.594 1.594l5.558 1.051a1 1 0 0 1 0 1.966l-5.558 1.051a2 2 0 0 0-1.594 1.594l-1.051 5.558a1 1 0 0 1-1.966 0l-1.051-5.558a2 2 0 0 0-1.594-1.594l-5.558-1.051a1 1 0 0 1 0-1.966l5.558-1.051a2 2 0 0 0 1.594-1.594z"
      // A single SVG arc whose end equals its start draws nothing, hence the two half arcs. Here
      // (4, 20, 2) starts at (2, 20), sweeps 4 right and then back.
      fromPaths(
        sparklesPath,
        "M20 2v4",
        "M22 4h-4",
        circlePath(4f, 20f, 2f),
      )
    }

    // The names SubtitleListView draws them by.
    val phrases get() = sparklesIcon
    val chipMark get() = bookmarkIcon
    val repeat get() = swapIcon
    val lineMeaning get() = translateIcon

    // Builds an icon from SVG path strings, combined into one Path.
    private fun fromPaths(vararg paths: String): Icon {
      val path = Path()
      // Malformed path data throws here, so a bad string fails when its icon is first read.
      for (p in paths) path.addPath(PathParser.createPathFromPathData(p))
      return Icon(path)
    }

    // SVG path data for a full circle, drawn as two half arcs.
    private fun circlePath(cx: Float, cy: Float, radius: Float): String =
        "M${cx - radius} ${cy}a$radius $radius 0 1 0 ${2 * radius} 0a$radius $radius 0 1 0 ${-2 * radius} 0"
  }
}
