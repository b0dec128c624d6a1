package anywhere.sheet

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

/**
 * Векторные иконки 24x24, собранные из SVG-контуров.
 */
object AppIcons {
    /**
     * Собирает иконку: закрашенные контуры получают заливку, остальные — обводку заданной толщины.
     */
    private fun buildIcon(name: String, pathDataAndFillBrush: Array<Pair<String, Boolean>>, strokeWidth: Float): ImageVector {
        // Every coordinate in the path data below lies within 0..24, matching the 24 by 24
        // viewport, so no path needs scaling.
        val builder = ImageVector.Builder(name, 24.dp, 24.dp, 24.0f, 24.0f)
        // Paths are added in array order, so later pairs draw over earlier ones. An empty array
        // yields an icon with no paths.
        for ((pathData, filled) in pathDataAndFillBrush) {
            val nodes = PathParser().parsePathString(pathData).toNodes()
            // A path gets either a fill or a stroke, never both. Both use the same Color.Black
            // value, so an icon that mixes the two, such as volume, stays one color.
            val fill = if (filled) SolidColor(Color.Black) else null
            val stroke = if (!filled) SolidColor(Color.Black) else null
            // strokeWidth goes with every path, but a filled path has a null stroke. In brand,
            // crown and spark the 2.0f therefore has nothing to apply to.
            builder.addPath(nodes, fill = fill, stroke = stroke, strokeLineWidth = strokeWidth, strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round)
        }
        return builder.build()
    }

    // true marks a filled path. Stroke widths are 2.0 except plus 2.4, check 2.6 and
    // chevron 2.2.
    val close = buildIcon("close", arrayOf("M18 6 6 18M6 6l12 12" to false), 2.0f)
    val volume = buildIcon("volume", arrayOf("M11 5 6 9H2v6h4l5 4V5z" to true, "M15.5 8.5a5 5 0 0 1 0 7M19 5a10 10 0 0 1 0 14" to false), 2.0f)
    val plus = buildIcon("plus", arrayOf("M12 5v14M5 12h14" to false), 2.4f)
    val check = buildIcon("check", arrayOf("m5 12.5 4.5 4.5L19 7" to false), 2.6f)
    val open = buildIcon("open", arrayOf("M14 4h6v6M20 4l-9 9M18 14v5a1 1 0 0 1-1 1H5a1 1 0 0 1-1-1V7a1 1 0 0 1 1-1h5" to false), 2.0f)
    val retry = buildIcon("retry", arrayOf("M3 12a9 9 0 0 1 15.5-6.2L21 8M21 3v5h-5M21 12a9 9 0 0 1-15.5 6.2L3 16M3 21v-5h5" to false), 2.0f)
    val brand = buildIcon("brand", arrayOf("M3 4h4.5L12 15.5 16.5 4H21l-7 16h-4z" to true), 2.0f)
    val crown = buildIcon("crown", arrayOf("m3 7 4.5 4L12 4l4.5 7L21 7l-2 12H5z" to true), 2.0f)
    val copy = buildIcon("copy", arrayOf("M9 9h10a1 1 0 0 1 1 1v10a1 1 0 0 1-1 1H9a1 1 0 0 1-1-1V10a1 1 0 0 1 1-1zM5 15H4a1 1 0 0 1-1-1V4a1 1 0 0 1 1-1h10a1 1 0 0 1 1 1v1" to false), 2.0f)
    val spark = buildIcon("spark", arrayOf("M12 3l1.8 5.2L19 10l-5.2 1.8L12 17l-1.8-5.2L5 10l5.2-1.8z" to true, "M19 15l.8 2.2L22 18l-2.2.8L19 21l-.8-2.2L16 18l2.2-.8z" to true), 2.0f)
    val chevron = buildIcon("chevron", arrayOf("m15 6-6 6 6 6" to false), 2.2f)

    // Other names the sheet uses.
    val Logo get() = brand
    val OpenExternal get() = open
    @get:JvmName("getCloseAlias")
    val Close get() = close
    val premium get() = crown
    val add get() = plus
}
