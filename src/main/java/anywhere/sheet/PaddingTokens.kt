package anywhere.sheet

import androidx.compose.ui.unit.dp

/**
 * Внутренние отступы в dp.
 */
object PaddingTokens {
    // The values rise with the names: micro 4, tiny 6, small 8, medium 12, large 16, xlarge
    // 24.
    val micro = 4.dp
    val tiny = 6.dp
    val small = 8.dp
    val medium = 12.dp
    val large = 16.dp
    val xlarge = 24.dp

    // Other names the sheet's header uses.
    val sectionHeaderH get() = large
    val sectionHeaderV get() = small
    val sheetHeaderGap get() = small
    val section get() = medium
}
