/*
 * Shows a prefix followed by the lexical entry's headword as one full-width label, in the same
 * style and color as the other sheet text.
 */
package anywhere.sheet

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.material3.Text
import app.dictionary.LexicalUi

/**
 * Of the LexicalUi fields, only headword is read here.
 */
internal class ExplainBlockText(
    private val prefix: String,
    private val lexical: LexicalUi,
) {
    @Composable
    fun renderText() {
        Text(
            text = buildText(
                prefix,
                lexical.headword,
            ),
            style = TextStyles.labelMedium,
            color = getAnywhereTokens().onSheet,
            modifier = Modifier
                .fillMaxWidth(),
        )
    }
}
