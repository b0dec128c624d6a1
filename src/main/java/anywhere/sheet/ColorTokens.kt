package anywhere.sheet

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import app.dictionary.FontRes

/**
 * Цветовые схемы (тёмная и светлая) и семейства шрифтов приложения.
 */
object ColorTokens {
    // Static blocks run in textual order, so both font families exist before the color schemes
    // are built.
    // compactFontFamily registers three weights (SemiBold, Medium, Normal) and has no Bold entry.
    // regularFontFamily registers all four.
    val compactFontFamily = FontFamily(Font(FontRes.semiBoldAlt, FontWeight.SemiBold), Font(FontRes.mediumAlt, FontWeight.Medium), Font(FontRes.normalAlt, FontWeight.Normal))
    val regularFontFamily = FontFamily(Font(FontRes.semiBold, FontWeight.SemiBold), Font(FontRes.medium, FontWeight.Medium), Font(FontRes.bold, FontWeight.Bold), Font(FontRes.normal, FontWeight.Normal))

    // Both schemes pass their colors to ViwaPopupColors in the same positional order, so the Nth
    // argument has the same role in dark and light. A new color must go at the same position
    // in each. Some positions carry identical values in both, such as the 10th, 16th and 17th.
    val darkScheme = ViwaPopupColors(Color(4279180595L), Color(4294110950L), Color(4290364630L), Color(4288655560L), Color(568908996), Color(1206443204), Color(1206443204), Color(266919108), Color(535354564), Color(1460278824), Color(4291406178L), Color(4278851112L), Color(617195874), Color(1808378210), Color(1640606050), Color(4281259379L), Color(4278591759L), Color(535354564), Color(4294888915L), Color(619986782), Color(1945386846), Color(4288280292L), Color(605337766), Color(2148841638L), Color(4294829706L), Color(569744907), Color(2163580427L), Color(610494193), Color(2155973880L), Color(4279511629L), Color(4294110950L), Color(4290364630L))
    val lightScheme = ViwaPopupColors(Color(4294440432L), Color(4278851112L), Color(4283062384L), Color(4285233034L), Color(470423080), Color(1191843368), Color(856299048), Color(4294967295L), Color(302650920), Color(1460278824), Color(4290221390L), Color(4278851112L), Color(701081954), Color(1941411150), Color(1941411150), Color(4281259379L), Color(4278591759L), Color(436868648), Color(4290646588L), Color(351551326), Color(1945386846), Color(4279203438L), Color(437565606), Color(2148841638L), Color(4290007817L), Color(452304395), Color(2364907019L), Color(308504305), Color(1935894257), Color(4278851112L), Color(4294440432L), Color(4290364630L))
}
