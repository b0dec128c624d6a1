package anywhere.sheet

import androidx.compose.ui.graphics.Color

/** Color palette for the popup sheet, its phrase cards and the toast. */
data class ViwaPopupColors(
    val sheetBg: Color,
    val onSheet: Color,
    val textSecondary: Color,
    val textMeta: Color,
    val outline: Color,
    val outlineStrong: Color,
    val handle: Color,
    val surface: Color,
    val surfaceHigh: Color,
    val scrim: Color,
    val gold: Color,
    val onGold: Color,
    val goldSoft: Color,
    val goldTrack: Color,
    val goldOutline: Color,
    val success: Color,
    val onSuccess: Color,
    val skeleton: Color,
    val idiom: Color,
    val idiomContainer: Color,
    val idiomOutline: Color,
    val phrasal: Color,
    val phrasalContainer: Color,
    val phrasalOutline: Color,
    val collocation: Color,
    val collocationContainer: Color,
    val collocationOutline: Color,
    val phraseOtherContainer: Color,
    val phraseOtherOutline: Color,
    val toastBg: Color,
    val onToast: Color,
    val toastMeta: Color,
)
