/*
 * Maps alternate names for colors, text styles, spacing, radii, sizes and icons onto the single
 * set of tokens the sheet defines, so code written against any of them reaches the same values.
 * The color names are extension getters or functions on ViwaPopupColors that read one of its
 * fields on each call, so they follow whichever scheme getAnywhereTokens() returns. The spacing,
 * radius, size and icon objects copy their source tokens once, when each object is first read.
 */
package anywhere.sheet

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp


// The sheet's pieces call the view model, the token holders and their members by several names.
// Each name here points at the one that exists: AnywhereViewModel, ViwaPopupColors (through
// getAnywhereTokens()), TextStyles, PaddingTokens, SpacingTokens, SizeTokens, AppIcons and Mood.

typealias SheetColors = ViwaPopupColors
/**
 * These aliases add no members: every name here is TextStyles or Mood itself, so a change there
 * shows under each alias.
 */
typealias AnywhereTypography = TextStyles
typealias PersianTypography = TextStyles
typealias SheetTypography = TextStyles
typealias AnywhereType = TextStyles
typealias EmojiKind = Mood
typealias Mascot = Mood

/**
 * These three functions and the tokens getter call getAnywhereTokens() on every read, so they can
 * only be used from composable code.
 */
@Composable fun anywhereColors(): ViwaPopupColors = getAnywhereTokens()
@Composable fun anywhereTokens(): ViwaPopupColors = getAnywhereTokens()
@Composable fun sheetColors(): ViwaPopupColors = getAnywhereTokens()
val tokens: ViwaPopupColors @Composable get() = getAnywhereTokens()

/**
 * primary() and onPrimary() are functions, unlike the other gold names, so callers must write the
 * parentheses.
 */
val ViwaPopupColors.accent: Color get() = gold
val ViwaPopupColors.link: Color get() = gold
fun ViwaPopupColors.primary(): Color = gold
fun ViwaPopupColors.onPrimary(): Color = onGold
val ViwaPopupColors.accentSoft: Color get() = goldSoft
val ViwaPopupColors.cardSelected: Color get() = goldSoft
val ViwaPopupColors.iconBackground: Color get() = goldSoft
val ViwaPopupColors.accentBorder: Color get() = goldOutline
val ViwaPopupColors.text: Color get() = onSheet
val ViwaPopupColors.textPrimary: Color get() = onSheet
val ViwaPopupColors.onSurface: Color get() = onSheet
/**
 * This bodyLarge is a Color and has nothing to do with the TextStyles.bodyLarge text style of the
 * same name; bodySmall below is likewise a color.
 */
val ViwaPopupColors.bodyLarge: Color get() = onSheet
fun ViwaPopupColors.primaryText(): Color = onSheet
fun ViwaPopupColors.textColor(): Color = onSheet
fun ViwaPopupColors.phraseChipText(): Color = onSheet
val ViwaPopupColors.onSurfaceVariant: Color get() = textSecondary
val ViwaPopupColors.textMuted: Color get() = textSecondary
val ViwaPopupColors.iconTint: Color get() = textSecondary
val ViwaPopupColors.secondaryText: Color get() = textSecondary
/**
 * secondaryText exists both as a property and as a function; Kotlin allows the pair, and both
 * return textSecondary.
 */
fun ViwaPopupColors.secondaryText(): Color = textSecondary
fun ViwaPopupColors.chipCheck(): Color = textSecondary
val ViwaPopupColors.bodySmall: Color get() = textSecondary
val ViwaPopupColors.textHint: Color get() = textMeta
val ViwaPopupColors.textSubtle: Color get() = textMeta
val ViwaPopupColors.border: Color get() = outline
val ViwaPopupColors.divider: Color get() = outline
val ViwaPopupColors.inactive: Color get() = outlineStrong
val ViwaPopupColors.buttonBackground: Color get() = surfaceHigh
val ViwaPopupColors.surfaceVariant: Color get() = surfaceHigh
val ViwaPopupColors.selection: Color get() = surfaceHigh
fun ViwaPopupColors.backgroundColor(): Color = surfaceHigh
val ViwaPopupColors.card: Color get() = surface
val ViwaPopupColors.sheetBackground: Color get() = sheetBg
fun ViwaPopupColors.phraseChip(): Color = phraseOtherContainer
fun ViwaPopupColors.chipStroke(): Color = phraseOtherOutline

/**
 * The numbers in the spacing names do not set their values, which come from PaddingTokens;
 * sectionGap and gap are the same token.
 */
object Spacing {
    val spacing6: Dp = PaddingTokens.tiny
    val spacing8: Dp = PaddingTokens.small
    val spacing12: Dp = PaddingTokens.medium
    val spacing16: Dp = PaddingTokens.large
    val small: Dp = PaddingTokens.small
    val medium: Dp = PaddingTokens.medium
    val inset: Dp = SpacingTokens.inset
    val gutter: Dp = SpacingTokens.gutter
    val gap: Dp = SpacingTokens.gap
    val sectionGap: Dp = SpacingTokens.gap
}

object AnywhereSpacing {
    val itemGap: Dp = PaddingTokens.small
    val cardPadding: Dp = SpacingTokens.inset
    val chipGap: Dp = PaddingTokens.tiny
}

object SheetSpacing {
    val small: Dp = PaddingTokens.small
    val medium: Dp = PaddingTokens.medium
    val edge: Dp = PaddingTokens.large
    val top: Dp = PaddingTokens.medium
    val gap: Dp = PaddingTokens.small
}

object AnywhereTokens {
    val HandleTop: Dp = PaddingTokens.small
    val BlockGap: Dp = PaddingTokens.medium
    val SheetPad: Dp = PaddingTokens.large
    val CardGap: Dp = PaddingTokens.medium
}

/**
 * From SizeTokens and SpacingTokens this makes the handle 38 by 4 dp with a 12 dp corner radius.
 */
object Dimens {
    val HandleW: Dp = SizeTokens.touchTarget
    val HandleH: Dp = SizeTokens.hairline
    val cornerRadius: Dp = SpacingTokens.gap
}

object SheetDimens {
    /**
     * This is 24 dp, twice Dimens.cornerRadius, so the two objects give different corner radii.
     */
    val cornerRadius: Dp = SpacingTokens.gutter
}

/**
 * card is 12 dp and medium is 8 dp; RadiusTokens.medium and Corners.card repeat these values.
 */
object Radius {
    val card: Dp = SpacingTokens.gap
    val medium: Dp = SpacingTokens.tight
}

object RadiusTokens {
    val medium: Dp = SpacingTokens.tight
}

object Corners {
    val card: Dp = SpacingTokens.gap
}

/**
 * A chip gets an 8 dp radius and a button gets 14 dp.
 */
object AnywhereRadii {
    val chip: Dp = SpacingTokens.tight
    val button: Dp = SpacingTokens.inset
}

object AnywhereShapes {
    val radius: Dp = SpacingTokens.gap
}

object AnywhereSizes {
    val buttonHeight: Dp = SizeTokens.buttonHeight
}

object SheetIcons {
    val Check = AppIcons.check
    val Copy = AppIcons.copy
    /**
     * Premium and premium would both compile to a JVM getter named getPremium, so this one is
     * renamed to avoid the clash.
     */
    @get:JvmName("getPremiumAlias")
    val Premium = AppIcons.crown
    val premium = AppIcons.crown
    val saveAll = AppIcons.plus
}

object AnywhereIcons {
    val leitnerBox = AppIcons.check
}
