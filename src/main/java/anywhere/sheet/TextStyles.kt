package anywhere.sheet

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Стили текста: размер шрифта, начертание, семейство шрифтов и высота строки.
 */
object TextStyles {
    // Reading ColorTokens here initializes that object first, so loading TextStyles also builds
    // the dark and light schemes.
    // In ColorTokens' families, Normal, Medium, SemiBold and Bold are paired with the normal,
    // medium, semiBold and bold font files.
    // Styles differ only in size, weight, family and line height. Every other TextStyle setting
    // is left at its default in all seventeen. Here 28 against 34 leaves 6.
    val titleLarge = TextStyle(fontSize = 28.sp, fontWeight = FontWeight.Normal, fontFamily = ColorTokens.regularFontFamily, lineHeight = 34.sp)
    val titleMedium = TextStyle(fontSize = 24.sp, fontWeight = FontWeight.Normal, fontFamily = ColorTokens.regularFontFamily, lineHeight = 30.sp)
    val labelSmall = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.SemiBold, fontFamily = ColorTokens.regularFontFamily, lineHeight = 18.sp)
    val captionTiny = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.Medium, fontFamily = ColorTokens.regularFontFamily, lineHeight = 16.sp)
    val subtitle = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.Normal, fontFamily = ColorTokens.compactFontFamily, lineHeight = 30.sp)
    // bodySmall and labelMedium both use size 14 and SemiBold. They differ only in family (compact
    // or regular) and line height (22 or 21).
    val bodySmall = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = ColorTokens.compactFontFamily, lineHeight = 22.sp)
    val bodyMedium = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = ColorTokens.regularFontFamily, lineHeight = 23.sp)
    // bodyLarge has the same size 15 and weight SemiBold as bodyMedium. It uses compactFontFamily
    // and line height 27 instead of 23, which is 12 above the size rather than 8.
    val bodyLarge = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = ColorTokens.compactFontFamily, lineHeight = 27.sp)
    val labelMedium = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = ColorTokens.regularFontFamily, lineHeight = 21.sp)
    // Sizes do not follow the names here: labelLarge is 13 and labelMedium is 14, yet
    // labelLarge has the taller line height (22 against 21).
    val labelLarge = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.SemiBold, fontFamily = ColorTokens.compactFontFamily, lineHeight = 22.sp)
    // overline is the only style that uses Bold, and regularFontFamily is the only family that
    // registers a font for Bold. Moving overline to compactFontFamily would leave Bold with no
    // matching font in that family.
    val overline = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = ColorTokens.regularFontFamily, lineHeight = 17.sp)
    // caption and footnote match in every setting: size 12, SemiBold, compactFontFamily, line
    // height 18. hint differs from them only in weight, using Medium.
    val caption = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.SemiBold, fontFamily = ColorTokens.compactFontFamily, lineHeight = 18.sp)
    val headline = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.Normal, fontFamily = ColorTokens.compactFontFamily, lineHeight = 28.sp)
    val buttonText = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Normal, fontFamily = ColorTokens.compactFontFamily, lineHeight = 22.sp)
    val inputText = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Medium, fontFamily = ColorTokens.compactFontFamily, lineHeight = 20.sp)
    val hint = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Medium, fontFamily = ColorTokens.compactFontFamily, lineHeight = 18.sp)
    // Other names the sheet's pieces use for these styles.
    val SheetTitle get() = labelLarge
    val BodyMutedSmall get() = caption
    val TagLabel get() = captionTiny
    val title get() = bodyMedium
    val label get() = labelMedium
    val body get() = bodyMedium
    val small get() = caption
    val link get() = labelMedium
    val chipText get() = labelMedium
    val chipDetail get() = caption
    val button get() = buttonText
    val rtlText get() = bodyLarge
    val ltrText get() = bodyMedium
    val sentence get() = bodyMedium
    val meaning get() = bodySmall
    val footnote = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.SemiBold, fontFamily = ColorTokens.compactFontFamily, lineHeight = 18.sp)
}
