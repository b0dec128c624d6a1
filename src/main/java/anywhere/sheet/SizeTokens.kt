package anywhere.sheet

import androidx.compose.ui.unit.dp

/**
 * Размеры элементов в dp.
 */
object SizeTokens {
    /**
     * All tokens are fixed once during object initialization, so every getter returns the same
     * value on each call.
     */
    // Each token is its own literal, so changing one affects only that token.
    // No value depends on another, so their order does not matter.
    val touchTarget = 38.dp
    val hairline = 4.dp
    val avatarSmall = 32.dp
    val iconMedium = 36.dp
    val buttonHeight = 48.dp
    val iconTiny = 26.dp
    val chipHeight = 40.dp
    val fabSize = 56.dp
    val cardWidthLarge = 150.dp
    val cardWidth = 120.dp
    val thumbnailHeight = 96.dp

    // Other names the sheet uses.
    val sheetIconBtn get() = avatarSmall
    val iconButton get() = avatarSmall
}
