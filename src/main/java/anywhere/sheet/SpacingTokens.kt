package anywhere.sheet

import androidx.compose.ui.unit.dp

/**
 * Отступы и промежутки в dp.
 */
object SpacingTokens {
    /**
     * inset and pad both take the shared base (14), so changing base moves both together; gap (12),
     * gutter (24) and tight (8) each use their own literal.
     */
    private const val base = 14
    val inset = base.dp
    val pad = base.dp
    val gap = 12.dp
    val gutter = 24.dp
    val tight = 8.dp
}
