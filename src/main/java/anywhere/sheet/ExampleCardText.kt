/*
 * Shows an example sentence and its translation as one full-width label, joined by buildText and
 * drawn in the shared label style and on-sheet color.
 */
package anywhere.sheet

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.material3.Text

/**
 * Receives both strings at construction, and renderText uses no other input.
 */
internal class ExampleCardText(
    private val text: String,
    private val translation: String,
) {
    @Composable
    fun renderText() {
        Text(
            text = buildText(
                text = text,
                translation = translation,
            ),
            style = TextStyles.labelMedium,
            color = getAnywhereTokens().onSheet,
            modifier = Modifier
                .fillMaxWidth(),
        )
    }
}
